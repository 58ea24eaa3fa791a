package com.philips.GoSure.image.cache;

import android.widget.ImageView;

/**
 * Thumbnails of camera files. The cache is Util.local_thumbnail_path, which callers read first;
 * display fills it for a file not there yet.
 */
public class ImageCache {

    private static ImageCache instance;

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Fetches url into the cache under name and shows it in imageView.
     */
    public void display(String url, ImageView imageView, String name) {
        new ImageDownloadTask(url, imageView).executeOnExecutor(ImageDownloadTask.THREAD_POOL_EXECUTOR, url, name);
    }
}
