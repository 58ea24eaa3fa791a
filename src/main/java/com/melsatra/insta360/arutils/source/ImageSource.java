package com.melsatra.insta360.arutils.source;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.utils.ACallback;
import com.melsatra.insta360.arutils.utils.DownloadFileCache;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.arutils.vo.FishEyeMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class ImageSource extends Source<String> {

    /**
     * A soft reference lets the decoded bitmap be reclaimed under memory pressure. getBitmapRef
     * treats a cleared or recycled bitmap as absent, which makes the next getBitmapByUrl decode it
     * again.
     */
    private SoftReference<Bitmap> bitmapRef = null;
    /**
     * Set only by the http(s) branch of getBitmapByUrl. Once it exists, later loads and offset
     * reads use this local copy instead of the URL.
     */
    private File downloadedFile = null;

    public ImageSource(File file) {
        super();
        data = file.getAbsolutePath();
    }

    public ImageSource(String path) {
        super();
        this.data = path;
    }

    private Bitmap loadBitmapFromResource(Context context) throws SourceException {
        // Read in the resource
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Three attempts with sample sizes 1, 2 and 4. An OutOfMemoryError on attempt i sets
        // inSampleSize to 2^i, halving each dimension on the next try. The value 8 set after the
        // third failure is never tried.
        for (int i = 1; i < 4; i++) {
            try {
                String resPathname = data.replace("Resources://", "");
                int resId = Integer.parseInt(resPathname);
                InputStream inputStream = context.getResources().openRawResource(resId);
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    // The finally block releases the stream even when decoding throws
                    // OutOfMemoryError, before the retry opens a new one.
                    inputStream.close();
                }
                if (null != bitmap) {
                    Insta360Log.i("xym", "getBitmapByResource MB:" + bitmap.getByteCount() / 1024 / 1024 + " W:" + bitmap.getWidth() + " H:" + bitmap.getHeight());
                    break;
                }
            } catch (OutOfMemoryError e) {
                options.inSampleSize = (int) Math.pow(2.0, i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (bitmap == null) {
            throw new SourceException(102, this);
        }
        return bitmap;
    }

    /**
     * Uses the same three-attempt downsampling as the resource loader. A missing file fails at
     * once with code 101; a file that never decodes fails with 102.
     */
    private Bitmap loadBitmapFromFile(File file) throws SourceException {
        if (!file.exists()) {
            throw new SourceException(101, this);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // 根据InSampleSize读取图片信息
        Bitmap bitmap = null;
        for (int i = 1; i < 4; i++) {
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // A null result does not change the sample size, so the loop simply tries again
                // with the same settings.
                if (null != bitmap) {
                    Insta360Log.i("xym", "getBitmapByLocalFile MB:" + bitmap.getByteCount() / 1024 / 1024 + " W:" + bitmap.getWidth() + " H:" + bitmap.getHeight());
                    break;
                }
            } catch (OutOfMemoryError e) {
                options.inSampleSize = (int) Math.pow(2.0, i);
            }
        }
        if (bitmap == null) {
            throw new SourceException(102, this);
        }
        return bitmap;
    }

    private Bitmap loadBitmapFromAsset(Context context) throws SourceException {
        String assetPath = data.replace("Assets://", "");
        // Read in the asset
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        for (int i = 1; i < 4; i++) {
            try {
                AssetManager asm = context.getAssets();
                InputStream inputStream = asm.open(assetPath);
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    inputStream.close();
                }
                if (null != bitmap) {
                    Insta360Log.i("xym", "getBitmapFromAsset MB:" + bitmap.getByteCount() / 1024 / 1024 + " W:" + bitmap.getWidth() + " H:" + bitmap.getHeight());
                    break;
                }
            } catch (OutOfMemoryError e) {
                options.inSampleSize = (int) Math.pow(2.0, i);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (bitmap == null) {
            throw new SourceException(102, this);
        }
        return bitmap;
    }

    /**
     * Reads the embedded offset from the downloaded copy if one exists, otherwise from the given
     * path. It returns null when the text is empty or, after optional Base64 decoding, does not
     * have the offset shape. A null return leaves textureVO unset, so getTextureVO uses the
     * default.
     */
    private String readImageOffset(String filePath) {
        Insta360Log.i("bitmap", "filePath:" + filePath);
        String strOffset = null;
        String path = null;
        if (downloadedFile != null && downloadedFile.exists()) {
            path = downloadedFile.getAbsolutePath();
            strOffset = ARMetadataRetriever.getInstance().getOffset(path, getType());
        } else {
            strOffset = ARMetadataRetriever.getInstance().getOffset(filePath, getType());
        }

        Insta360Log.i("bitmap", "strOffset:" + strOffset);
        if (TextUtils.isEmpty(strOffset)) {
            Insta360Log.w("offset", "offset is null!!!!:" + filePath);
            return null;
        }

        // isBase64Data returns true only when re-encoding the decoded bytes reproduces the input
        // exactly, so plain offset text normally passes through unchanged.
        if (isBase64Data(strOffset)) {
            strOffset = new String(Base64.decode(strOffset, Base64.DEFAULT));
        }

        if (!isOffsetData(strOffset)) {
            Insta360Log.w("offset", "不是offset数据:" + strOffset + " file:" + filePath);
            return null;
        }
        return strOffset;
    }

    /**
     * Decodes through MediaStore from the URI parsed out of data. Failures are logged and reported
     * as a SourceException.
     */
    private Bitmap loadBitmapFromUri(Context context) throws SourceException {
        Bitmap bitmap = null;
        try {
            Uri uri = Uri.parse(data);
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            if (bitmap == null) {
                throw new SourceException(102, this);
            }
        } catch (Exception e) {
            Insta360Log.e("[Android]", e.getMessage());
            e.printStackTrace();
            throw new SourceException(101, this);
        }
        return bitmap;
    }

    /**
     * For http(s) data not yet downloaded, this asks the download cache to fetch the file and run
     * the callback. In every other case the callback, if not null, runs immediately on the calling
     * thread.
     */
    public void checkLocalFile(Context context, ACallback callback) {
        if ((data.toLowerCase().startsWith("http://") || data.toLowerCase().startsWith("https://")) && downloadedFile == null) {
            DownloadFileCache.getInstance().downloadAndCallback(context, data, callback);
        } else {
            if (callback != null) {
                callback.callback();
            }
        }
    }

    public Bitmap getBitmapByUrl(Context context) throws SourceException {
        Bitmap bitmap = getBitmapRef();
        if (bitmap == null) {
            if (data.toLowerCase().startsWith("/")) {
                // 绝对路径,从本地读取图片
                Insta360Log.i("bitmap", "getBitmapByLocalFile");
                bitmap = loadBitmapFromFile(new File(data));
                Insta360Log.i("bitmap", "bitmap:" + bitmap.getWidth() + " " + bitmap.getHeight());
            } else if (data.toLowerCase().startsWith("file://")) {
                // 文件URI读取图片
                Insta360Log.i("bitmap", "getBitmapFromUri");
                bitmap = loadBitmapFromUri(context);
                Insta360Log.i("bitmap", "bitmap:" + bitmap.getWidth() + " " + bitmap.getHeight());
            } else if (data.startsWith("Resources://")) {
                // raw里面文件的路径
                Insta360Log.i("bitmap", "getBitmapFromResource");
                bitmap = loadBitmapFromResource(context);
                Insta360Log.i("bitmap", "bitmap:" + bitmap.getWidth() + " " + bitmap.getHeight());
            } else if (data.startsWith("Assets://")) {
                // asset里面文件的路径
                Insta360Log.i("bitmap", "getBitmapFromAsset");
                bitmap = loadBitmapFromAsset(context);
                Insta360Log.i("bitmap", "bitmap:" + bitmap.getWidth() + " " + bitmap.getHeight());
            } else if (data.toLowerCase().startsWith("http://") || data.toLowerCase().startsWith("https://")) {
                // http格式,下载后从本地文件读取
                Insta360Log.i("bitmap", "getBitmapByNetwork");
                // Reuses an earlier download unless that file has since been deleted. Otherwise it
                // downloads synchronously on the calling thread.
                if (downloadedFile == null || !downloadedFile.exists()) {
                    Insta360Log.i("download", "downloadFileOnGLThread...................." + Thread.currentThread().getName());
                    downloadedFile = DownloadFileCache.getInstance().download(context, data);
                }

                if (downloadedFile != null && downloadedFile.exists()) {
                    Insta360Log.i("bitmap", "downloadFileFromNetwork succeed");
                    bitmap = loadBitmapFromFile(downloadedFile);
                    Insta360Log.i("bitmap", "bitmap:" + bitmap.getWidth() + " " + bitmap.getHeight());
                } else {
                    throw new SourceException(102, this);
                }
            } else {
                throw new SourceException(103, this);
            }
            // Caches the new bitmap so the next call can skip decoding while the bitmap survives.
            if (bitmap != null)
                bitmapRef = new SoftReference<Bitmap>(bitmap);
        }
        return bitmap;
    }

    /**
     * Returns null when the bitmap was never loaded, was reclaimed by the garbage collector, or
     * was recycled. Callers must then reload it through getBitmapByUrl.
     */
    public Bitmap getBitmapRef() {
        if (bitmapRef == null || bitmapRef.get() == null || bitmapRef.get().isRecycled())
            return null;
        return bitmapRef.get();
    }

    @Override
    public MODEL_TYPE getModelType() {
        // Queries the metadata with the original path string, not the downloaded copy.
        // MODEL_TYPE.create then maps its spherical label, and a null or unrecognized label gives
        // NORMAL.
        return MODEL_TYPE.create(ARMetadataRetriever.getInstance().getARMetadata(data.toString(), getType()).getSpherical());
    }

    @Override
    public FishEyeMode getTextureVO() {
        // updateOffset already fills textureVO, so metadata is read only when no offset was
        // supplied. The default is cached too, so metadata is read at most once.
        if (textureVO == null) {
            String strOffset = readImageOffset(data);
            applyOffset(strOffset);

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
        return SOURCE_TYPE.IMAGE;
    }

    /**
     * Resolving first ensures offsetSet reflects the metadata before it is read.
     */
    @Override
    public boolean hasOffset() {
        if (textureVO == null) {
            getTextureVO();
        }
        return offsetSet;
    }
}
