package com.philips.GoSure.home.model2;

/**
 * Used to notify whether a copy succeeded
 */
public interface BatchCallback {

    /**
     * Called once per copied file, not once per batch.
     */
    void onSuccess();

    void onFailure();
}
