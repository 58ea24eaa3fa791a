package com.melsatra.insta360.sdk.render.controller.gyro;

/**
 * Called on each gyro update to decode and apply the current stabilization.
 */
public interface OnGyroDecodeGetter {

    void onUpdate();
}
