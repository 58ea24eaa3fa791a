/*
 * Walks a directory tree on a background thread and collects .mp4 files as UpdateInfo records
 * holding time, name and absolute path. It then reports the list to a listener on the UI thread.
 */
package com.philips.GoSure.home.task;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.philips.GoSure.home.update.UpdateInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A background task used to collect videos.
 */
public class VideoScanTask extends AsyncTask{

    private ScanListener listener;

    /**
     * Listener interface used to notify whether scan successed.
     */
    public interface ScanListener{

        void onLoaded(List<UpdateInfo> videos);

        void onError(String message);
    }

    /**
     *
     * @param listener to receive callback evet
     */
    public VideoScanTask(ScanListener listener){
        this.listener = listener;
    }

    /**
     * Static, so every instance shares it; each scan replaces it.
     */
    private static List<UpdateInfo> videos = null;

    private void collectVideos(List<UpdateInfo> videos, File file){
        // The array that listFiles returns is ignored. The filter itself adds matches to the list
        // and recurses into subdirectories.
        file.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String path = pathname.getName();
                // The extension is everything from the first dot, compared without regard to case.
                // "clip.MP4" matches, but "clip.v2.mp4" gives ".v2.mp4" and is skipped.
                int dotlen = path.indexOf('.');
                if (dotlen != -1) {// 含.
                    String sTemp = path.substring(dotlen);
                    if (sTemp.equalsIgnoreCase(".mp4")) {
                        UpdateInfo info = new UpdateInfo();
                        info.setTimestamp(pathname.lastModified());
                        info.setFileName(pathname.getName());
                        info.setUrl(pathname.getAbsolutePath());
                        videos.add(info);
                        return true;
                    }
                }else{
                    // Only names without a dot are checked for being a directory, so a folder
                    // named "a.b" is not entered.
                    if(pathname.isDirectory()){
                        collectVideos(videos, pathname);
                    }
                }
                return false;
            }
        });
    }

    /**
     * params[0] is the root directory. A missing or unreadable root gives an empty list, because
     * listFiles returns null and nothing is added.
     */
    protected List<UpdateInfo> scanVideos(String... params){
        videos = new ArrayList<UpdateInfo>();
        File dir = new File(params[0]);
        collectVideos(videos, dir);
        Log.e("Tag", Environment.getExternalStorageDirectory().getAbsolutePath());
        Log.e("Tag", Environment.getExternalStorageDirectory().getPath());
        return videos;
    }

    protected void onScanResult(List<UpdateInfo> videos){
        if (listener != null) {
            // scanVideos always returns a list, so a completed scan reaches onLoaded.
            if (videos != null) {
                listener.onLoaded(videos);
            } else {
                listener.onError("加载失败");
            }
        }else{
            listener.onError("加载失败");
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return scanVideos((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onScanResult((List<UpdateInfo>) o);
    }
}
