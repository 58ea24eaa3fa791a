/*
 * doInBackground runs off the main thread and returns the decoded bitmap after writing a JPEG copy
 * to the thumbnail folder. onPostExecute hands that bitmap to the view on the main thread. The
 * view's tag holds the URL, so only the latest task started for a view can change it.
 */
package com.philips.GoSure.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ntk.util.Util;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Fetches a camera photo, or the first frame of a camera video, saves it under the given name in
 * Util.local_thumbnail_path and shows it, if the view still waits for this URL. Parameters: the
 * URL and the file name.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private final String url;
    /**
     * Held weakly, so a pending download does not keep a closed screen's view in memory.
     */
    private final WeakReference<ImageView> imageRef;

    public ImageDownloadTask(String url, ImageView imageView) {
        this.url = url;
        imageRef = new WeakReference<>(imageView);
        // Tagging at construction means an older task for the same view no longer matches and its
        // result is dropped.
        imageView.setTag(url);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        try {
            // Only a name ending in .jpg, in any letter case, is fetched as an image. Every other
            // ending goes down the video path.
            if (params[0].toUpperCase().endsWith(".JPG")) {
                InputStream in = new URL(params[0]).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // This form of the call, which takes a header map, lets the retriever open an
                    // http URL.
                    retriever.setDataSource(params[0], new HashMap<String, String>());
                    bitmap = retriever.getFrameAtTime();
                } finally {
                    retriever.release();
                }
            }
            if (bitmap != null) {
                File dir = new File(Util.local_thumbnail_path);
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(new File(dir, params[1]));
                try {
                    // The saved copy is always a JPEG at quality 90, whatever format the source
                    // had.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including one during the save, is only logged. Whatever bitmap was
            // decoded is still returned.
            DebugLog.error("ImageDownloadTask", url + ": " + e);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageRef.get();
        if (imageView != null && url.equals(imageView.getTag())) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // On failure the placeholder goes in as the background, so an image already set on
                // the view stays in place.
                imageView.setBackgroundResource(R.drawable.placeholder_failed);
            }
        }
    }
}
