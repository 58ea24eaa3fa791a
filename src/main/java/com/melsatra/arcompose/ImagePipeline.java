/*
 * Runs a video pipeline on its own looper thread, which open starts and close joins. In the GL
 * path, the player decodes into a SurfaceSpirit input surface. Each frame texture is then drawn by
 * a renderer onto the caller's Surface, and the same frame is offered to image capture and the
 * video encoder. In the direct path, the player decodes straight into the caller's Surface. Public
 * methods run on the caller's thread and either post work to mHandler or, for setSurface and
 * resetRecord, block on a latch until it is done. Input format, fps and resolution must be set
 * before open, and every callback is delivered through invokeCallback.
 */
package com.melsatra.arcompose;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.melsatra.nativeutils.Log;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;

// handles create player, setSurface, render, capture, record etc
public class ImagePipeline {

    private static final String TAG = "ImagePipeline";
    /**
     * The check is `count <= max` and the count starts at 0 on open, so the player is re-created
     * six times (counts 0 to 5) before the seventh error is reported as -201. Only open resets the
     * counter, so a successful restart does not restore the budget.
     */
    private static final int PLAYER_MAX_RETRY_COUNT = 5;

    /**
     * Caller-thread view of recording, switched at once by start, stop and reset so that misuse
     * throws right away. RecordStatus tracks the encoder on the GL thread. The two can differ:
     * after stopRecordVideo this is Idle, while the inner status stays WaitingStop until the
     * encoder completes.
     */
    private enum RecordState {
        Idle,
        Started,
    }

    /**
     * Recording sends frames to the encoder. WaitingStop means stop was requested and
     * onRecorderComplete will release the encoder. Error keeps the encoder until resetRecord or
     * deInit releases it. startRecordVideo's posted task only starts a recording from Idle.
     */
    private enum RecordStatus {
        Idle,
        Recording,
        WaitingStop,
        Error
    }

    /**
     * One queued capture request, consumed by the next frame processed in performTextureUpdate.
     */
    public static class ImageCaptureParam {
        public int         width;
        public int         height;
        public int         quality;
        public String      path;

        public ImageCaptureParam(int width, int height, int quality, String path) {
            this.width      = width;
            this.height     = height;
            this.quality    = quality;
            this.path       = path;
        }
    }

    /**
     * Handed unchanged to TextureEncoder.setOutput by startRecordVideo.
     */
    public static class RecordParam {
        public int         width;
        public int         height;
        public int         fps;
        public int         bitrate;
        public String      format;
        public RenderWay   renderWay;

        public RecordParam(int width, int height, int fps, int bitrate, String format, RenderWay renderWay) {
            this.width      = width;
            this.height     = height;
            this.fps        = fps;
            this.bitrate    = bitrate;
            this.format     = format;
            this.renderWay  = renderWay;
        }
    }

    /**
     * Every method here is called through invokeCallback, so it runs on mCallbackHandler when one
     * was given.
     */
    public interface Callbacks {
        void onPipelineInfo(int infoType, int data, Object extra);
        void onPipelineRecordComplete(ImagePipeline pipeline);
        void onPipelineRecordError(ImagePipeline pipeline, int err);
        void onPipelineImageCaptured(ImagePipeline pipeline, int width, int height, int quality, String path);
        void onPipelineError(ImagePipeline pipeline, int pipelineErr, int errId /* player or renderer error number */, String errValue);
    }

