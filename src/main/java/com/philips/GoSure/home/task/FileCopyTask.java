package com.philips.GoSure.home.task;

import android.os.AsyncTask;
import android.util.Log;

import com.philips.GoSure.common.support.FileUtils;

import java.io.File;

public class FileCopyTask extends AsyncTask{
    /**
     * A interface used to notify whether copied.
     */
    public interface CopyListener{

        void onCopied();

        void onCopyFailed();
    }

    private CopyListener listener;

    public FileCopyTask(CopyListener listner){
        this.listener = listner;
    }

    protected Integer copyFile(String... params) {
        String item = params[0];
        File file = new File(item);
        Log.e("Tag-date","" + file.lastModified());
        // The target name is the source's modification time in milliseconds, such as
        // 1500000000000.mp4; sources with equal times map to the same name. A camera file (http)
        // keeps its own name.
        return FileUtils.copyFile(item, FileUtils.VIDEO_DIR + (item.startsWith("http") ? file.getName() : file.lastModified() + ".mp4"));
    }
    protected void onCopyResult(Integer result){
        // 0 means success and a negative value means failure; a positive result notifies nothing.
        if(result == 0){
            listener.onCopied();
        }else if(result < 0){
            listener.onCopyFailed();
        }
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Only the first path is copied.
        return copyFile((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onCopyResult((Integer)o);
    }
}
