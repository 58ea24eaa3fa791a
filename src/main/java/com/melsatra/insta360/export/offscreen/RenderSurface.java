/*
 * Runs an Insta360PanoRenderer on its own looper thread, with an EGL context plus a window surface
 * when a Surface is given, or a 1x1 pbuffer otherwise, and an FBO at the render size. The
 * constructor starts the thread and waits until its Handler exists; every public operation posts
 * work to that handler, so operations run in the order they are called. setRenderer must be posted
 * before render, capture or resize calls, since it creates the EGL objects and the FBO that they
 * use. destroy releases the renderer, then the EGL objects, then quits the looper; the wait
 * variants block the caller for at most 1500 ms.
 */
package com.melsatra.insta360.export.offscreen;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.arcompose.EglCore;
import com.melsatra.arcompose.FboTarget;
import com.melsatra.arcompose.JniUtils;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.util.CaptureScreenCallback;
import com.melsatra.nativeutils.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.util.ScreenGrab;

public class RenderSurface {

    static final String TAG = "RenderSurface";
    protected int mWidth;
    protected int mHeight;

    private boolean mIsOffscreenMode;
    private Surface mSurface;
    private FboTarget mFboTarget;
    /**
     * EGL_NO_SURFACE marks that no surface is attached; swap and destroy check for it.
     */
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private EGLContext mSharedContext;
    private EglCore mEglCore;
    private Insta360PanoRenderer mRenderer;
    private Thread mThread;
    private Handler mHandler;
    private boolean mInitialized=false;
    private long mEGLContextNativeHandle;
    private boolean mReleased;