    private Context                                         mContext;
    private Handler                                         mHandler;
    private Looper                                          mLooper;
    private PlayerAdapter                                   mPlayerAdapter;
    private boolean                                         mEnableRecordAudio;
    private boolean                                         mReleased;
    private boolean                                         mOpened;
    private int                                             mVideoWidth;
    private int                                             mVideoHeight;
    private double                                          mInputVideoFps;
    private int                                             mPlayerErrorCount;
    /**
     * Guards replacing mPlayerAdapter on the GL thread against putImage, which feeds it from other
     * threads.
     */
    private final Object                                    mPlayerSyncObj                  = new Object();
    private PlayerBackend                                   mPlayerBackend;
    private String                                          mInputFormat;
    private String                                          mPanoOffset;
    private Thread                                          mThread;
    private Callbacks                                       mCallbacks;
    private Handler                                         mCallbackHandler;
    private RendererBridge                                  mRenderer;
    private int                                             mOutWidth;
    private int                                             mOutHeight;
    private TextureEncoder                                  mRecorder;
    private SurfaceSpirit                                   mSurfaceSpirit;
    /**
     * Gyro matrix of the last frame actually drawn, returned by getCurrentGyroMatrix in GL mode.
     */
    private float[]                                         mCurrentGyroMatrix;
    private EglCore                                         mEglCore;           // egl envs for render to surface
    private Surface                                         mPendingSurface;    // set surface before open
    private Surface                                         mOutSurface;
    /**
     * Window surface over mOutSurface. While it is EGL_NO_SURFACE, the next frame with a non-null
     * mOutSurface creates it.
     */
    private EGLSurface                                      mEglSurface             = EGL10.EGL_NO_SURFACE;
    private RenderWay                                       mRenderMode;
    /**
     * Set to -203 when a renderer fails to init and back to 0 when one succeeds. Any nonzero value
     * suppresses drawing.
     */
    private int                                             mPipelineError;     // global error number
    private boolean                                         mRendererDirty;     // need recreate renderer interface
    private volatile boolean                                mTextureUpdated;    // set while a texture update is pending on gl thread
    private RecordState                                     mOutRecordState         = RecordState.Idle;
    private RecordStatus                                    mInnerRecordStatus      = RecordStatus.Idle;
    private String                                          mRecordFile;
    private ImageCapture                                    mImageCapture;
    /**
     * Concurrent because captureImage adds on the caller's thread and performTextureUpdate removes
     * on the GL thread.
     */
    private ConcurrentLinkedQueue<ImageCaptureParam>        mImageCaptureRequests   = new ConcurrentLinkedQueue<>();
    private EGLContext                                      mSharedEglContext       = EGL10.EGL_NO_CONTEXT;     // for check if egl context changed

    /**
     * Only stores the collaborators. No thread or GL resource exists until open.
     */
    public ImagePipeline(Context context, PlayerBackend playerBackend, Callbacks callbacks, Handler callbackHandler) {
        Log.i(TAG, "pipeline create");
        mContext            = context;
        mPlayerBackend      = playerBackend;
        mCallbacks          = callbacks;
        mCallbackHandler    = callbackHandler;

        AppContextStab.setContext(mContext);
    }

    /**
     * Forwards encoder events to the on* handlers below. It uses mHandler, so it can only be
     * called from work posted after open.
     */
    private TextureEncoder createTextureEncoder() {
        return new TextureEncoder(new TextureEncoder.Callbacks() {
            @Override
            public void onComplete() {
                onRecorderComplete();
            }

            @Override
            public void onError(int err) {
                onRecorderError(err);
            }

            @Override
            public void onInfo(int infoType, int data, Object obj) {
                onRecorderInfoUpdate(infoType, data, obj);
            }
        }, mHandler);
    }

    // deinit thread resources. must be called in gl thread
    private void deInit() {
        Log.i(TAG, "deInit");

        // The player is torn down first, under the lock, so that no more input or frames enter
        // while the rest is released.
        synchronized (mPlayerSyncObj) {
            if (mPlayerAdapter != null) {
                mPlayerAdapter.reset();
                mPlayerAdapter = null;
            }
        }

        if (mImageCapture != null) {
            mImageCapture.release();
            mImageCapture = null;
        }

        // Any non-Idle status, including WaitingStop and Error, still holds an encoder, so it is
        // released here. Unlike resetRecord, the record file is left on disk.
        if (mInnerRecordStatus != RecordStatus.Idle) {
            Log.w(TAG, "deInit: recorder status: " + mInnerRecordStatus);
            mRecorder.release();
            mRecorder           = null;
            mInnerRecordStatus  = RecordStatus.Idle;
        }

        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }

        // The window surface is destroyed through mEglCore, so this must come before
        // mEglCore.release().
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEglCore.destroyEglSurface(mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        if (mSurfaceSpirit != null) {
            mSurfaceSpirit.release();
            mSurfaceSpirit = null;
        }

        // After close, a later open starts with no surface until setSurface is called again.
        mOutSurface     = null;
        mPendingSurface = null;
        mTextureUpdated = false;
    }

