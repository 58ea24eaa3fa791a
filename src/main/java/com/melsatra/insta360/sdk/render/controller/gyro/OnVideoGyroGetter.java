package com.melsatra.insta360.sdk.render.controller.gyro;

/**
 * Supplies the gyro string of the current video frame when the update carries none.
 */
public interface OnVideoGyroGetter {

    String getVideoGyro();
}
