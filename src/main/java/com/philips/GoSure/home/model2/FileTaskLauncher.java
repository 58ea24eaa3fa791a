/*
 * Starts background file tasks and forwards their results to model callbacks. It uses one scan
 * task per directory, one copy task per path and one delete task for a whole batch of paths.
 */
package com.philips.GoSure.home.model2;

import com.philips.GoSure.home.task.FileCopyTask;
import com.philips.GoSure.home.task.FileDeleteTask;
import com.philips.GoSure.home.task.VideoScanTask;
import com.philips.GoSure.home.update.UpdateInfo;

import java.util.List;

public class FileTaskLauncher {

    public void scanDirectory(String path, final LoadCallback callback) {
        new VideoScanTask(new VideoScanTask.ScanListener() {
            @Override
            public void onLoaded(List<UpdateInfo> files) {
                callback.onLoaded(files);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        }).execute(new String[]{path});
    }

    public void copyFiles(List<String> paths, final BatchCallback callback) {
        // Each path gets its own task, so for three paths the callback can fire three times, in
        // any mix of success and failure. A positive copy result calls neither method.
        for (int i = 0; i < paths.size(); i++) {
            new FileCopyTask(new FileCopyTask.CopyListener() {
                @Override
                public void onCopied() {
                    callback.onSuccess();
                }

                @Override
                public void onCopyFailed() {
                    callback.onFailure();
                }
            }).execute(new String[]{paths.get(i)});
        }

    }

    /**
     * All paths go to one task, which reports one boolean per path in the same order.
     */
    public void deleteFiles(String[] paths, final DeleteCallback callback) {
        new FileDeleteTask(new FileDeleteTask.DeleteListener() {
            @Override
            public void onDeleted(boolean[] states) {
                callback.onResult(states);
            }
        }).execute(paths);

    }
}
