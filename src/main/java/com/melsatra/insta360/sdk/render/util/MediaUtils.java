/*
 * Guesses whether an image or video file is already stitched by reading only its pixel dimensions
 * and testing for a 2:1 width-to-height ratio. Images are measured with a bounds-only decode and
 * videos through the media metadata retriever. Either way, a file that cannot be measured is
 * reported as not stitched.
 */
package com.melsatra.insta360.sdk.render.util;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.IOException;

public class MediaUtils {

    public static boolean isStitchImage(String path) {
        boolean flag = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated; when decoding fails outWidth
        // and outHeight stay at -1, giving a ratio of 1 and false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        Insta360Log.i("TAG","width=" + width);
        Insta360Log.i("TAG","height=" + height);

        Insta360Log.i("", "================");
        Insta360Log.i("", "====width:" + width + " height:" + height);
        Insta360Log.i("", "================");

        int ratio = 0;
        if (height != 0) {
            // Integer division truncates, so anything from 2:1 up to just under 3:1 passes:
            // 3840x1920 gives 2, and 5000x2000 (2.5) also gives 2.
            ratio = width / height;
            Insta360Log.i("TAG","ratio=" + ratio);
            flag = ratio == 2;
        }
        return flag;
    }

    public static boolean isStitchVideo(String path) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        boolean flag = false;
        try {
            mmr.setDataSource(path);
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            Insta360Log.i("", "================");
            Insta360Log.i("", "====width:" + width + " height:" + height);
            Insta360Log.i("", "================");

            // Missing metadata comes back as null, which makes parseInt throw; the catch below
            // then leaves the result false.
            int w = Integer.parseInt(width);
            int h = Integer.parseInt(height);
            int ratio = 0;
            if (h != 0) {
                ratio = w / h;
                flag = ratio == 2;
            }
        } catch (Exception ex) {
            Insta360Log.e("TAG","MediaMetadataRetriever exception " + ex);
        } finally {
            // Released in finally so the retriever's native resources are freed on both the
            // success and the failure path.
            mmr.release();
        }
        return flag;
    }
}
