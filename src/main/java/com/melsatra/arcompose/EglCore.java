/*
 * Initializes the default EGL display, picks one RGBA8888 config usable for ES 2 window and
 * pbuffer surfaces, and creates an ES 2 context on it that shares objects with the given context.
 * Window and pbuffer surfaces are then made from that same display and config, made current with
 * makeCurrent and presented with swapBuffers. Surfaces belong to the caller and are destroyed with
 * destroyEglSurface; release only drops the context.
 */
package com.melsatra.arcompose;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An OpenGL ES 2 context on the default display, sharing objects with sharedContext, and the
 * surfaces drawn through it.
 */
public class EglCore {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGL10 mEgl = (EGL10) EGLContext.getEGL();
    private EGLDisplay mDisplay;
    private EGLConfig mConfig;
    private EGLContext mContext;

    /**
     * @param recordable the surfaces may feed a video encoder
     */
    public EglCore(EGLContext sharedContext, boolean recordable) {
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        mEgl.eglInitialize(mDisplay, new int[2]);
        // When recordable is false this pair becomes EGL_NONE, 1, and EGL_NONE ends the list right
        // there, so the trailing 1 and EGL_NONE are never read; when true, EGL_RECORDABLE_ANDROID
        // is requested with value 1.
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL10.EGL_NONE, 1,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is kept; a false return and a count of 0 both mean no
        // config fits.
        if (!mEgl.eglChooseConfig(mDisplay, attributes, configs, 1, count) || count[0] == 0) {
            throw new RuntimeException("no EGL config, error " + mEgl.eglGetError());
        }
        mConfig = configs[0];
        // Passing EGL10.EGL_NO_CONTEXT as sharedContext gives a context that shares nothing.
        mContext = mEgl.eglCreateContext(mDisplay, mConfig, sharedContext,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (mContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed, error " + mEgl.eglGetError());
        }
    }

    /**
     * The pbuffer uses the config chosen in the constructor; the EGL result is returned without a
     * check.
     */
    public EGLSurface createOffscreenSurface(int width, int height) {
        return mEgl.eglCreatePbufferSurface(mDisplay, mConfig,
                new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
    }

    /**
     * surface is a Surface, SurfaceHolder or SurfaceTexture.
     */
    public EGLSurface createWindowSurface(Object surface) {
        return mEgl.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[]{EGL10.EGL_NONE});
    }

    public void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        // Throws on failure, unlike swapBuffers, which hands back the EGL result.
        if (!mEgl.eglMakeCurrent(mDisplay, drawSurface, readSurface, mContext)) {
            throw new RuntimeException("eglMakeCurrent failed, error " + mEgl.eglGetError());
        }
    }

    public boolean swapBuffers(EGLSurface surface) {
        return mEgl.eglSwapBuffers(mDisplay, surface);
    }

    public void destroyEglSurface(EGLSurface surface) {
        mEgl.eglDestroySurface(mDisplay, surface);
    }

    public EGLContext getEGLContext() {
        return mContext;
    }

    public void release() {
        // The context is first released from this thread, then destroyed; mContext is reset so
        // getEGLContext reports no context afterwards.
        mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        mEgl.eglDestroyContext(mDisplay, mContext);
        mContext = EGL10.EGL_NO_CONTEXT;
    }
}
