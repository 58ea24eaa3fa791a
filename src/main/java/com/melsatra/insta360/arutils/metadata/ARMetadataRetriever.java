/*
 * Process-wide singleton that reads width, height, bitrate, duration and a comment for a media
 * path. Successful results are cached in a map keyed by the name Md5FileNameGenerator produces
 * from the path. getARMetadata checks the cache and, on a miss, tries request up to three times,
 * storing only an error-free result so that failures are read again on the next call. request
 * dispatches by SOURCE_TYPE: images go through ExifInterface and BitmapFactory, videos and live
 * streams through MediaMetadataRetriever, and other types give null. Single-key lookups skip the
 * cache, and updateARMetadata replaces an entry either by re-reading the path or by storing a
 * given object.
 */
package com.melsatra.insta360.arutils.metadata;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ARURLConverter;
import com.melsatra.insta360.arutils.utils.Md5FileNameGenerator;

import java.util.HashMap;

/**
 * 远征媒体信息获取接口
 * <p>
 * The native metadata library is not available; images are read with Android's ExifInterface
 * (size, and the user comment, which stands as both comment and offset) and videos with
 * MediaMetadataRetriever (size, bitrate, duration). A source that can't be read, and a live (rtsp,
 * rtmp) stream, gives a result with error 1.
 */
public class ARMetadataRetriever
{
    private static final String TAG = "ARMetadataRetriever";
    
    private Md5FileNameGenerator mMd5FileNameGenerator = new Md5FileNameGenerator();
    
    /**
     * Holds only error-free results, keyed by the generated file name rather than the raw path.
     */
    private HashMap<String, ARMetadata> mMetadataHashMap;
    
    private static ARMetadataRetriever sInstance;
    
    /**
     * Guards filling the cache. getARMetadata is also synchronized on this instance, so callers
     * are already serialized when this lock is taken.
     */
    private Object lockObject;
    
    /**
     * Lazily creates the single instance, checking again under the class lock so two racing first
     * calls build only one.
     */
    public static ARMetadataRetriever getInstance()
    {
        if (sInstance == null)
        {
            synchronized (ARMetadataRetriever.class)
            {
                if (sInstance == null)
                {
                    sInstance = new ARMetadataRetriever();
                }
            }
        }
        return sInstance;
    }
    
    private ARMetadataRetriever()
    {
        mMetadataHashMap = new HashMap<>();
        lockObject = new Object();
    }
    
