package com.melsatra.nativeutils;

import android.opengl.EGL14;

/**
 * GL helpers. The native handle of the current EGL context comes from Android's EGL14.
 */
public class NativeGlUtils {

    public static long getCurrentEglContextNativeHandle() {
        return EGL14.eglGetCurrentContext().getNativeHandle();
    }
}
