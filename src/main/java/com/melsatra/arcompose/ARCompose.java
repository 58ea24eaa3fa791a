/*
 * Java front end of a native video-composition engine. A static block loads the native libraries
 * once, and the constructor throws a RuntimeException if that load failed. Each instance creates
 * its native counterpart, and configuration calls (data source, output, options, texture filters)
 * go straight to native methods before open and waitEnd run the job. Native code reports events
 * through notifyEvent, which posts them to a handler on a chosen looper thread, where the matching
 * listener, if set, is called. release frees the native side, and finalize calls it if the caller
 * never did.
 */
package com.melsatra.arcompose;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melsatra.nativeutils.Log;

import java.lang.ref.WeakReference;

public class ARCompose {
    private static final String TAG = "ARCompose_java";

    /**
     * Filter types sent to native code: a PipeTextureFilter gets the render-to-texture type, a
     * DirectTextureFilter the render-to-current-framebuffer type.
     */
    private static final int FILTERTYPE_RENDER_TO_TEXTURE = 0;
    private static final int FILTERTYPE_RENDER_TO_CURRENT_FB = 1;
    private static final int STAGE_DECODER_RENDERED = 0;
    private static final int STAGE_GL_STICHED = 1;

    /**
     * These are the event categories native code passes as msgCategory to notifyEvent;
     * handleMessage dispatches on them through msg.what.
     */
    private static final int ARCOMPOSE_NOTIFICATION_ERROR = 1;
    private static final int ARCOMPOSE_NOTIFICATION_COMPLETE = 2;
    private static final int ARCOMPOSE_NOTIFICATION_PROGRESS = 3;
    private static final int ARCOMPOSE_NOTIFICATION_FPS = 4;


    public static boolean isAvailable() {
        return mNativeLibsLoadSuccess;
    }

    /**
     * This field is declared before the static block, so its = false initializer runs first and
     * cannot overwrite the load result. The UnsatisfiedLinkError is caught, so the class still
     * loads and isAvailable reports false.
     */
    private static boolean mNativeLibsLoadSuccess = false;
    static {
        Log.i(TAG, "arcompose version: 89e8ade...dirty");
        try {
            NativeLibsLoader.load();
            mNativeLibsLoadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            mNativeLibsLoadSuccess = false;
            Log.w(TAG, "failed load native library: " + e);
            e.printStackTrace();
        }
    }

    public enum FilterApplyStage {
        DecoderRendered,
        GLStitched
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnFpsListener {
        void onFpsUpdate(int fps);
    }

    public interface OnErrorListener {
        void onError(int err);
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    private static class NotificationHandler extends Handler {
        /**
         * The reference is weak so queued messages do not keep a discarded ARCompose alive;
         * messages that arrive after it is collected are logged and dropped.
         */
        private WeakReference<ARCompose> mARComposeWeakRef;

        public NotificationHandler(ARCompose instance, Looper looper) {
            super(looper);
            mARComposeWeakRef = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            ARCompose compose = mARComposeWeakRef.get();
            if (compose == null) {
                Log.w(TAG, "ARCompose.NotificationHandler handleMessage: " + msg.what + ", but compose not exists now");
                return;
            }

            switch (msg.what) {
                case ARCOMPOSE_NOTIFICATION_COMPLETE: {
                    if (compose.mCompleteListener != null) {
                        compose.mCompleteListener.onComplete();
                    }
                    break;
                }

                case ARCOMPOSE_NOTIFICATION_FPS: {
                    if (compose.mFpsListener != null) {
                        // For FPS, error and progress events, the payload is the msg1 value native
                        // code passed, carried in arg1.
                        compose.mFpsListener.onFpsUpdate(msg.arg1);
                    }
                    break;
                }

                case ARCOMPOSE_NOTIFICATION_ERROR: {
                    if (compose.mErrorListener != null) {
                        compose.mErrorListener.onError(msg.arg1);
                    }
                    break;
                }

                case ARCOMPOSE_NOTIFICATION_PROGRESS: {
                    if (compose.mProgressListener != null) {
                        compose.mProgressListener.onProgress(msg.arg1);
                    }
                    break;
                }

                default:
                    Log.e(TAG, "unknown notification from native compose instance: " + msg.what);
            }
        }
    }

    private OnCompleteListener mCompleteListener;
    private OnErrorListener mErrorListener;
    private OnFpsListener mFpsListener;
    private OnProgressListener mProgressListener;

    private long mNativeInstance;
    private boolean mReleased;
    private NotificationHandler mNotificationHandler;

