/*
 * Puts the view into a toggled state and copies the chosen files. For each finished copy it tells
 * the view to cancel, then to show or dismiss.
 */
package com.philips.GoSure.home.presenter;

import com.philips.GoSure.home.callback.UiCallbacks;
import com.philips.GoSure.home.model2.BatchCallback;
import com.philips.GoSure.home.model2.FileTaskLauncher;

import java.util.List;

public class BatchPresenter extends UiCallbacks.Base{

    private FileTaskLauncher fileManager = new FileTaskLauncher();
    private UiCallbacks.ViewListener view;

    public BatchPresenter(UiCallbacks.ViewListener view) {
        this.view = view;
    }

    /**
     * copy selected videos
     * @param paths of selected items
     */
    public void copyVideos(List<String> paths, boolean show) {
        // Called before any copy starts. With several paths, the onCancel/onShow or
        // onCancel/onDismiss pair repeats once per copy.
        view.onToggled(show);
        fileManager.copyFiles(paths, new BatchCallback() {

            @Override
            public void onSuccess() {
                view.onCancel();
                view.onShow();
            }

            @Override
            public void onFailure() {
                view.onCancel();
                view.onDismiss();
            }
        });
    }
}
