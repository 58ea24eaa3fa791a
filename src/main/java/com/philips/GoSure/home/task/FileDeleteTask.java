/*
 * Deletes files on a background thread and hands the listener one result per path on the UI
 * thread.
 */
package com.philips.GoSure.home.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

/**
 * A task that used to delete videos.
 */
public class FileDeleteTask extends AsyncTask<String, Void, boolean[]>{
    /**
     * A listener used to notify whether delete file successed.
     */
    public interface DeleteListener{

        void onDeleted(boolean[] val);
    }

    /**
     * Rebuilt on every deleteFiles call and returned as is.
     */
    private boolean[] results = null;
    private DeleteListener listener;

    public FileDeleteTask(DeleteListener listner){
        this.listener = listner;
    }

    protected void onDeleteResult(boolean[] vals){
        listener.onDeleted(vals);
    }

    protected boolean[] deleteFiles(String... params){
        // Sized to the input, so index i reports params[i]. For example, paths ["a","b"] where
        // only "a" can be removed give [true, false].
        results = new boolean[params.length];
        Log.e("Tag","arrayUri"+params);
        if(params != null && params.length > 0){
            for(int i = 0, l = params.length; i < l; ++i){
                File file = new File(params[i]);
                // File.delete returns false for a missing file or a non-empty directory, without
                // throwing.
                results[i] = file.delete();
            }
        }
        return results;
    }

    @Override
    protected boolean[] doInBackground(String... objects) {
        return deleteFiles(objects);
    }

    @Override
    protected void onPostExecute(boolean[] o) {
        onDeleteResult(o);
    }
}