    public ARCompose(Looper looper) {
        if (!isAvailable()) {
            throw new RuntimeException("arcompose is not available");
        }
        nativeCreate();

        // The looper is the one given, else the calling thread's, else the main thread's, so
        // listeners always run on a thread with a message loop.
        if (looper == null) {
            if (Looper.myLooper() != null) {
                looper = Looper.myLooper();
            } else {
                looper = Looper.getMainLooper();
            }
        }
        mNotificationHandler = new NotificationHandler(this, looper);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when an instance is dropped without release. mReleased prevents a second
        // nativeRelease after an explicit release().
        if (!mReleased) {
            Log.e(TAG, "finalize: not released");
            release();
        }
        super.finalize();
    }


    public void open() {
        // On API 24 and above, DisableMemMap=1 is sent just before nativeOpen, after any options
        // the caller has already set.
        if (Build.VERSION.SDK_INT >= 24) {
            setOption("ARCompose:DisableMemMap=1");
        }

        Log.i(TAG, "open");
        nativeOpen();
    }

    public void reset() {
        Log.i(TAG, "reset");
        nativeReset();
    }

    public void release() {
        Log.i(TAG, "release");
        nativeRelease();
        // The flag is set only after nativeRelease returns, so if that call throws, finalize will
        // call release again.
        mReleased = true;
    }

    public void setDataSource(String videoPath, String lutFilePath) {
        // Passes null as the destination path; the three-argument overload supplies one.
        nativeSetDataSource(videoPath, null, lutFilePath);
    }

    public void setDataSource(String srcPath, String dstPath, String lutFilePath) {
        nativeSetDataSource(srcPath, dstPath, lutFilePath);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mCompleteListener = listener;
    }
    public void setOnErrorListener(OnErrorListener listener) {mErrorListener = listener;}
    public void setOnFpsListener(OnFpsListener listener) { mFpsListener = listener;}
    public void setOnProgressListener(OnProgressListener listener) {mProgressListener = listener;}
    public void setOption(String option) {
        nativeSetOption(option);
    }

    public void setOutput(String path) {
        nativeSetOutput(path);
    }

    public void setTextureFilter(FilterApplyStage applyStage, DirectTextureFilter filter) {
        setTextureFilter(applyStage, filter, false);
    }

    public void setTextureFilter(FilterApplyStage applyStage, DirectTextureFilter filter, boolean isDstOutSrc) {
        // The stage enum is mapped to the native integer codes. A DirectTextureFilter always uses
        // the render-to-current-framebuffer type, and the two-argument overload passes isDstOutSrc
        // as false.
        nativeSetTextureFilter(applyStage == FilterApplyStage.DecoderRendered ? STAGE_DECODER_RENDERED : STAGE_GL_STICHED, FILTERTYPE_RENDER_TO_CURRENT_FB, new TextureFilterWrapper(filter), isDstOutSrc);
    }

    public void setTextureFilter(FilterApplyStage applyStage, PipeTextureFilter filter) {
        // A PipeTextureFilter always maps to the render-to-texture type with isDstOutSrc false.
        // Each call wraps the filter in a new TextureFilterWrapper.
        nativeSetTextureFilter(applyStage == FilterApplyStage.DecoderRendered ? STAGE_DECODER_RENDERED : STAGE_GL_STICHED, FILTERTYPE_RENDER_TO_TEXTURE, new TextureFilterWrapper(filter), false);
    }

    public int waitEnd() {
        Log.i(TAG, "wait");
        return nativeWait();
    }

    // called from native
    private void notifyEvent(int msgCategory, int msg1, int msg2) {
        // forward the notification to the handler's looper thread
        mNotificationHandler.sendMessage(mNotificationHandler.obtainMessage(msgCategory, msg1, msg2));
    }

    /**
     * notifyEvent above is invoked from native code. It posts msgCategory as what, msg1 as arg1
     * and msg2 as arg2 to mNotificationHandler, so listeners run on its looper thread, not the
     * native thread.
     */
    private native void nativeCreate();
    private native void nativeOpen();
    private native int nativeWait();
    private native void nativeRelease();
    private native void nativeReset();

    private native void nativeSetDataSource(String srcPath, String dstPath, String lutPath);
    private native void nativeSetOutput(String path);
    private native void nativeSetOption(String option);
    private native void nativeSetTextureFilter(int applyStage, int filterType, TextureFilterWrapper filter, boolean isDstOutSrc);

}
