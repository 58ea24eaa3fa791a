/*
 * Drives a native video encoder from Java. The constructor creates the native instance;
 * setFramePushMode, setInput and setOutput configure it; start optionally launches an
 * AudioStreamingRecorder and passes its format, then prepares and starts the native side.
 * postFrame and putAudioData rebase timestamps to the first frame posted after start and forward
 * them in microseconds, while stop and release shut the recorder and native side down. Native
 * notifications and errors reach Callbacks through mHandler.
 */
package com.melsatra.arcompose;

import android.os.Handler;

import com.melsatra.nativeutils.Log;

import java.io.IOException;

// 注意：
// postFrame传送的纹理必须能接着OES纹理，如果是本地绘制的2D纹理，需要再加一个Transform filter
public class TextureEncoder implements AudioStreamingRecorder.ErrorListener, AudioStreamingRecorder.AudioDataSink {

    /**
     * 用户收到通知时的回调
     */
    public interface Callbacks {
        /**
         * All callbacks are posted to mHandler. onInfo gets what=1 with the FPS value in extra,
         * what=2 on the live-started notification, and what=3 with the record start time in
         * nanoseconds boxed as a Long in obj.
         */
        void onError(int err);
        void onComplete();
        /// 其他信息
        // int: 信息类型
        // int: 附加值
        // Object: obj
        void onInfo(int what, int extra, Object obj);
    }

    /**
     * 帧推送模式
     */
    public static final int FRAME_PUSH_MODE_REAL_TIME = 0;  // 实时推送。encoder会丢弃部分帧以保证不出现顿帧
    public static final int FRAME_PUSH_MODE_FRAME_SURE = 1; // 全部帧编码。用于转档，但不保证流畅度

    private native void nativeCreate();
    private native void nativeRelease();
    private native int nativePrepare();
    private native void nativeSetFramePushMode(int framePushMode);
    private native void nativeSetInput(String path, boolean needUnlockAudio);
    private native void nativeSetOutput(int width, int height, int bitRate, int iFrameInterval,
                                        String path, int renderWay, String sn, boolean internalOnly);
    private native void nativeSetAudioInfo(int channelCount, int sampleRate, byte[] csd, int offset, int size);
    public native void nativePostAudioPacket(byte[] data, int offset, int size, long timestampUs);
    private native void nativeStart();
    private native void nativeStop();
    private native void nativePostFrame(int glTextureId, boolean isOESTexture, long nativeEglContext, long timestampUs,
                                        float[] matrix, float[] gyroMatrix);

    static {
        // Loads the native libraries once when the class is initialized, before nativeCreate in
        // the constructor can run.
        NativeLibsLoader.load();
    }

    // native content
    private long mNativeInstance;
    /**
     * Error code stored by performError; once it is nonzero, later errors are only logged and not
     * reported.
     */
    private int mError;
    private boolean mReleased;
    /**
     * volatile so a change made by start or stop is seen by postFrame and putAudioData on whatever
     * threads call them.
     */
    private volatile boolean mRecordStarted;
    /**
     * Zero means no frame since start; the first posted frame sets it and becomes time zero for
     * both video and audio.
     */
    private long mRecordStartTimeNs;

    private Handler mHandler;
    private Callbacks mCallbacks;

    private static final int TEXTUREENCODER_NOTIFICATION_ERROR = 1;
    private static final int TEXTUREENCODER_NOTIFICATION_COMPLETE = 2;
    private static final int TEXTUREENCODER_NOTIFICATION_FPS = 3;
    private static final int TEXTUREENCODER_NOTIFICATION_LIVE_STARTED = 4;

    private static final String TAG = "TextureEncoder-java";

    private AudioStreamingRecorder mAudioRecorder;

    public TextureEncoder(Callbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mHandler = handler;
        nativeCreate();
    }

