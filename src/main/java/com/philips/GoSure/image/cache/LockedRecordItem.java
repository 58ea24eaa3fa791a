/*
 * Always reports itself as locked and keeps the file's path on the phone. Setting the path also
 * sets the size from the file at that path.
 */
package com.philips.GoSure.image.cache;

import java.io.File;

/**
 * A recording or photo saved on the phone.
 */
public class LockedRecordItem extends RecordItem {

    private String localPath;
    private long lastModified;

    public void setFileName(String fileName) {
        // Stored in the inherited note field.
        note = fileName;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
        // File.length returns 0 for a missing file, so the size then reads as unknown.
        size = new File(localPath).length();
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public boolean isLocked() {
        return true;
    }
}
