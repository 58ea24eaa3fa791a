/*
 * Captures frames of an Insta360PanoRenderer into an offscreen RenderTarget and hands each frame's
 * texture to a TextureEncoder, which either records an MP4 file or pushes an FLV live stream.
 * startCapture builds and starts the encoder, then runs a LiveTask on a single-thread executor.
 * For each frame the task posts this object to the GL thread, where run() draws one frame into the
 * render target and releases mSemaphore; the task then wraps the texture in an ARTexture and posts
 * it. Live mode paces frames by wall clock, while file mode steps an Animator once per frame and
 * uses computed timestamps. Encoder callbacks are forwarded to mCallback, and the output file is
 * deleted on error or cancellation.
 */
package com.melsatra.insta360.export.offscreen;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.arcompose.ARTexture;
import com.melsatra.arcompose.RenderWay;
import com.melsatra.arcompose.TextureEncoder;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.Animator;
import com.melsatra.nativeutils.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.renderer.RenderTarget;

/**
 * Renders the renderer's output into an offscreen render target
 * and feeds the resulting frames to a TextureEncoder.
 */
public class RenderCapture implements TextureEncoder.Callbacks, Runnable {

    public static final String VIDEO_FORMAT_MP4 = "mp4";
    public static final String VIDEO_FORMAT_FLV = "flv";

    /**
     * Identity transform attached to every ARTexture that LiveTask posts to the encoder.
     */
    public static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private Insta360PanoRenderer mRenderer;
    private TextureEncoder mTextureEncoder;
    private String mOutput;
    private int mWidth;
    private int mHeight;
    private Rect mOutputRect;
    private int mFps;
    private int mBitrate;
    private RenderCaptureCallback mRenderCaptureCallback;
    private boolean mPushLiveStream;
    private RenderTarget mRenderTarget;

    /**
     * Starts with zero permits; run() releases one per rendered frame and LiveTask acquires one
     * before reading the texture, so a frame is never read while it is still being drawn.
     */
    private Semaphore mSemaphore = new Semaphore(0);

    /**
     * A single worker means at most one LiveTask runs at a time; a second startCapture queues its
     * task behind the current one.
     */
    private final ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    private Animator mAnimator;

    private LiveTask mLiveTask;

    /**
     * When set, frames are rendered by posting to this handler; otherwise they go through the
     * renderer's queueEvent.
     */
    private Handler mGLHandler;

    /**
     * Set once the render target exists; read and written under the object lock in initGLContext
     * and read by setOutputRect.
     */
    private boolean mGLInitialized;

    private TextureEncoder.Callbacks mCallback;

    public interface RenderCaptureCallback {

        void onRenderBefore();

        void onRenderAfter();

    }

    public RenderCapture(Insta360PanoRenderer renderer,
                         int fps,
                         int width,
                         int height,
                         int bitrate,
                         String output,
                         boolean pushLiveStream) {
        mRenderer = renderer;
        mFps = fps;
        mBitrate = bitrate;
        mOutput = output;
        mWidth = width;
        mHeight = height;
        // Defaults to the full capture size; setOutputRect can replace it.
        mOutputRect = new Rect(0, 0, width, height);
        mPushLiveStream = pushLiveStream;
    }