    /**
     * Dispatches native notification codes; errors go through performError and the rest are posted
     * to mHandler. Example: code 3 with arg 30 becomes onInfo(1, 30, null). Unknown codes are only
     * logged.
     */
    private void notifyEvent(int msg, int arg, int arg2) {
        switch (msg)
        {
            case TEXTUREENCODER_NOTIFICATION_ERROR:
                performError(arg);
                break;
            case TEXTUREENCODER_NOTIFICATION_COMPLETE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onComplete();
                    }
                });
                break;
            case TEXTUREENCODER_NOTIFICATION_FPS:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onInfo(1, arg, null);
                    }
                });
                break;
            case TEXTUREENCODER_NOTIFICATION_LIVE_STARTED:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onInfo(2, 0, null);
                    }
                });
                break;
            default:
                Log.e(TAG, "unknown message from jni: " + msg);
                break;
        }
    }

    /**
     * Keeps only the first nonzero error; onError is posted to mHandler with that code.
     */
    private void performError(final int err) {
        if (mError != 0) {
            Log.e(TAG, "already error: " + mError);
            return;
        }
        mError = err;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onError(err);
            }
        });
    }

    private void postAudioPacket(byte[] data, int offset, int size, long timestampUs) {
        nativePostAudioPacket(data, offset, size, timestampUs);
    }

    private int prepare() {
        return nativePrepare();
    }

    /**
     * An unreleased encoder is logged as an error and released here, on the finalizer thread.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            Log.e(TAG, "TextureEncoder finalizing: found it's not released. MUST manually release it");
            release();
        }
        super.finalize();
    }

    @Override
    public void onError(AudioStreamingRecorder streamingRecorder) {
        // Any audio recorder failure is reported with error code -202 through the same first-error
        // path.
        performError(-202);
    }

    ////////////////////
    ///// EXPORTED /////
    ////////////////////

    /**
     * @param mode          帧推送模式
     */
    public void setFramePushMode(int mode) {
        nativeSetFramePushMode(mode);
    }

    /**
     * @param path          mp4文件路径。若设置了该值，encoder将从该文件读取解密信息
     * @param permitAudio   该文件中的音轨是被锁的
     */
    public void setInput(String path, boolean permitAudio) {
        nativeSetInput(path, permitAudio);
    }

    /**
     * @param width         分辨率（宽)）
     * @param height        分辨率（高)）
     * @param bitrate       码率
     * @param iFrameInterval  关键帧间隔
     * @param path          mp4文件路径。若设置了该值，encoder将使用本地录制
     * @param renderWay     渲染方式
     * @param sn            相机序列号
     * @param internalOnly  是否只使用系统解码器
     */
    public void setOutput(int width, int height, int bitrate, int iFrameInterval,
                          String path, RenderWay renderWay, String sn, boolean internalOnly) {
        nativeSetOutput(width, height, bitrate, iFrameInterval, path, renderWay.value(), sn, internalOnly);
    }

    public void setAudioInfo(int channelCount, int sampleRate, byte[] csd, int offset, int size) {
        nativeSetAudioInfo(channelCount, sampleRate, csd, offset, size);
    }

    /**
     * With withAudio, a recorder that fails to start with IOException only leaves the audio track
     * out; on success its format (channels, rate and csd0 bytes) is set before prepare. A nonzero
     * prepare result goes through performError and leaves recording off, so postFrame ignores
     * frames.
     */
    public void start(boolean withAudio) {
        boolean audioRecorderStarted = false;
        if (withAudio) {
            // record audio
            mAudioRecorder = new AudioStreamingRecorder(this);
            mAudioRecorder.setErrorListener(this, mHandler);
            try {
                mAudioRecorder.start();
                audioRecorderStarted = true;
            } catch (IOException e) {
                Log.e(TAG, "audio recorder start failed, won't add audio track");
            }
            if (audioRecorderStarted) {
                Log.i(TAG, "get audio info...");
                AudioInfo audioInfo = mAudioRecorder.getAudioInfo();
                Log.i(TAG, "get audio info complete");
                setAudioInfo(audioInfo.channelCount, audioInfo.sampleRate, audioInfo.csd0, 0, audioInfo.csd0.length);
            }
        }

        // record video
        Log.i(TAG, "prepare texture encoder");
        int err = prepare();
        if (err != 0) {
            Log.e(TAG, "failed prepare texture encoder: " + err);
            performError(err);
        } else {
            Log.i(TAG, "start texture encoder");
            // Cleared so the first frame of this run defines the new start time.
            mRecordStartTimeNs = 0;
            mRecordStarted = true;
            nativeStart();
        }
    }

    public void stop() {
        Log.i(TAG, "stop encoder");
        // Cleared before shutting down so frames and audio arriving meanwhile are ignored.
        mRecordStarted = false;

        // stop audio first, then stop encoder.
        if (mAudioRecorder != null) {
            mAudioRecorder.stopAndRelease();
            mAudioRecorder = null;
        }

        nativeStop();
    }

    /**
     * Acts only after a successful start. Example: if the first frame has timestampNsSysClock
     * 5,000,000,000, it is sent at 0 us and onInfo(3) reports that start; a frame at 5,033,000,000
     * gets 33,000,000 / 1000 = 33,000 us, and any frame older than the start is dropped.
     */
    public void postFrame(final ARTexture texture) {
        if (mRecordStarted) {
            if (mRecordStartTimeNs == 0) {
                mRecordStartTimeNs = texture.timestampNsSysClock;
                Log.i(TAG, "texture encoder start record from time: " + mRecordStartTimeNs);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onInfo(3, 0, mRecordStartTimeNs);
                    }
                });
            }
            if (texture.timestampNsSysClock >= mRecordStartTimeNs) {
                long timestampUs = (texture.timestampNsSysClock - mRecordStartTimeNs) / 1000;
                // Only GLES2_OES textures are flagged; 2D textures such as those from
                // SurfaceSpirit are sent with false.
                boolean isOESTexture = texture.type == ARTexture.Type.GLES2_OES;
                nativePostFrame(texture.textureId, isOESTexture, texture.nativeEglContext, timestampUs,
                        texture.matrix, texture.gyroMatrix);
            }
        }
    }

    /**
     * AudioDataSink部分
     */
    @Override
    public void putAudioData(AudioData audioData) {
        // Audio is forwarded only after the first video frame set the start time. Example: with
        // start 5,000,000,000 ns, a packet at 4,990,000,000 gives -10,000 us and is dropped, one
        // at 5,010,000,000 gives 10,000 us.
        if (mRecordStarted && mRecordStartTimeNs != 0) {
            long timestampUs = (audioData.timestampNsSysClock - mRecordStartTimeNs) / 1000;
            if (timestampUs < 0) {
                return;
            }
            postAudioPacket(audioData.data, audioData.dataOffset, audioData.dataSize, timestampUs);
        }
    }

    /**
     * Stops a recorder still running, frees the native instance and marks this object released so
     * finalize does nothing.
     */
    public void release() {
        Log.i(TAG, "release");
        if (mAudioRecorder != null) {
            Log.w(TAG, "release: recorder not stop, force stop");
            mAudioRecorder.stopAndRelease();
            mAudioRecorder = null;
        }

        nativeRelease();
        mReleased = true;
    }
}
