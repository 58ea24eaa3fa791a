package com.melsatra.insta360.arutils.utils;

/**
 * Callback of an asynchronous step. Subclasses override the calls they need.
 */
public abstract class ACallback {

    public void callback() {
    }

    public void onSuccess() {
        callback();
    }

    public void onFailed(Throwable e) {
    }
}
