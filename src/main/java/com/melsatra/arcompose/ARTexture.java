/*
 * Carries one frame between the code that produces it and the code that draws it. The fields are
 * final, but the two arrays can still be changed in place by anyone holding them.
 */
package com.melsatra.arcompose;

import javax.microedition.khronos.egl.EGLContext;

/**
 * A frame held in a GL texture, with the EGL context that owns it and its capture time.
 */
public class ARTexture {
    /**
     * 4x4 identity as 16 floats, for a frame that needs no transform.
     */
    public static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public enum Type {
        /**
         * GLES2_2D is an ordinary 2D texture, while GLES2_OES is an external texture that shaders
         * sample through samplerExternalOES.
         */
        GLES2_2D,
        GLES2_OES
    }

    public final int textureId;
    public final Type type;
    public final float[] matrix;
    public final float[] gyroMatrix;
    public final EGLContext eglContext;
    public final long nativeEglContext;
    public final long timestampNsSysClock;

    public ARTexture(int textureId, Type type, float[] matrix, float[] gyroMatrix, EGLContext eglContext,
                     long nativeEglContext, long timestampNsSysClock) {
        this.textureId = textureId;
        this.type = type;
        this.matrix = matrix;
        this.gyroMatrix = gyroMatrix;
        this.eglContext = eglContext;
        this.nativeEglContext = nativeEglContext;
        this.timestampNsSysClock = timestampNsSysClock;
    }
}
