/*
 * Callbacks for an export's cancellation, completion, error and progress, each keyed by request
 * id.
 */
package com.melsatra.insta360.export.services;

public interface OnExportListener {
    void onCancel(String id);
    void onComplete(String id);
    void onError(String id, int error);
    void onProgress(String id, int progress);
}
