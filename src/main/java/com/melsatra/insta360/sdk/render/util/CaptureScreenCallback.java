package com.melsatra.insta360.sdk.render.util;

import android.graphics.Bitmap;

/**
 * Receives a captured frame.
 */
public interface CaptureScreenCallback {

    void onCapture(Bitmap bitmap);
}
