/*
 * Reports whether a capture finished or failed, passing the failure's cause.
 */
package com.melsatra.insta360.sdk.render.util;

public interface CaptureCallback {

    void onSuccess();
    void onFailed(Throwable t);

}
