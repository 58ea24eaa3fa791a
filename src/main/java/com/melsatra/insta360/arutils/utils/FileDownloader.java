/*
 * Downloads a URL with HTTP GET into a given file, returning that file on success or null after
 * deleting a failed file.
 */
package com.melsatra.insta360.arutils.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    /**
     * A non-2xx answer makes openConnectionStream return null. writeToFile then creates the file,
     * fails on the null stream and returns false, so the empty file is deleted and null is
     * returned.
     */
    public File download(Context context, String url, File file) {

        Insta360Log.i("devlog", "download file url:" + url + " local path:" + file.getAbsolutePath());
        InputStream inputStream = null;
        try {
            inputStream = openConnectionStream(url);
            if (!writeToFile(file, inputStream)) {
                if (file.exists())
                    file.delete();
                file = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Encodes the URL with ARURLConverter and returns the response body for a 2xx status. Any
     * other status closes the error stream and disconnects, and any exception yields null.
     */
    private InputStream openConnectionStream(String url) {
        try {
            String encodeUrl = ARURLConverter.getURLEncoderString(url);
            Insta360Log.i("devlog", "URLEncoder:" + encodeUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(encodeUrl).openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
                return connection.getInputStream();
            }
            InputStream errorStream = connection.getErrorStream();
            try {
                if (errorStream != null)
                    errorStream.close();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the stream in 10 KB chunks until read returns -1. Any exception returns false,
     * leaving whatever was written for the caller to delete.
     */
    private boolean writeToFile(File temp, InputStream inputStream) {
        OutputStream fid = null;
        try {
            fid = new FileOutputStream(temp);
            int len = 0;
            byte buf[] = new byte[10 * 1024];
            while ((len = inputStream.read(buf)) > 0) {
                fid.write(buf, 0, len);
            }
            fid.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fid != null)
                    fid.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
