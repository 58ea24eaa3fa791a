/*
 * Describes a video or a live stream by URL or path. Constructors without an explicit type start
 * as VIDEO. For http(s) URLs ending in .m3u8, they fetch the playlist on a background thread and
 * switch sourceType to LIVE_STREAM when the playlist lacks an end-list tag, so getType can change
 * some time after construction. Texture settings come from an explicit offset if given, otherwise
 * from embedded metadata, otherwise the default.
 */
package com.melsatra.insta360.arutils.source;

import android.text.TextUtils;
import android.util.Base64;

import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.arutils.vo.FishEyeMode;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoSource extends Source<String> {

    /**
     * The background probe thread may change this, so reads made before the probe finishes see
     * VIDEO.
     */
    protected SOURCE_TYPE sourceType = SOURCE_TYPE.VIDEO;

    public VideoSource(File file) {
        super();
        sourceType = SOURCE_TYPE.VIDEO;
        data = file.getAbsolutePath();
    }

    public VideoSource(String url) {
        super();
        this.data = url;
        detectLiveStream();
    }

    public VideoSource(String url, SOURCE_TYPE sourceType) {
        super();
        this.data = url;
        this.sourceType = sourceType;
    }

    public VideoSource(String url, String offset) {
        super();
        this.data = url;
        this.offset = offset;
        detectLiveStream();
    }

    public VideoSource(String url, String offset, SOURCE_TYPE sourceType) {
        super();
        this.data = url;
        this.sourceType = sourceType;
        this.offset = offset;
    }

    private void detectLiveStream() {
        // The check lowercases the URL, so ".M3U8" matches. A URL with a query string after .m3u8
        // is not probed and stays VIDEO.
        if ((data.toLowerCase().startsWith("http://")
                || data.toLowerCase().startsWith("https://"))
                && data.toLowerCase().endsWith(".m3u8")
                ) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isLiveSource = isLiveM3u8Source(data);
                    if (isLiveSource) {
                        sourceType = SOURCE_TYPE.LIVE_STREAM;
                    }
                }
            }).start();
        }
    }

    /**
     * Uses the same pipeline as ImageSource's offset reading, but always from the given path.
     * Empty text gives null, a Base64 round-trip match is decoded, and the result must have the
     * offset shape. Null lets getTextureVO fall back to the default.
     */
    private String readVideoOffset(String filePath) {
        String strOffset = ARMetadataRetriever.getInstance().getOffset(filePath, getType());
        Insta360Log.i("video", "strOffset:" + strOffset);
        if (TextUtils.isEmpty(strOffset)) {
            Insta360Log.w("offset", "offset is null!!!!:");
            return null;
        }

        if (isBase64Data(strOffset)) {
            strOffset = new String(Base64.decode(strOffset, Base64.DEFAULT));
        }

        if (!isOffsetData(strOffset)) {
            Insta360Log.w("offset", "是offset数据:" + strOffset);
            return null;
        }
        return strOffset;
    }

    /**
     * Performs a blocking HTTP GET with a new OkHttpClient. The source is live only when the
     * response succeeds, the body starts with #EXTM3U and the body has no #EXT-X-ENDLIST. For
     * example, a playlist ending in #EXT-X-ENDLIST gives false, and any exception or
     * OutOfMemoryError also gives false.
     */
    public static boolean isLiveM3u8Source(String url) {
        boolean isLiveSource = false;
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = new OkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                String str = response.body().string();
                if (str.startsWith("#EXTM3U")) {
                    if (str.contains("#EXT-X-ENDLIST")) {
                        Insta360Log.i("xym", "是点播资源");
                    } else {
                        isLiveSource = true;
                        Insta360Log.i("xym", "是直播资源");
                    }
                }
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return isLiveSource;
    }

    @Override
    public MODEL_TYPE getModelType() {
        // Queries the metadata with the current getType, which may still be VIDEO for a live
        // playlist whose probe has not finished.
        return MODEL_TYPE.create(ARMetadataRetriever.getInstance().getARMetadata(data.toString(), getType()).getSpherical());
    }

    @Override
    public FishEyeMode getTextureVO() {
        if (textureVO == null) {
            // An offset given to a constructor wins, and metadata is read only when there is none.
            // An offset from updateOffset already fills textureVO, so this block is skipped.
            if (!TextUtils.isEmpty(offset))
                applyOffset(offset);
            else {
                String strOffset = readVideoOffset(data);
                applyOffset(strOffset);
            }


            if (textureVO == null) {
                textureVO = getDefaultTextureVO();
            } else {
                offsetSet = true;
            }
        }
        return textureVO;
    }

    @Override
    public SOURCE_TYPE getType() {
        return sourceType;
    }

    @Override
    public boolean hasOffset() {
        if (textureVO == null) {
            getTextureVO();
        }
        return offsetSet;
    }
}
