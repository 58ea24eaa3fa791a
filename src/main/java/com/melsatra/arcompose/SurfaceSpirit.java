/*
 * Turns frames written into an input Surface into 2D textures on a private GL thread. The
 * constructor starts that thread, which gets its own Looper, an EGL context and an external OES
 * texture wrapped by a SurfaceTexture and Surface, plus a renderer drawing into an FBO; the
 * constructor blocks until this is ready. For each new frame, onFrameUpdated pairs it with
 * timestamp and gyro data from the SurfaceClient, renders it into the FBO and passes an ARTexture
 * to Callbacks. release posts teardown onto the GL thread and joins it.
 */
package com.melsatra.arcompose;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.nativeutils.Log;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public class SurfaceSpirit {

    /**
     * onTextureUpdate runs on mCallbacksHandler's thread when a handler was given, otherwise
     * directly on the GL thread; the texture is this object's FBO texture, which is reused for
     * every frame.
     */
    public interface Callbacks {
        void onTextureUpdate(SurfaceSpirit surfaceSpirit, ARTexture texture);
    }

    public static final String TAG = "SurfaceSpirit";
    /**
     * Texture target of the GLES external-image extension; SurfaceTexture frames are bound to it,
     * so the input texture is created and configured on this target.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    private int mWidth;
    private int mHeight;

    private Thread mGLThread;
    private EglCore mEglCore;
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private int mTextureId = -1;
    private Handler mGLHandler;

    private Renderer mRenderer;
    private FboTarget mFboTarget;
    private SurfaceTexture mSurfaceTexture;
    private Surface mInputSurface;

    private Callbacks mCallbacks;
    private Handler mCallbacksHandler;
    /**
     * Native handle of the GL thread's EGL context, read once in initGL while that context is
     * current and carried by every ARTexture alongside the Java context.
     */
    private long mEGLContextNativeHandle;

    // timestamp of the last handled frame, used to skip repeated or stale frames
    private long mLatestFrameTimestamp;

    private SurfaceClient mSurfaceClient;

    /**
     * Set only after release has joined the GL thread; finalize checks it so an explicit release
     * is not repeated.
     */
    private boolean mReleased;

    public SurfaceSpirit(int width, int height, Callbacks callbacks, Handler callbackHandler) {
        mWidth = width;
        mHeight = height;
        mCallbacks = callbacks;
        mCallbacksHandler = callbackHandler;
        // The latch holds the constructor until the GL thread has created mGLHandler, the EGL
        // context and mInputSurface, so callers see them set on return; an interrupt while waiting
        // is only printed.
        final CountDownLatch latch = new CountDownLatch(1);
        mGLThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "GL thread start");
                Thread.currentThread().setName(TAG);
                Looper.prepare();
                mGLHandler = new Handler(Looper.myLooper());
                initGL();
                latch.countDown();
                Looper.loop();
                Log.i(TAG, "GL thread end");
            }
        });
        mGLThread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initGL() {
        mEglCore = new EglCore(EGL10.EGL_NO_CONTEXT, false);
        // The 1x1 offscreen surface only lets the context be made current; frames are drawn into
        // the FBO, not this surface.
        mEglSurface = mEglCore.createOffscreenSurface(1, 1);
        mEglCore.makeCurrent(mEglSurface, mEglSurface);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Created on the GL thread, which has a Looper, so the frame-available listener is called
        // on this same thread with the EGL context current, as updateTexImage and the render calls
        // need.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                onFrameUpdated(surfaceTexture);
            }
        });

        mInputSurface = new Surface(mSurfaceTexture);
        mEGLContextNativeHandle = JniUtils.getCurrentEglContextNativeHandle();

        recreateRenderer();
    }

    /**
     * Handles one frame on the GL thread. Example: with mLatestFrameTimestamp at 1000, a null
     * ImageInfo or a timestamp of 1000 counts as lost, 900 is dropped as out of order, and 1100 is
     * rendered and becomes the new latest.
     */
    private void onFrameUpdated(SurfaceTexture surfaceTexture) {
        // update frame
        if (mSurfaceTexture == surfaceTexture) {
            // Latched before the timestamp checks, so the newest buffer is consumed even when the
            // frame is then skipped.
            mSurfaceTexture.updateTexImage();

            // no image info, or this frame was already handled
            final SurfaceClient.ImageInfo sharedImageInfo = mSurfaceClient.getImageInfo();
            if (sharedImageInfo == null || sharedImageInfo.timestampNs == mLatestFrameTimestamp) {
                Log.w(TAG, "one frame lost, as handle surface texture too slow");
                return;
            }
            if (sharedImageInfo.timestampNs < mLatestFrameTimestamp) {
                Log.e(TAG, "one frame dropped, as timestamp invalid: " + sharedImageInfo.timestampNs +
                        ", latest one: " + mLatestFrameTimestamp);
                return;
            }
            mLatestFrameTimestamp = sharedImageInfo.timestampNs;

            // render to fbo
            mFboTarget.bind();
            float[] matrix = new float[16];
            // The renderer consumes this SurfaceTexture transform while drawing into the FBO, so
            // the ARTexture below carries the identity matrix; the gyro matrix goes to both.
            mSurfaceTexture.getTransformMatrix(matrix);
            mRenderer.render(mTextureId, matrix, sharedImageInfo.gyroMatrix);
            // Blocks until drawing is complete so the FBO texture is fully written before
            // consumers on other threads or shared contexts read it.
            GLES20.glFinish();

            // generate ARTexture and callback
            final ARTexture texture = new ARTexture(mFboTarget.getTexture(), ARTexture.Type.GLES2_2D,
                    ARTexture.IDENTITY_MATRIX, sharedImageInfo.gyroMatrix,
                    mEglCore.getEGLContext(), mEGLContextNativeHandle,
                    sharedImageInfo.timestampNs);
            // With no handler the callback runs synchronously on the GL thread, so it finishes
            // before the next frame can overwrite the FBO.
            if (mCallbacksHandler != null) {
                mCallbacksHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onTextureUpdate(SurfaceSpirit.this, texture);
                    }
                });
            } else {
                mCallbacks.onTextureUpdate(this, texture);
            }
        }
    }

    /**
     * Deinitializes any previous renderer and FBO, then builds a renderer for OES input at mWidth
     * x mHeight targeting a new FBO; a nonzero init result throws RuntimeException on the GL
     * thread. Needs the EGL context current.
     */
    private void recreateRenderer() {
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }

        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }

        mRenderer = new DefaultTexRenderer(TextureType.GL2_OES, mWidth, mHeight, false);
        if (mRenderer.init() != 0) {
            throw new RuntimeException("Renderer init failed");
        }

        mFboTarget = new FboTarget(mWidth, mHeight);
        mFboTarget.bind();
        mRenderer.setTargetFb(mFboTarget.getFramebuffer());

        Log.i(TAG, "renderer created");
    }

    /**
     * Runs on the GL thread: renderer, FBO, surfaces and the texture are freed while the context
     * is still current, and the EGL surface and core go last.
     */
    private void releaseGL() {
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }

        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }

        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
        mTextureId = -1;

        mEglCore.destroyEglSurface(mEglSurface);
        mEglSurface = EGL10.EGL_NO_SURFACE;

        mEglCore.release();
        mEglCore = null;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();
        }
        super.finalize();
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Posts teardown to the GL thread, which frees GL state and quits its looper so run returns,
     * then joins that thread; it blocks the caller until teardown ends and must not be called from
     * the GL thread itself.
     */
    public void release() {
        mGLHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseGL();
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        });
        // wait for end
        try {
            mGLThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mReleased = true;
    }

    /**
     * onFrameUpdated reads this client's ImageInfo for every frame, so it has to be set before
     * frames reach the input surface.
     */
    public void setSurfaceClient(SurfaceClient surfaceClient) {
        Log.i(TAG, "set surface client: " + surfaceClient);
        mSurfaceClient = surfaceClient;
    }
}
