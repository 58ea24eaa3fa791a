package com.philips.GoSure;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.ParseResult;

/**
 * The camera's file list, kept between screens so a list is not fetched on every refresh.
 */
public class FileListCache {

    private static ParseResult fileList;
    private static boolean valid = false;

    /**
     * With useCache the list held is served while it is valid; otherwise, or when there is none,
     * the list is fetched from the camera. Null when the camera does not answer.
     */
    public static synchronized ParseResult loadFileList(boolean useCache) {
        if (!useCache || !valid || fileList == null) {
            fileList = NVTKitModel.getFileList();
            valid = fileList != null;
        }
        return fileList;
    }

    /**
     * The list held, without asking the camera.
     */
    public static synchronized ParseResult getCachedFileList() {
        return fileList;
    }

    public static synchronized void setValid(boolean isValid) {
        valid = isValid;
    }

    /**
     * A null list (after a format) makes the next load fetch again.
     */
    public static synchronized void setFileList(ParseResult list) {
        fileList = list;
        valid = list != null;
    }

    public static synchronized void invalidate() {
        valid = false;
    }
}