    /**
     * Runs on the new looper thread before open's latch is released. GL mode sizes SurfaceSpirit
     * from mVideoWidth and mVideoHeight, so the resolution must be set before open. In direct mode
     * the player waits for a surface, and performSetSurface creates it when one arrives.
     */
    private void init() {
        if (!isDirectDecodingMode()) {
            Log.i(TAG, "init image capture");
            mImageCapture = new ImageCapture(new ImageCapture.Callbacks() {
                @Override
                public void onImageCaptured(int width, int height, int quality, String path) {
                    performImageCaptured(width, height, quality, path);
                }
            }, mHandler);

            Log.i(TAG, "init surface spirit");
            mSurfaceSpirit = new SurfaceSpirit(mVideoWidth, mVideoHeight, new SurfaceSpirit.Callbacks() {
                @Override
                public void onTextureUpdate(SurfaceSpirit spirit, ARTexture texture) {
                    // Ignores updates from a spirit that has since been replaced or released.
                    if (spirit != mSurfaceSpirit) {
                        // wrong callback, may reset
                        return;
                    }

                    // At most one performTextureUpdate is queued at a time. Updates arriving
                    // before it runs are dropped instead of piling up on the handler, and the flag
                    // clears once the frame is handled.
                    if (!mTextureUpdated) {
                        mTextureUpdated = true;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                performTextureUpdate(texture);
                                mTextureUpdated = false;
                            }
                        });
                    }
                }
            }, null);

            reInitPlayer();
        } else {
            if (mOutSurface != null) {
                reInitPlayer();
            } else {
                Log.i(TAG, "surface not set currently, won't init player");
            }
        }
    }

    /**
     * The latch makes open wait until mHandler, mLooper and init() are ready, so the caller can
     * post to mHandler as soon as open returns.
     */
    private void initLooper() {
        final CountDownLatch latch = new CountDownLatch(1);

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "GL thread start");
                Thread.currentThread().setName("ImagePipeline");
                Looper.prepare();

                mLooper = Looper.myLooper();
                mHandler = new Handler(Looper.myLooper());

                init();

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
     * Without a callback handler the listener runs on the calling thread, often the GL thread. A
     * listener that then calls setSurface or resetRecord would wait on a latch that only this same
     * thread can release.
     */
    private void invokeCallback(Runnable runnable) {
        if (mCallbackHandler != null) {
            mCallbackHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private boolean isDirectDecodingMode() {
        return mRenderMode == RenderWay.DirectDecoding;
    }

    /**
     * Completion counts only after stopRecordVideo moved the status to WaitingStop. Otherwise the
     * event is ignored. Returning to Idle lets a new recording start.
     */
    private void onRecorderComplete() {
        Log.i(TAG, "on recorder complete");

        if (mInnerRecordStatus != RecordStatus.WaitingStop) {
            Log.i(TAG, "on recorder complete, status: " + mInnerRecordStatus);
            return;
        }

        mRecorder.release();
        mRecorder = null;

        mRecordFile = null;

        mInnerRecordStatus = RecordStatus.Idle;

        invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onPipelineRecordComplete(ImagePipeline.this);
            }
        });
    }

    /**
     * Only marks Error. The encoder stays allocated but gets no more frames, because postFrame
     * runs only while Recording.
     */
    private void onRecorderError(final int err) {
        Log.i(TAG, "on recorder error: " + err);
        mInnerRecordStatus = RecordStatus.Error;

        invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onPipelineRecordError(ImagePipeline.this, err);
            }
        });
    }

    /**
     * Info events are forwarded only while recording. Those arriving in WaitingStop or Error are
     * dropped.
     */
    private void onRecorderInfoUpdate(final int infoType, final int data, final Object obj) {
        if (mInnerRecordStatus != RecordStatus.Recording) {
            return;
        }
        invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onPipelineInfo(infoType, data, obj);
            }
        });
    }

    // get callback from gl thread
    private void performImageCaptured(final int width, final int height, final int quality, final String path) {
        invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onPipelineImageCaptured(ImagePipeline.this, width, height, quality, path);
            }
        });
    }

    // execute in gl thread
    private void performSetSurface(Surface surface) {
        Log.i(TAG, "perform set surface: " + (surface != null ? surface.hashCode() : "null"));

        // Passing the same surface again is a no-op, so no GL or player state is rebuilt.
        if (mOutSurface == surface) {
            Log.i(TAG, "surface not changed");
            return;
        }

        mOutSurface = surface;
        // In GL mode only the EGL surface is dropped. The next frame rebuilds it on the new
        // surface, or draws nothing if the surface is null.
        if (!isDirectDecodingMode()) {
            Log.i(TAG, "gl render mode, outSurface: " + mOutSurface + ", egl surface: " + mEglSurface);

            if (mEglSurface != EGL10.EGL_NO_SURFACE) {
                Log.i(TAG, "destroy old egl surface");
                mEglCore.destroyEglSurface(mEglSurface);
                mEglSurface = EGL10.EGL_NO_SURFACE;
            }
        } else {
            // In direct mode the player renders into the surface itself, so it is discarded. A new
            // one is created only when a non-null surface is given.
            synchronized (mPlayerSyncObj) {
                if (mPlayerAdapter != null) {
                    mPlayerAdapter.reset();
                    mPlayerAdapter = null;
                }
            }

            if (mOutSurface != null) {
                reInitPlayer();
            }
        }
    }

    // executes in gl thread
    private void performTextureUpdate(ARTexture texture) {
        // At most one capture is served per frame. With two requests queued, the second waits for
        // the next frame.
        try {
            ImageCaptureParam captureParam = mImageCaptureRequests.remove();
            mImageCapture.capture(texture, captureParam.width, captureParam.height, captureParam.quality, captureParam.path);
        } catch (NoSuchElementException e) {
            // no pending capture request
        }

        if (mInnerRecordStatus == RecordStatus.Recording) {
            mRecorder.postFrame(texture);
        }

        // check current egl context, re-create resources if egl context changed
        if (mEglCore        != null
                &&  mSharedEglContext   != texture.eglContext) {
            Log.i(TAG, "egl context changed");

            if (mEglSurface != EGL10.EGL_NO_SURFACE) {
                Log.i(TAG, "destroy old egl surface");
                mEglCore.destroyEglSurface(mEglSurface);
                mEglSurface = EGL10.EGL_NO_SURFACE;
            }

            Log.i(TAG, "release old egl core");
            mEglCore.release();
            mEglCore = null;
        }

        if (mEglCore == null) {
            Log.i(TAG, "create egl core");
            mSharedEglContext = texture.eglContext;
            mEglCore = new EglCore(mSharedEglContext, false);
        }

        // The window surface is created lazily on the first frame after a surface is set or
        // replaced. The buffer size comes from RendererBridge.getOutputSize and is applied to the
        // Surface before EGL wraps it. A new surface also forces a renderer rebuilt at that size.
        if (mOutSurface         != null
                &&  mEglSurface     == EGL10.EGL_NO_SURFACE) {
            Resolution outResolution = RendererBridge.getOutputSize(mRenderMode, mVideoWidth, mVideoHeight, 0, mVideoHeight);
            mOutWidth  = outResolution.width;
            mOutHeight = outResolution.height;
            Log.i(TAG, "output buffer size: " + mOutWidth + "x" + mOutHeight);
            JniUtils.setSurfaceBufferSize(mOutSurface, mOutWidth, mOutHeight);

            Log.i(TAG, "create egl surface");
            mEglSurface = mEglCore.createWindowSurface(mOutSurface);
            mEglCore.makeCurrent(mEglSurface, mEglSurface);

            mRendererDirty = true;
        }

        if (mRendererDirty) {
            Log.i(TAG, "re-create renderer");
            if (mRenderer != null) {
                Log.i(TAG, "deInit old renderer");
                mRenderer.deInit();
            }

            // The renderer is told whether the texture is an OES texture, so a change in texture
            // type needs a rebuild.
            mRenderer = RendererBridge.createRenderer(mRenderMode, mPanoOffset, ARTexture.Type.GLES2_OES == texture.type
                    , mOutWidth, mOutHeight, false
            );

            // After a failure mRendererDirty is still cleared, so no retry happens until a surface
            // change or a pano offset change marks it dirty again.
            final int retv = mRenderer.init();
            if (retv != 0) {
                Log.e(TAG, "failed init renderer: " + retv);
                mPipelineError = -203;
                invokeCallback(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onPipelineError(ImagePipeline.this, mPipelineError, retv, "init renderer");
                    }
                });
            } else {
                mPipelineError = 0;
            }
            mRendererDirty = false;
        }

        // After a renderer init failure, frames skip rendering until a renderer is re-created
        // successfully.
        if (mPipelineError == 0
                && mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEglCore.makeCurrent(mEglSurface, mEglSurface);
            mRenderer.render(texture.textureId, texture.matrix, null);
            mEglCore.swapBuffers(mEglSurface);
            // Updated only when a frame is drawn, so the matrix stays in step with what is on
            // screen.
            mCurrentGyroMatrix = texture.gyroMatrix;
        }
    }

    // executes in gl thread
    private void reInitPlayer() {
        // The lock is held for the whole swap, so putImage sees either no adapter or a fully
        // initialised one. An early return in direct mode without a surface leaves no adapter, and
        // input is dropped.
        synchronized (mPlayerSyncObj) {
            if (mPlayerAdapter != null) {
                Log.i(TAG, "reset player adapter");
                mPlayerAdapter.reset();
                mPlayerAdapter  = null;
            }

            if (isDirectDecodingMode() && mOutSurface == null) {
                Log.i(TAG, "surface not set, delay init player");
                return;
            }

            mPlayerAdapter  = new PlayerAdapter();

            // Errors restart the player from inside the listener until the retry budget in
            // mPlayerErrorCount is spent. After that each error is reported as -201.
            mPlayerAdapter.setErrorListener(new PlayerAdapter.ErrorListener() {
                @Override
                public void onError(final int err) {
                    if ((mPlayerErrorCount <= PLAYER_MAX_RETRY_COUNT)) {
                        Log.e(TAG, "player met error, re-init");
                        mPlayerErrorCount++;
                        reInitPlayer();
                    } else {
                        Log.e(TAG, "player met error: " + err);
                        invokeCallback(new Runnable() {
                            @Override
                            public void run() {
                                mCallbacks.onPipelineError(ImagePipeline.this, -201, err, "");
                            }
                        });
                    }
                }
            }, mHandler);

            if (isDirectDecodingMode()) {
                Log.i(TAG, "init player, direct render mode");
                Surface playerSurface = mOutSurface;

                // PlayerBackend.ARPlayer selects the ARPlayer implementation, and any other
                // backend selects InstaPlayer.
                mPlayerAdapter.init(mContext, mLooper, mPlayerBackend == PlayerBackend.ARPlayer ? PlayerAdapter.PlayerImpl.ARPlayer : PlayerAdapter.PlayerImpl.InstaPlayer
                        , mInputFormat, mInputVideoFps, mVideoWidth, mVideoHeight, playerSurface
                );
            } else {
                Log.i(TAG, "init player, gl render mode");
                // In GL mode the player decodes into the spirit's input surface. Linking the
                // adapter's surface client to the spirit connects decoding to onTextureUpdate.
                Surface playerSurface = mSurfaceSpirit.getInputSurface();
                mPlayerAdapter.init(mContext, mLooper, mPlayerBackend == PlayerBackend.ARPlayer ? PlayerAdapter.PlayerImpl.ARPlayer : PlayerAdapter.PlayerImpl.InstaPlayer
                        , mInputFormat, mInputVideoFps, mVideoWidth, mVideoHeight, playerSurface
                );

                mSurfaceSpirit.setSurfaceClient(mPlayerAdapter.getSurfaceClient());
            }
        }
    }

    /**
     * Validates on the caller's thread, then queues the request. The image is produced on the next
     * rendered-frame update and reported through onPipelineImageCaptured.
     */
    public void captureImage(int width, int height, int quality, String path) {
        Log.i(TAG, "capture image, width: " + width + ", height: " + height);

        if (isDirectDecodingMode()) {
            throw new RuntimeException("Direct Render Mode, not support to capture image");
        }

        if (!mOpened) {
            throw new RuntimeException("capture image: image pipeline not open");
        }

        // save current request, execute when renderer updated
        mImageCaptureRequests.add(new ImageCaptureParam(width, height, quality, path));
    }

    /**
     * Posts deInit and a looper quit behind any queued work, then joins the thread, so all GL and
     * player resources are gone when this returns.
     */
    public void close() {
        Log.i(TAG, "close");
        if (!mOpened) {
            return;
        }

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deInit();

                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            });

            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mHandler = null;
            mThread         = null;
        }

        mOpened             = false;
        mPanoOffset         = null;
        mCurrentGyroMatrix  = null;

        // A recording not stopped through stopRecordVideo is only logged. Its encoder is released
        // in deInit without a completion callback.
        if (mOutRecordState != RecordState.Idle) {
            Log.e(TAG, "close image pipeline without stopping recorder, recorder file may corrupt!");
            mOutRecordState = RecordState.Idle;
        }
    }

    public void enableRecordAudio(boolean enable) {
        mEnableRecordAudio = enable;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();
        }

        super.finalize();
    }

    // sync func
    public float[] getCurrentGyroMatrix() {
        // GL mode returns the matrix of the last drawn frame, or null before the first frame or
        // after close. Direct mode asks the player's surface client for its current image info.
        if (!isDirectDecodingMode()) {
            return mCurrentGyroMatrix;
        } else {
            // Reading the field once into a local keeps a concurrent reset to null from causing a
            // failure between the check and the call.
            PlayerAdapter adapter = mPlayerAdapter;
            if (adapter == null) {
                return null;
            }
            SurfaceClient.ImageInfo info = adapter.getSurfaceClient().getImageInfo();
            return info == null ? null : info.gyroMatrix;
        }
    }

    /**
     * The render mode and offset are stored before the thread starts because init() reads them. A
     * surface given before open is applied only after init has finished.
     */
    public void open(String panoOffset, RenderWay renderMode) {
        Log.i(TAG, "open: " + panoOffset);

        mOpened     = true;

        mPanoOffset = panoOffset;
        mRenderMode = renderMode;

        mPlayerErrorCount = 0;
        initLooper();

        if (mPendingSurface != null) {
            setSurface(mPendingSurface);
        }
    }

    // sync func
    public void putImage(ImageData data) {
        // Callable from any thread. Input is silently dropped when there is no adapter, that is
        // before open, after close, or in direct mode without a surface.
        synchronized (mPlayerSyncObj) {
            if (mPlayerAdapter != null) {
                mPlayerAdapter.putInput(data);
            }
        }
    }

    // not thread safe
    public void release() {
        Log.i(TAG, "release");
        // Closing first ensures the looper thread has exited before the pipeline is marked
        // released.
        if (mOpened) {
            close();
        }
        mReleased = true;
    }

    // execute in calling thread, sync func
    public void resetRecord() {
        Log.i(TAG, "reset record");

        if (!mOpened) {
            Log.i(TAG, "reset record: image pipeline not open");
            return;
        }

        // The caller's state is cleared at once, and the encoder cleanup runs on the GL thread
        // while this thread waits.
        mOutRecordState = RecordState.Idle;

        final CountDownLatch latch = new CountDownLatch(1);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInnerRecordStatus == RecordStatus.Idle) {
                    Log.w(TAG, "reset record, is idle status");
                    latch.countDown();
                    return;
                }

                if (mInnerRecordStatus == RecordStatus.Recording|| mInnerRecordStatus == RecordStatus.WaitingStop) {
                    Log.w(TAG, "reset record when recorder not complete(status:" + mInnerRecordStatus + "), record file will removed");
                }
                // The encoder is released in any non-Idle status, including Error, and the partial
                // output at mRecordFile is deleted.
                mRecorder.release();
                mRecorder = null;

                File recordFile = new File(mRecordFile);
                recordFile.delete();

                mRecordFile         = null;
                mInnerRecordStatus  = RecordStatus.Idle;

                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "reset record complete");
    }

    /**
     * These setters only store values. They are read in init, reInitPlayer and
     * performTextureUpdate, so a change after open takes effect at the next player or surface
     * rebuild.
     */
    public void setInputFormat(String format) {
        mInputFormat = format;
    }

    public void setInputFps(double fps) {
        mInputVideoFps = fps;
    }

    public void setInputWideoResolution(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    // executes in calling thread, sync func
    public void setSurface(final Surface surface) {
        Log.i(TAG, "set surface(" + (surface != null ? surface.hashCode() : "null") + "): " + surface);

        // Before open the surface is only remembered. open applies it once the looper thread is
        // running.
        if (!mOpened) {
            Log.i(TAG, "pending set surface: " + surface);
            mPendingSurface = surface;
            return;
        }

        // Blocks until the GL thread has applied the surface, so old EGL or player resources are
        // released before this returns.
        final CountDownLatch latch = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                performSetSurface(surface);
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void startRecordVideo(final RecordParam recordParam, final String path) {
        Log.i(TAG, "start record");

        if (isDirectDecodingMode()) {
            throw new RuntimeException("Direct Render Mode, not support to record encoded video");
        }

        if (!mOpened) {
            throw new IllegalStateException("start record video: image pipeline not open");
        }

        // Only one start is allowed per stop or reset. A second call throws even if the earlier
        // start has not yet run on the GL thread.
        if (mOutRecordState != RecordState.Idle) {
            throw new IllegalStateException("start record: state: " + mOutRecordState);
        }

        mOutRecordState = RecordState.Started;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // If the encoder is not Idle, for example still WaitingStop or in Error, the start
                // is dropped with only a log. No callback reports it, while the caller's state
                // already says Started.
                if (mInnerRecordStatus != RecordStatus.Idle) {
                    Log.w(TAG, "start record: Record status: " + mInnerRecordStatus);
                    return;
                }

                // A path beginning with rtmp or rtsp, in any letter case, is passed to the encoder
                // as a stream rather than a file.
                boolean isStreamUrl = (path.toLowerCase().startsWith("rtmp") || path.toLowerCase().startsWith("rtsp"));

                // save file
                mRecordFile = path;

                mRecorder = createTextureEncoder();
                mRecorder.setInput(mPanoOffset, false);
                mRecorder.setOutput(recordParam.fps, recordParam.width, recordParam.height, recordParam.bitrate, recordParam.format, recordParam.renderWay, path, isStreamUrl);
                mRecorder.start(mEnableRecordAudio);

                mInnerRecordStatus = RecordStatus.Recording;
            }
        });
    }

    public void stopRecordVideo() {
        Log.i(TAG, "stop record");

        if (!mOpened) {
            throw new IllegalStateException("start record video: image pipeline not open");
        }

        if (mOutRecordState != RecordState.Started) {
            throw new IllegalStateException("stop record video: state: " + mOutRecordState);
        }

        mOutRecordState = RecordState.Idle;

        // Both start and stop post to the same handler, so a stop called right after start runs
        // after the start task. Completion is reported later through onPipelineRecordComplete.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInnerRecordStatus != RecordStatus.Recording) {
                    Log.w(TAG, "stop record: current status: " + mInnerRecordStatus);
                    return;
                }

                mRecorder.stop();
                mInnerRecordStatus = RecordStatus.WaitingStop;
            }
        });

    }

    // currently pano offset only works in gl renderer, and when direct render mode, panooffset is calculated in player
    public void updatePanoOffset(final String panoOffset) {
        Log.i(TAG, "update pano offset: " + panoOffset);

        // Direct mode, or a pipeline that is not open, only stores the offset, and no renderer is
        // rebuilt.
        if (isDirectDecodingMode() || mHandler == null) {
            mPanoOffset = panoOffset;
            return;
        }

        // Null-safe comparison, so null and null count as equal. The renderer is rebuilt only when
        // the value actually changes, and the new renderer is created on the next frame.
        boolean equal = (panoOffset == null ? mPanoOffset == null : panoOffset.equals(mPanoOffset));
        if (!equal) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPanoOffset = panoOffset;
                    mRendererDirty = true;
                }
            });
        }
    }
}