    /**
     * The latch makes sure mHandler is assigned before the constructor returns; if the wait is
     * interrupted the handler may still be null, and runOnGLThread then drops posted work.
     */
    public RenderSurface(Surface surface, int width, final int height) {
        mWidth = width;
        mHeight = height;
        mSurface = surface;
        mSharedContext = EGL10.EGL_NO_CONTEXT;
        final CountDownLatch latch = new CountDownLatch(1);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("RenderSurface");
                Log.i(TAG, "GL thread start : " + Thread.currentThread().getName());
                Looper.prepare();
                mHandler = new Handler(Looper.myLooper());
                latch.countDown();
                Looper.loop();
                Log.i(TAG, "GL thread end");
            }
        });
        mThread.start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the GL thread; the context is created only once, and makeCurrent binds it to this
     * thread so all later GL calls posted here use it.
     */
    private void init() {
        if (mEglCore == null) {
            Log.i(TAG, "create egl context");
            mEglCore = new EglCore(mSharedContext, false);
        }
        // mSurface != null, on screen render
        if (mSurface != null) {
            mEglSurface = mEglCore.createWindowSurface(mSurface);
            mIsOffscreenMode = false;
            Log.i(TAG, "create  egl surface createWindowSurface");
        } else {
            Log.i(TAG, "create  egl surface createOffscreenSurface");
            // The pbuffer size is of no consequence for FBO.
            mEglSurface = mEglCore.createOffscreenSurface(1, 1);
            mIsOffscreenMode = true;
        }

        mEglCore.makeCurrent(mEglSurface, mEglSurface);

        // Native handle of the context just made current.
        mEGLContextNativeHandle = JniUtils.getCurrentEglContextNativeHandle();

        mFboTarget = new FboTarget(mWidth, mHeight);

    }

    private void onRender(){
        // Render with the egl context current on this thread.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        mRenderer.onRenderFrame((GL10) eglContext.getGL());
        /* Wait for all issued GL commands to complete. */
        GLES20.glFinish();
    }

    private void releaseGL() {
        releaseRenderer();
        releaseSurface();
        releaseLooper();
    }

    /**
     * Called on the GL thread, so myLooper is this thread's looper and quit ends its loop; the
     * join is skipped on that thread because it would wait on itself.
     */
    private void releaseLooper() {
        Looper mainLooper = Looper.myLooper();
        if (mainLooper != null) {
            mainLooper.quit();
        }
        try {
            if (Thread.currentThread() != mThread) {
                mThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mReleased = true;
    }

    /**
     * Runs before releaseSurface, so the renderer's teardown happens while the EGL context still
     * exists.
     */
    private void releaseRenderer() {
        if (mRenderer != null) {
            mRenderer.onPause();
            mRenderer.onDestroy();
            mRenderer.onRenderSurfaceDestroyed(null);
            setRendererNull();
        }
    }

    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEglCore.destroyEglSurface(mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }
    }

    private void runOnGLThread(Runnable runnable) {
        if (mHandler != null && runnable != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * The first call creates the EGL objects and later calls reuse them; each call resumes the
     * renderer, reports surface creation and size, and renders one frame.
     */
    private void setRendererAndInit(Insta360PanoRenderer renderer) {
        mRenderer = renderer;
        if (!mInitialized) {
            init();
            mInitialized = true;
        }

        // get the context of current thread.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();

        mRenderer.onResume();

        mRenderer.onRenderSurfaceCreated(null, (GL10) eglContext.getGL() , -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((GL10) eglContext.getGL(), mWidth, mHeight);
        mRenderer.onRenderFrame((GL10) eglContext.getGL());
    }

    private void setRendererNull() {
        mRenderer = null;
    }

    /**
     * Reads mWidth x mHeight pixels from the bound FBO; the callback runs on the GL thread.
     */
    public void capture(final CaptureScreenCallback callback) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                mFboTarget.bind();
                Bitmap bitmap = ScreenGrab.getPixelsFromBuffer(0,0,mWidth, mHeight);
                if (callback != null) {
                    callback.onCapture(bitmap);
                }
                mFboTarget.unbind();
            }
        });
    }

    /**
     * Queued behind any work already posted, so pending renders run before the teardown.
     */
    public void destroy() {
        runOnGLThread(new Runnable() {

            @Override
            public void run() {
                releaseGL();
            }
        });
    }

    public EGLContext getEGLContext(){
        return mEglCore.getEGLContext();
    }

    public long getEGLContextNativeHandle() {
        return mEGLContextNativeHandle;
    }

    public FboTarget getFboTarget() {
        return mFboTarget;
    }

    public Handler getGLHandler() {
        return mHandler;
    }

    public int getHeight() {
        return mHeight;
    }

    public Insta360PanoRenderer getRenderer(){
        return mRenderer;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Fields are updated on the GL thread, so getWidth and getHeight on other threads return the
     * old size until this runs.
     */
    public void onSurfaceSizeChanged(final int width, final int height) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                mWidth = width;
                mHeight = height;
                mFboTarget.resize(width, height);
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLContext eglContext = egl.eglGetCurrentContext();
                mRenderer.onRenderSurfaceSizeChanged((GL10) eglContext.getGL(), mWidth, mHeight);
            }
        });
    }

    public void releaseGLSurface() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                mEglCore.destroyEglSurface(mEglSurface);
                mEglSurface = EGL10.EGL_NO_SURFACE;
            }
        });
    }

    /**
     * Drops pending posts only; a runnable already executing finishes normally.
     */
    public void removeAllMessages() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void render() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onRender();

            }
        });
    }

    public void renderAndSwapBuffers() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onRender();

                if (mEglCore != null && mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
                    mEglCore.swapBuffers(mEglSurface);
                }
            }
        });
    }


    /**
     * Returns when the frame and the swap finish or after 1500 ms, whichever comes first; after a
     * timeout the render still completes in the background.
     */
    public void renderAndSwapBuffersAndWaitEnd() {
        final Semaphore done = new Semaphore(0);

        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onRender();
                if (mEglCore != null && mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
                    mEglCore.swapBuffers(mEglSurface);
                }
                done.release();
            }
        });

        try {
            if (!done.tryAcquire(1500, TimeUnit.MILLISECONDS)){
                done.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void renderAndWaitEnd() {
        final Semaphore done = new Semaphore(0);

        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onRender();
                done.release();
            }
        });

        try {
            if (!done.tryAcquire(1500, TimeUnit.MILLISECONDS)){
                done.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null surface the previous mEglSurface is made current again.
     */
    public void resetSurface(final Surface surface){
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // mSurface != null, on screen render
                mSurface = surface;
                if (mSurface != null) {
                    mEglSurface = mEglCore
                            .createWindowSurface(mSurface);
                    mIsOffscreenMode = false;
                    android.util.Log.i(TAG, "create  egl surface createWindowSurface");
                }
                mEglCore.makeCurrent(mEglSurface, mEglSurface);
            }
        });
    }

    /**
     * Framebuffer 0 is the default framebuffer of the current EGL surface; otherwise output goes
     * to the FBO, which capture reads from.
     */
    public void setRenderToScreen(final boolean renderToScreen) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (renderToScreen) {
                    mRenderer.getPostProcessingManager().setTargetFb(0);
                } else {
                    mRenderer.getPostProcessingManager().setTargetFb(mFboTarget.getFramebuffer());
                }
            }
        });
    }

    /**
     * Must be called before render or capture, since it creates the EGL context and the FBO on the
     * first call.
     */
    public void setRenderer(final Insta360PanoRenderer renderer) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                setRendererAndInit(renderer);
            }
        });
    }

}
