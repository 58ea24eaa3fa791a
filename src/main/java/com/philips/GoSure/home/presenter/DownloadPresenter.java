/*
 * Scans a directory for videos, or deletes a set of files, through the launcher. The view always
 * gets onStateChanged before the task starts and onFinished before the result arrives.
 */
package com.philips.GoSure.home.presenter;

import com.philips.GoSure.home.callback.DownloadCallbacks;
import com.philips.GoSure.home.model2.DeleteCallback;
import com.philips.GoSure.home.model2.FileTaskLauncher;
import com.philips.GoSure.home.model2.LoadCallback;
import com.philips.GoSure.home.update.UpdateInfo;

import java.util.List;

/**
 * Moves the view into a busy state, runs a file task and reports the result.
 */
public class DownloadPresenter extends DownloadCallbacks.Base{

    private FileTaskLauncher fileManager = new FileTaskLauncher();
    private DownloadCallbacks.Listener view;

    public DownloadPresenter(DownloadCallbacks.Listener view) {
        this.view = view;
    }

    /**
     * Load videos from specified directory
     * @param path of directory
     */
    public void loadVideos(String path, boolean show) {
        view.onStateChanged(show);
        // Both outcomes end the busy state before the view receives the list or the error message.
        fileManager.scanDirectory(path, new LoadCallback() {

            @Override
            public void onLoaded(List<UpdateInfo> videos) {
                view.onFinished();
                view.onItemsLoaded(videos);
            }

            @Override
            public void onError(String message) {
                view.onFinished();
                view.onError(message);
            }
        });
    }

    /**
     * Delete selections
     * @param paths need deleted
     */
    public void deleteVideos(String[] paths, boolean show) {
        view.onStateChanged(show);
        // states holds one entry per path, in input order, and is true where that file was
        // removed.
        fileManager.deleteFiles(paths, new DeleteCallback() {
            @Override
            public void onResult(boolean[] states) {
                view.onFinished();
                view.onStatesChanged(states);
            }
        });
    }

}
