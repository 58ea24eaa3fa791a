/*
 * Runs one download task per chosen record and mirrors it in a progress dialog. The task reports
 * start, progress and finish through the listener methods here, and the dialog's cancel button
 * stops the task. The dialog is created on start, updated only while showing, and dropped on
 * finish.
 */
package com.philips.GoSure.home.fragment.download;

import android.view.View;

import com.ntk.util.Util;
import com.philips.GoSure.helper.DialogHelper;
import com.philips.GoSure.home.dialog.DownloadProgressDialog;
import com.philips.GoSure.home.fragment.DownloadTask;
import com.philips.GoSure.image.cache.RecordItem;

public abstract class DownloadFragment extends LoadingFragment implements DownloadTask.DownloadListener{
    /**
     * Replaced on each download, so the cancel button only reaches the most recent task.
     */
    private DownloadTask loadTask;
    private DownloadProgressDialog progressDialog = null;
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only a running task is cancelled; the dialog is dismissed either way.
            if (loadTask != null && loadTask.isDownloading()) {
                loadTask.cancel(true);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    };

    protected void onDownload(final RecordItem item) {
        if(Util.isContainExactWord(item.getHeadline(), "JPG")){
            // The task gets this fragment as its listener, and the record's name and headline as
            // its two parameters.
            loadTask = new DownloadTask(this, item.getHeadline());
            loadTask.execute(new String[]{item.getName(), item.getHeadline()});
        }else{
            loadTask = new DownloadTask(this, item.getHeadline());
            loadTask.execute(new String[]{item.getName(), item.getHeadline()});
        }
    }

    @Override
    public void onProgress(String... params) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.update(params);
        }
    }

    @Override
    public void onDownloadStart(String name) {
        // A dialog that is already showing is kept, so a second start does not stack another one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogHelper.createDialog(getActivity(),
                    name);
            progressDialog.setCancelListener(cancelListener);
            progressDialog.show();
        }
    }

    @Override
    public void onDownloadFinished(String url) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared so that the next start builds a fresh dialog instead of reusing a dismissed
            // one.
            progressDialog = null;
        }
    }
}
