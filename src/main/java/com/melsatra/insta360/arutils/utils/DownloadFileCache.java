/*
 * Process-wide cache that downloads files into the app's external cache directory and can delete
 * them later. Each request key is mapped to a file name by the name generator plus a suffix fixed
 * when the singleton is created, so files written by an earlier instance are not found again.
 * download() skips keys whose file already exists and records new keys in downloadedNames, which
 * destroy() uses to find the files to delete. downloadAndCallback() runs download() on one
 * background thread.
 */
package com.melsatra.insta360.arutils.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFileCache {

    private File cacheDir = null;
    private final long createdAt;

    private final FileDownloader downloader;
    private final Md5FileNameGenerator nameGenerator;
    private final List<String> downloadedNames;

    private static DownloadFileCache instance = null;
    public static DownloadFileCache getInstance() {
        if (instance == null) {
            synchronized (DownloadFileCache.class) {
                if (instance == null) {
                    instance = new DownloadFileCache();
                }
            }
        }
        return instance;
    }

    private DownloadFileCache() {
        this.createdAt = System.currentTimeMillis();
        this.downloader = new FileDownloader();
        this.nameGenerator = new Md5FileNameGenerator();
        this.downloadedNames = new ArrayList<>();
    }

    public File createTempFile(Context context, String name) {
        String fileName = this.nameGenerator.generate(name);
        // The directory comes from the first call with a non-null context and is kept. Until then
        // a null context returns null; afterwards a null context works, which destroy() relies on.
        if (this.cacheDir == null) {
            if (context == null) {
                return null;
            }
            this.cacheDir = context.getExternalCacheDir();
        }

        File cacheDir = this.cacheDir;
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return new File(cacheDir, fileName + "_" + this.createdAt);
    }

    public void destroy() {
        if (cacheDir != null) {
            // Copies and clears the key list under the lock, then deletes the files outside it.
            List<String> temp = new ArrayList<>();
            synchronized (this.downloadedNames) {
                temp.addAll(this.downloadedNames);
                this.downloadedNames.clear();
            }
            for (String name : temp) {
                File file = this.createTempFile(null, name);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    public File download(Context context, String uri) {
        File cacheFile = this.createTempFile(context, uri);
        // An existing file is returned without downloading, and the key is recorded before the
        // download starts.
        if (cacheFile != null && !cacheFile.exists()) {
            synchronized (this.downloadedNames) {
                if (!this.downloadedNames.contains(uri)) {
                    this.downloadedNames.add(uri);
                }
            }
            // Whatever the downloader returns replaces the candidate file as the result.
            cacheFile = this.downloader.download(context, uri, cacheFile);
        }

        return cacheFile;
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public void downloadAndCallback(final Context context, final String name, final ACallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                Insta360Log.i("download", "downloadFileOnThread...................." + Thread.currentThread().getName());
                DownloadFileCache.this.download(context, name);
                // The callback runs after each download attempt and is given no file.
                if (callback != null) {
                    callback.callback();
                }
            }
        });
    }
}
