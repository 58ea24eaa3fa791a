package com.melsatra.arcompose;

import android.opengl.EGL14;
import android.view.Surface;

/**
 * Stand-in for the native GL helpers, done with what the Android API offers.
 */
public class JniUtils {

    public static long getCurrentEglContextNativeHandle() {
        return EGL14.eglGetCurrentContext().getNativeHandle();
    }

    /**
     * The Android API has no call that sets a window's buffer size, so the window surface keeps
     * the size of the view that owns it.
     */
    public static void setSurfaceBufferSize(Surface surface, int width, int height) {
    }
}