    // 获取图片数字源的metadata信息
    private ARMetadata nativeGetImageARMetadata(String path)
    {
        ARMetadata metadata = new ARMetadata();
        try
        {
            ExifInterface exif = new ExifInterface(path);
            // A bounds-only decode gives the pixel size without allocating a bitmap; it is the
            // fallback when EXIF lacks the width or length tag.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            metadata.mWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, bounds.outWidth);
            metadata.mHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, bounds.outHeight);
            metadata.mComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
            // Offset and comment are both taken from the EXIF user comment.
            metadata.mOffset = metadata.mComment;
        }
        catch (Exception e)
        {
            // Any failure, such as an unreadable path, marks error 1 so getARMetadata retries and
            // does not cache it.
            metadata.mError = 1;
        }
        return metadata;
    }
    
    // 获取视频数字源的metadata信息
    private ARMetadata nativeGetVideoARMetadata(String path)
    {
        ARMetadata metadata = new ARMetadata();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Live URLs are rejected by throwing inside the try, which lands in the catch and
            // gives error 1 like any other failure.
            if (path.toLowerCase().startsWith("rtsp://") || path.toLowerCase().startsWith("rtmp://"))
            {
                throw new IllegalArgumentException("a live stream has no metadata: " + path);
            }
            retriever.setDataSource(path);
            metadata.mWidth = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            metadata.mHeight = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            metadata.mBitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // A missing key gives 0 through parseInt rather than an exception; duration is parsed
            // as an int and widened to long.
            metadata.mDurtation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        catch (Exception e)
        {
            metadata.mError = 1;
        }
        finally
        {
            // Release runs on every path, and a failure in it is only logged, so it cannot replace
            // the result.
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                Log.w(TAG, "release: " + e);
            }
        }
        return metadata;
    }
    
    // 获取数字源指定key的metadata值: an EXIF tag of an image; videos have no such keys
    private String nativeGetMetadataValue(String path, String key, boolean isVideo)
    {
        // Videos have no per-key values here, so VIDEO and LIVE_STREAM lookups return null.
        if (isVideo)
        {
            return null;
        }
        try
        {
            return new ExifInterface(path).getAttribute(key);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    private static int parseInt(String value)
    {
        // Null becomes 0. A non-numeric string still throws NumberFormatException, which the video
        // reader's catch turns into error 1.
        return value == null ? 0 : Integer.parseInt(value);
    }
    
    /**
     * 请求数字源的metadata信息
     */
    private ARMetadata request(String path, SOURCE_TYPE type)
    {
        Log.i(TAG, "request get ARMetadata :" + Thread.currentThread().getName() + " tid:"
            + Thread.currentThread().getId() + " PID:" + android.os.Process.myPid());
        
        ARMetadata arMetadata = null;
        
        switch (type)
        {
            case IMAGE:
                // Only http and https image paths pass through ARURLConverter before reading;
                // local paths are read as given.
                if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://"))
                {// http
                    arMetadata = nativeGetImageARMetadata(ARURLConverter.getURLEncoderString(path));
                }
                else
                {
                    arMetadata = nativeGetImageARMetadata(path);
                }
                break;
            case VIDEO:
            case LIVE_STREAM:
            // 视频或者直播流，统一交给底层处理
            {// 视频
                arMetadata = nativeGetVideoARMetadata(path);
                break;
            }
            // Other types return null, which getARMetadata treats as a failed attempt.
            default:
                break;
        }
        return arMetadata;
    }
    
    /**
     * 请求数字源的metadata信息
     */
    private String request(String path, SOURCE_TYPE type, String key)
    {
        Log.i(TAG, "request get ARMetadata :" + Thread.currentThread().getName() + " tid:"
            + Thread.currentThread().getId() + " PID:" + android.os.Process.myPid());
        
        String metadataValue = null;
        
        switch (type)
        {
            case IMAGE:
                if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://"))
                {// http
                    metadataValue = nativeGetMetadataValue(ARURLConverter.getURLEncoderString(path), key, false);
                }
                else
                {
                    metadataValue = nativeGetMetadataValue(path, key, false);
                }
                break;
            case VIDEO:
            case LIVE_STREAM:
            // 视频或者直播流，统一交给底层处理
            {// 视频
                metadataValue = nativeGetMetadataValue(path, key, true);
                break;
            }
            default:
                break;
        }
        return metadataValue;
    }
    
    public synchronized ARMetadata getARMetadata(String path, SOURCE_TYPE type)
    {
        String filename = mMd5FileNameGenerator.generate(path);
        ARMetadata metadata = null;
        // The map is checked once without lockObject and once with it held. Either way, a hit
        // returns the cached object itself.
        if (!mMetadataHashMap.containsKey(filename))
        {
            
            synchronized (lockObject)
            {
                if (!mMetadataHashMap.containsKey(filename))
                {
                    
                    int tryTimes = 3;
                    // Up to three attempts. For example, two error results followed by a success
                    // stop at i = 2. If all three fail, the last result (error 1 or null) is
                    // returned but not cached.
                    for (int i = 0; i < tryTimes; i++)
                    {
                        metadata = request(path, type);
                        if (metadata != null && metadata.getError() == 0)
                        {
                            break;
                        }
                        else
                        {
                            Log.i(TAG, "retry time:" + i + " url:" + path);
                        }
                    }
                    
                    if (metadata != null && metadata.getError() == 0)
                    {
                        Log.i(TAG, "arMetadata:" + metadata);
                        mMetadataHashMap.put(filename, metadata);
                    }
                }
                else
                {
                    metadata = mMetadataHashMap.get(filename);
                }
            }
        }
        else
        {
            metadata = mMetadataHashMap.get(filename);
        }
        
        return metadata;
    }
    
    public String getComment(String path, SOURCE_TYPE type)
    {
        // Null only when the type is not handled. Otherwise the comment is returned even from a
        // failed read, in which case it is null.
        ARMetadata arMetadata = getARMetadata(path, type);
        return arMetadata == null ? null : arMetadata.getComment();
    }
    
    public synchronized String getMetadataValue(String path, SOURCE_TYPE type, String key)
    {
        // Reads the key fresh on every call; nothing is cached.
        return request(path, type, key);
    }
    
    public String getOffset(String path, SOURCE_TYPE type)
    {
        ARMetadata arMetadata = getARMetadata(path, type);
        return arMetadata == null ? null : arMetadata.getOffset();
    }
    
    public synchronized void updateARMetadata(String path)
    {
        String filename = mMd5FileNameGenerator.generate(path);
        mMetadataHashMap.remove(filename);
        // SourceFactory decides the type from the path before re-reading; the new result is cached
        // only if error-free, so a failure leaves the entry absent.
        SOURCE_TYPE type = SourceFactory.create(path).getType();
        getARMetadata(path, type);
    }
    
    public synchronized void updateARMetadata(String path, ARMetadata arMetadata)
    {
        String filename = mMd5FileNameGenerator.generate(path);
        mMetadataHashMap.remove(arMetadata);
        // put overwrites any entry under the same generated name, so the given object becomes the
        // cached result without an error check.
        mMetadataHashMap.put(filename, arMetadata);
    }
}
