/*
 * Sends one file to a URL as a single-part multipart POST on a background thread and reports the
 * outcome to a listener. start2 resets the retry count and starts the first attempt. upload builds
 * the body, reads the reply and counts it as a success if the text contains "<Status>0". A failed
 * attempt, whether a non-success reply or an exception, posts a message to UploadHandler, whose
 * handleMessage starts a new thread; after three retries the listener gets onFailure instead. When
 * started through start2, listener callbacks run on the upload thread.
 */
package com.philips.GoSure.upload;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader {
    private String url;
    private String filePath;
    private static final String BOUNDARY = "========7d4a6d158c9";
    private static final int MAXRETRY = 3;
    /**
     * Counts retries already scheduled; only the constructor and start2 reset it, and both the
     * upload thread and the handler path read it.
     */
    private int retryCount = 0;
    private UploadHandler handler;
    private UploadListener listener;

    public FileUploader(String url, String filePath, UploadListener listener) {
        this.url = url;
        this.filePath = filePath;
        this.retryCount = 0;
        // The no-argument Handler is bound to the Looper of the thread that builds the uploader,
        // so that thread must have one, and retries are scheduled through it.
        this.handler = new UploadHandler(this);
        this.listener = listener;
    }

    public interface UploadListener {
        void onSuccess();

        void onFailure(Exception e);
    }

    public class UploadHandler extends Handler {
        private FileUploader uploader;

        public UploadHandler(FileUploader uploader) {
            this.uploader = uploader;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message, whatever its what value, starts a new upload attempt.
            if (uploader != null) {
                uploader.startUploadThread();
            }
        }
    }

    private boolean isSuccessResponse(String result) {
        boolean isSuccess = false;
        if (result != null) {
            Log.i("fileUpload", "isSimpleSuccess xml:" + result);
            // A plain substring test on the joined reply text, e.g. a body of
            // "<Result><Status>0</Status></Result>" counts as success.
            if (result.contains("<Status>0")) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    private void startUploadThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Uses the url and filePath given to the constructor, so every retry sends the
                // same file to the same address.
                upload(url, filePath);
            }
        });
        thread.start();
    }

    public void start2() {
        // Each call grants a fresh budget of three retries.
        this.retryCount = 0;
        startUploadThread();
    }

    public void upload(String url, String filePath) {
        HttpURLConnection connection = null;
        try {
            URL sURL = new URL(url);
            connection = (HttpURLConnection) sURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("Charsert", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            File file = new File(filePath);
            // The part header names the form field "photo" and the file's base name, and a blank
            // line separates it from the raw bytes.
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data;name=\"photo\";filename=\"" + file.getName()
                    + "\"\r\n");
            sb.append("Content-Type:application/octet-stream\r\n\r\n");
            outputStream.write(sb.toString().getBytes());
            // File bytes are copied in 1 KB chunks; the file stream is closed even if writing
            // fails, and the exception then reaches the retry logic below.
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            try {
                int outSize = 0;
                byte[] buffet = new byte[1024];
                while ((outSize = dis.read(buffet)) != -1) {
                    outputStream.write(buffet, 0, outSize);
                }
            } finally {
                dis.close();
            }
            // The closing delimiter is the boundary with a trailing "--", preceded by the CRLF
            // that ends the file data.
            sb.setLength(0);
            sb.append("\r\n");
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("--");
            sb.append("\r\n");
            outputStream.write(sb.toString().getBytes());
            outputStream.flush();
            outputStream.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream()));
            String line;
            String result = null;
            // Lines are joined without their line breaks; an empty body leaves result null, which
            // counts as failure.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
            if (isSuccessResponse(result)) {
                if (null != this.listener) {
                    this.listener.onSuccess();
                }
            } else {
                // E.g. the first failure raises retryCount to 1 and schedules a retry; when the
                // fourth attempt fails the count is already 3, so onFailure is called instead.
                if (retryCount < MAXRETRY) {
                    retryCount++;
                    if (null != this.handler) {
                        this.handler.sendEmptyMessage(0);
                        Log.e("fileUpload", "retry:" + retryCount);
                    }
                } else {
                    if (this.listener != null) {
                        Exception e = new Exception("Retry failure");
                        Log.e("fileUpload", "Retry failure");
                        this.listener.onFailure(e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("fileUpload", "uploadFile exception:" + e.getMessage());
            e.printStackTrace();
            // Exceptions follow the same three-retry rule, and the exception from the last attempt
            // is passed to onFailure.
            if (retryCount < MAXRETRY) {
                retryCount++;
                if (null != this.handler) {
                    Log.e("fileUpload", "retry:" + retryCount);
                    this.handler.sendEmptyMessage(0);
                }
            } else {
                Log.e("fileUpload", "Retry failure in exception");
                if (null != this.listener) {
                    this.listener.onFailure(e);
                }
            }
        } finally {
            if (connection != null) {
                // Each attempt releases its own connection; a retry opens a new one.
                connection.disconnect();
            }
        }
    }
}
