package com.melsatra.insta360.arutils.source;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class SourceFactory {

    /**
     * ImageSource matches these same strings literally and with case, so they must stay identical.
     */
    public static final String RESOURCE_PREFIX = "Resources://";
    public static final String ASSET_PREFIX = "Assets://";

    public static ISource create(Bitmap bitmap) {
        return create(bitmap, null);
    }

    /**
     * Unlike string sources, this offset goes to the BitmapSource constructor and is parsed
     * lazily. A null or empty offset leaves the default.
     */
    public static ISource create(Bitmap bitmap, String offset) {
        return new BitmapSource(bitmap, offset);
    }

    public static ISource create(Uri uri) {
        return create(uri, null);
    }

    public static ISource create(Uri uri, SOURCE_TYPE sourceType) {
        return create(uri, null, sourceType);
    }

    public static ISource create(Uri uri, String offset, SOURCE_TYPE sourceType) {
        return create(uri.toString(), offset, sourceType);
    }

    public static ISource create(String url) {
        return create(url, null, null);
    }

    public static ISource create(String url, SOURCE_TYPE sourceType) {
        return create(url, null, sourceType);
    }

    public static ISource create(String url, String offset) {
        return create(url, offset, null);
    }

    /**
     * Returns null when the resolved type is anything other than LIVE_STREAM, VIDEO or IMAGE. In
     * that case the offset is not applied.
     */
    public static ISource create(String url, String offset, SOURCE_TYPE sourceType) {
        ISource source = createSource(sourceType, url);
        if (source != null && !TextUtils.isEmpty(offset)) {
            source.updateOffset(offset);
        }
        return source;
    }

    /**
     * The switch has no default branch, so UNKNOWN and every other unlisted type leave source
     * null.
     */
    private static ISource createSource(SOURCE_TYPE sourceType, String url) {
        if (sourceType == null) {
            sourceType = detectSourceType(url);
        }
        Source source = null;
        switch (sourceType) {
            case LIVE_STREAM:
                source = new VideoSource(url, SOURCE_TYPE.LIVE_STREAM);
                break;
            case VIDEO:
                source = new VideoSource(url);
                break;
            case IMAGE:
                source = new ImageSource(url);
                break;
        }
        return source;
    }

    private static SOURCE_TYPE detectSourceType(String url) {
        SOURCE_TYPE sourceType;
        if (url == null || url.length() == 0) {
            sourceType = SOURCE_TYPE.UNKNOWN;
        } else {
            String urlLower = url.toLowerCase();
            if (urlLower.startsWith("/") || urlLower.startsWith("file://")) {
                sourceType = typeFromFileSuffix(urlLower);
            } else if (urlLower.startsWith("rtmp://") || urlLower.startsWith("rtsp://")) {
                sourceType = SOURCE_TYPE.LIVE_STREAM;
            } else if (urlLower.startsWith("http://") || urlLower.startsWith("https://")) {
                sourceType = typeFromFileName(urlLower);
            } else if (urlLower.startsWith("usb://")) {
                sourceType = typeFromFileSuffix(urlLower);
            } else if (url.startsWith(ASSET_PREFIX)) {
                sourceType = typeFromFileSuffix(urlLower);
            } else if (url.startsWith(RESOURCE_PREFIX)) {
                sourceType = typeFromFileSuffix(urlLower);
            } else {
                sourceType = SOURCE_TYPE.UNKNOWN;
            }
        }
        return sourceType;
    }

    private static SOURCE_TYPE typeFromFileSuffix(String url) {
        SOURCE_TYPE sourceType;
        if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(".insp")) {
            sourceType = SOURCE_TYPE.IMAGE;
        } else if (url.endsWith(".mp4") || url.endsWith(".insv")) {
            sourceType = SOURCE_TYPE.VIDEO;
        } else if (url.endsWith(".m3u8")) {
            sourceType = SOURCE_TYPE.VIDEO;
        } else {
            sourceType = SOURCE_TYPE.UNKNOWN;
        }
        return sourceType;
    }

    private static SOURCE_TYPE typeFromFileName(String fileName) {
        SOURCE_TYPE sourceType;
        // Image extensions are tested first, so a URL containing both ".jpg" and ".mp4" counts as
        // IMAGE.
        if (fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains(".png") || fileName.contains(".insp")) {
            sourceType = SOURCE_TYPE.IMAGE;
        } else if (fileName.contains(".mp4") || fileName.contains(".insv")) {
            sourceType = SOURCE_TYPE.VIDEO;
        } else if (fileName.contains(".m3u8")) {
            sourceType = SOURCE_TYPE.VIDEO;
        } else {
            sourceType = SOURCE_TYPE.UNKNOWN;
        }
        return sourceType;
    }

    public static ISource createSourceFromAsset(String path) {
        return createSourceFromAsset(path, null);
    }

    public static ISource createSourceFromAsset(String path, SOURCE_TYPE sourceType) {
        return createSourceFromAsset(path, null, sourceType);
    }

    public static ISource createSourceFromAsset(String path, String offset, SOURCE_TYPE sourceType) {
        return create(SourceFactory.ASSET_PREFIX + path, offset, sourceType);
    }

    public static ISource createSourceFromFile(File file) {
        return createSourceFromFile(file, null);
    }

    public static ISource createSourceFromFile(File file, SOURCE_TYPE sourceType) {
        return createSourceFromFile(file, null, sourceType);
    }

    public static ISource createSourceFromFile(File file, String offset, SOURCE_TYPE sourceType) {
        return create(file.getAbsolutePath(), offset, sourceType);
    }

    public static ISource createSourceFromResource(int resId, SOURCE_TYPE sourceType) {
        return createSourceFromResource(resId, null, sourceType);
    }

    public static ISource createSourceFromResource(int resId, String offset, SOURCE_TYPE sourceType) {
        return create(SourceFactory.RESOURCE_PREFIX + resId, offset, sourceType);
    }

    /**
     * Bypasses type detection and offsets. An offset can only be added later through updateOffset.
     */
    public static ISource createSourceFromTexture(int width, int height) {
        return new TextureSource(width, height);
    }
}
