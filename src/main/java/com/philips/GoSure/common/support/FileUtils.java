/*
 * Copies a local file or a URL resource to a local path by streaming it 1 KB at a time, returning
 * a status code instead of throwing. VIDEO_DIR names a folder under external storage.
 */
package com.philips.GoSure.common.support;

import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtils {
    public static final String VIDEO_DIR = Environment.getExternalStorageDirectory() + "/video_local/";

    /**
     * Returns 0 on success and -1 on any failure. An existing file at newPath is overwritten. An
     * http oldPath (a camera file) is fetched.
     */
    public static int copyFile(String oldPath, String newPath) {
        int resultNum = 0;
        InputStream inStream = null;
        OutputStream fs = null;
        try {
            // Any path starting with "http" is opened as a URL, so https sources take this branch
            // too; everything else is read as a local file path.
            inStream = oldPath.startsWith("http") ? new URL(oldPath).openStream() : new FileInputStream(oldPath);
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int byteRead;
            // read returns -1 at end of stream, and a return of 0 also ends the loop.
            while ((byteRead = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteRead);
            }
            // These closes run on success and again in finally, where the second attempt's errors
            // are swallowed; a failure here still sets the result to -1.
            inStream.close();
            fs.close();
        } catch (Exception e) {
            resultNum = -1;
        } finally {
            try {
                if (inStream != null) inStream.close();
            } catch (Exception ignored) {
            }
            try {
                if (fs != null) fs.close();
            } catch (Exception ignored) {
            }
        }
        return resultNum;
    }
}