    /**
     * Called on error and on cancelled completion, so no partial recording is left at mOutput.
     */
    private void deleteFile() {
        if (mOutput != null) {
            File file = new File(mOutput);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Clearing the field makes the next startCapture build a fresh encoder through
     * textureEncoderInit.
     */
    private void encoderRelease() {
        if (mTextureEncoder != null) {
            Log.i("RenderCapture", "mTextureEncoder release");
            mTextureEncoder.release();
            mTextureEncoder = null;
        }
    }

    /**
     * Stops without releasing; the release happens later in onComplete or onError.
     */
    private void encoderStop() {
        if (mTextureEncoder != null) {
            Log.i("RenderCapture", "mTextureEncoder stop");
            mTextureEncoder.stop();
        }
    }

    /**
     * Rounds the output height down to a multiple of 4.
     */
    private int getOutputHeight(Rect outputRect) {
        int outputHeight = outputRect.bottom - outputRect.top;
        if (outputHeight % 4 != 0) {
            // Integer division truncates, e.g. 1082 / 4 * 4 = 1080; a value already divisible by 4
            // is returned unchanged.
            outputHeight = outputHeight / 4 * 4;
        }
        return outputHeight;
    }

    /**
     * Rounds the output width down to a multiple of 4.
     */
    private int getOutputWidth(Rect outputRect) {
        int outputWidth = outputRect.right - outputRect.left;
        if (outputWidth % 4 != 0) {
            outputWidth = outputWidth / 4 * 4;
        }
        return outputWidth;
    }

    /**
     * Runs on the GL thread from run(), so the target is created lazily on the first frame; its
     * size uses the same rounding as the encoder output in textureEncoderInit, so both sizes
     * match.
     */
    private synchronized void initGLContext() {
        if (!mGLInitialized) {
            mRenderTarget = new RenderTarget(
                    "live_capture", getOutputWidth(mOutputRect), getOutputHeight(mOutputRect));
            mRenderTarget.create();
            mGLInitialized = true;
        }

    }

    private void render() {
        if (mRenderCaptureCallback != null) {
            mRenderCaptureCallback.onRenderBefore();
        }

        /* Render at the capture size. */
        mRenderer.getRenderScreen().onSizeChanged(mWidth, mHeight);
        if (mRenderer.getPostProcessingManager() != null) {
            mRenderer.getPostProcessingManager().setSize(mWidth, mHeight);
        }

        /* Redirect the output to the capture render target, remembering the previous target. */
        int tempTarget = mRenderer.getPostProcessingManager().getTargetFb();
        int tempTargetX = mRenderer.getPostProcessingManager().getTargetFbOffsetX();
        int tempTargetY = mRenderer.getPostProcessingManager().getTargetFbOffsetY();
        mRenderer.getPostProcessingManager().setTargetFb(mRenderTarget.getFrameBufferHandle());
        mRenderer.getPostProcessingManager().setTargetFbOffsetX(mOutputRect.left);
        // The Y offset is measured from the rect's bottom; for a rect of 0,0,1920,1080 with
        // mHeight 1080 it is 0.
        mRenderer.getPostProcessingManager().setTargetFbOffsetY(mOutputRect.bottom - mHeight);

        /* Get the current egl context. */
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        // Render failures are printed and swallowed so the restore steps below still run and run()
        // still releases mSemaphore, which keeps LiveTask from blocking forever.
        try {
            mRenderer.onRenderFrame((GL10) eglContext.getGL());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        /* Restore the previous target and the default viewport size. */
        mRenderer.getPostProcessingManager().setTargetFb(tempTarget);
        mRenderer.getPostProcessingManager().setTargetFbOffsetX(tempTargetX);
        mRenderer.getPostProcessingManager().setTargetFbOffsetY(tempTargetY);

        mRenderer.getRenderScreen().onSizeChanged(mRenderer.getDefaultViewportWidth(),
                mRenderer.getDefaultViewportHeight());
        if (mRenderer.getPostProcessingManager() != null) {
            mRenderer.getPostProcessingManager().setSize(mRenderer.getDefaultViewportWidth(),
                    mRenderer.getDefaultViewportHeight());
        }

        if (mRenderCaptureCallback != null) {
            mRenderCaptureCallback.onRenderAfter();
        }
    }

    /**
     * Both paths are asynchronous; callers wait on mSemaphore for completion.
     */
    private void runOnGLThread(Runnable runnable) {
        if (mGLHandler != null) {
            mGLHandler.post(runnable);
        } else {
            mRenderer.queueEvent(runnable);
        }
    }

    /**
     * Push mode 0 is used for live streaming and 1 for file output; the format is chosen the same
     * way, flv for live and mp4 otherwise.
     */
    private void textureEncoderInit() {
        Log.i("RenderCapture", "mTextureEncoder init");
        mTextureEncoder = new TextureEncoder(this, new Handler(Looper.getMainLooper()));
        if (mPushLiveStream) {
            mTextureEncoder.setFramePushMode(0);
        } else {
            mTextureEncoder.setFramePushMode(1);
        }
        mTextureEncoder.setOutput(mFps, getOutputWidth(mOutputRect), getOutputHeight(mOutputRect),
                mBitrate, mPushLiveStream ? VIDEO_FORMAT_FLV : VIDEO_FORMAT_MP4,
                RenderWay.PlanarKeep, mOutput, mPushLiveStream);
    }

    /**
     * Marking the task cancelled makes onComplete delete the output; stopCapture then blocks until
     * the task has finished.
     */
    public void cancel() {
        if (mLiveTask != null) {
            Log.i("RenderCapture", "cancel");
            mLiveTask.cancel();
        }
        stopCapture();
    }

    @Override
    public synchronized void onComplete() {
        Log.i("RenderCapture", "mTextureEncoder onComplete");
        encoderRelease();
        if (mLiveTask.mCancel) {
            deleteFile();
        }
        if (mCallback != null)
            mCallback.onComplete();
    }

    @Override
    public synchronized void onError(int status) {
        Log.i("RenderCapture", "mTextureEncoder onError:" + status);
        if (mLiveTask != null) {
            mLiveTask.error();
        }
        encoderRelease();
        deleteFile();
        if (mCallback != null)
            mCallback.onError(status);

    }

    @Override
    public void onInfo(int what, int extra, Object obj) {
        if (mCallback != null)
            mCallback.onInfo(what, extra, obj);
    }

    /* Render one frame. */
    @Override
    public void run() {

        initGLContext();

        render();

        /* Wait for all issued GL commands to complete before the frame is handed on. */
        GLES20.glFinish();
        mSemaphore.release();
    }

    public void setAnimator(Animator animator) {
        mAnimator = animator;
    }

    public void setGLHandler(Handler glHandler) {
        mGLHandler = glHandler;
    }

    /**
     * If the render target already exists, it is resized on the GL thread; otherwise the new rect
     * is used when initGLContext first creates it.
     */
    public void setOutputRect(final Rect outputRect){
        mOutputRect = outputRect;
        if (mGLInitialized) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mRenderTarget.setWidth(getOutputWidth(outputRect));
                    mRenderTarget.setHeight(getOutputHeight(outputRect));
                    mRenderTarget.resize(getOutputWidth(outputRect), getOutputHeight(outputRect));
                    mRenderTarget.reload();
                }
            });
        }
    }

    public void setRenderCaptureCallback(RenderCaptureCallback renderCaptureCallback) {
        mRenderCaptureCallback = renderCaptureCallback;
    }

    public void setTextureEncoderCallback(TextureEncoder.Callbacks callback) {
        mCallback = callback;
    }

    public void startCapture() {
        startCapture(false);
    }

    /**
     * An existing encoder is reused; because encoderRelease clears it after completion or error,
     * the next recording gets a newly configured encoder.
     */
    public void startCapture(boolean needHDRStitchFix) {
        if (mTextureEncoder == null) {
            textureEncoderInit();
        }
        /* Start recording. */
        mTextureEncoder.start(needHDRStitchFix);
        /* Start the encode task. */
        mLiveTask = new LiveTask();
        mSingleThreadExecutor.execute(mLiveTask);
    }

    /**
     * Returns at once when no task was ever started.
     */
    public void stopCapture() {
        if (mLiveTask != null) {
            Log.i("RenderCapture", "stopCapture");
            mLiveTask.stopAndWait();
        }
    }

    /**
     * The flags are volatile because stopAndWait, cancel and the encoder callbacks write them from
     * other threads while the worker loop reads them.
     */
    class LiveTask implements Runnable {

        protected volatile boolean mNeedStop;
        protected volatile boolean mError;
        protected volatile boolean mCancel;
        protected volatile boolean mIsRunning;
        protected final Semaphore mLastSemaphore = new Semaphore(0);

        public LiveTask() {

        }

        public void cancel() {
            mCancel = true;
        }

        public void error(){
            mNeedStop = true;
            mError = true;
        }

        @Override
        public void run() {
            try {
                if (mPushLiveStream) {
                    /* The live needs to be pushed in real time. */
                    realTimeEncoder();
                } else {
                    frameSureEncoder();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // The output is incomplete, so it is deleted in onComplete.
                mCancel = true;
            } finally {
                Log.i("RenderCapture", "finish encode ");
                // After onError the encoder has already been released, so stopping it is skipped.
                if (!mError) {
                    encoderStop();
                }
                // Releasing this permit lets stopAndWait return; it happens before mIsRunning is
                // cleared.
                if (mLastSemaphore != null)
                    mLastSemaphore.release();
                mIsRunning = false;
            }
        }

        /**
         * Blocks until the finally block in run releases mLastSemaphore, then returns the permit
         * so later callers also pass. If the loop has not yet set mIsRunning it returns at once,
         * and the loop still sees mNeedStop and exits.
         */
        public void stopAndWait() {
            mNeedStop = true;
            mError = false;
            if (mIsRunning) {
                try {
                    mLastSemaphore.acquire();
                    mLastSemaphore.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /* This function is executed in another thread. */
        private void realTimeEncoder() throws InterruptedException {
            mIsRunning = true;
            Log.i("RenderCapture", "start realTimeEncoder :"
                    + System.nanoTime());
            // At 30 fps this gives 33333333 ns and 33 ms per frame; an fps of 0 throws
            // ArithmeticException, which run catches and treats as a cancellation.
            long perNanoSec = 1000000000 / mFps;
            long perMilliSec = perNanoSec / 1000000;

            /* Keep recording until stopped. */
            while (!mNeedStop) {
                long t = System.currentTimeMillis();
                /* Render one frame. */
                runOnGLThread(RenderCapture.this);
                mSemaphore.acquire();

                // The time left in the frame budget, e.g. a 12 ms render at 33 ms per frame leaves
                // 21 ms to sleep; a slow render gives zero or less, and there is no sleep.
                long dt = perMilliSec - (System.currentTimeMillis() - t);
                if (mNeedStop)
                    break;

                /* Wait out the rest of the frame interval. */
                if (dt > 0) {
                    android.util.Log.i("RenderCapture", "mTextureEncoder delay :" + dt);
                    Thread.sleep(dt);
                }

                if (mNeedStop)
                    break;

                /* Get the current frame and send out to ARCompose. */
                ARTexture arTexture = new ARTexture(mRenderTarget.getTexture().getTextureId(), ARTexture.Type.GLES2_2D,
                        IDENTITY_MATRIX, null,
                        mRenderer.getEGLContext(), mRenderer.getEGLContextNativeHandle(),
                        System.nanoTime());

                if (mTextureEncoder != null) {
                    android.util.Log.i("RenderCapture", "mTextureEncoder textureEncoder :" + System.nanoTime());
                    /* Send the frame out. */
                    mTextureEncoder.postFrame(arTexture);
                }
            }
        }

        /* This function is executed in another thread. */
        private void frameSureEncoder() throws InterruptedException {
            mIsRunning = true;
            long currentNanoTime = System.nanoTime();
            Log.i("RenderCapture", "start frameSureEncoder :"
                    + currentNanoTime);
            long perNanoSec = 1000000000 / mFps;
            /* Number of captured frames matches the animation duration. */
            long mCaptureFrameNum = (int) (mAnimator.getDuration() * mFps / 1000f);

            if (mAnimator.getAnimationListener() != null)
                mAnimator.getAnimationListener().onAnimationStart(mAnimator);

            /* Capture frame by frame. */
            for (long i = 1; i <= mCaptureFrameNum && !mNeedStop; i++) {

                // Runs from 0 up to (N-1)/N and never reaches 1; with 150 frames the last value is
                // 149/150.
                double interpolatedTime = (i - 1) * 1.0f / mCaptureFrameNum;
                mAnimator.applyTransformation(interpolatedTime);

                if (mAnimator.getAnimationListener() != null) {
                    mAnimator.getAnimationListener().onAnimationProgress(
                            mAnimator, interpolatedTime);
                }

                /* Render one frame. */
                runOnGLThread(RenderCapture.this);
                mSemaphore.acquire();

                // Timestamps are spaced exactly one frame interval apart, whatever the render
                // speed; the first frame is one interval after the start time.
                long pts = currentNanoTime + i * perNanoSec;

                /* Get the current frame and send out to ARCompose. */
                ARTexture arTexture = new ARTexture(mRenderTarget.getTexture().getTextureId(), ARTexture.Type.GLES2_2D,
                        IDENTITY_MATRIX, null,
                        mRenderer.getEGLContext(), mRenderer.getEGLContextNativeHandle(),
                        pts);

                if (mTextureEncoder != null) {
                    android.util.Log.i("RenderCapture", "mTextureEncoder textureEncoder :" + pts);
                    /* Send the frame out. */
                    mTextureEncoder.postFrame(arTexture);
                }
            }

            // Passes true when the capture was stopped before all frames were rendered.
            if (mAnimator.getAnimationListener() != null)
                mAnimator.getAnimationListener().onAnimationEnd(mAnimator, mNeedStop);
        }

    }

}
