/*
 * Callback for signalling that an upload has finished.
 */
package com.philips.GoSure.upload;

public interface UploadCallback {
    void onUploadFinished();
}
