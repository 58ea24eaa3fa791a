/*
 * Interleaves encoded audio and video packets by capture time and hands them to a native muxer
 * that writes the file at the output path. Producers call postFrame and postAudioPacket; audio can
 * also come from an internal AudioStreamingRecorder enabled with enableRecordAudio. Both methods
 * fill bounded queues, and one WorkThread takes from them and writes whichever pending packet is
 * earlier, with its time counted from the first video frame. requestStop queues end markers so the
 * thread finishes the file, reports onMuxComplete or onError through the callback Handler, and
 * frees the native instance; on an error or a cancel the file is deleted instead.
 */
package com.melsatra.arcompose;

import android.os.Handler;

import com.melsatra.nativeutils.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class Muxing {
    private static final String TAG = "Muxing";
    private static final boolean DEBUG = false;

    /**
     * Notification type that notifyEvent turns into notifyAndSetError; any other type is only
     * logged.
     */
    private static final int MUXING_NOTIFICATION_ERROR = 1;

    static {
        NativeLibsLoader.load();
    }

    /**
     * Native muxer handle from nativeCreate; reset to zero once freed, either by the work thread
     * at the end of its run or by release when that thread never ran.
     */
    private long mNativeInstance = 0;
    private boolean mRecordAudio;
    private boolean mReleased;
    private AudioStreamingRecorder mAudioRecorder;
    /**
     * Set by start and cleared by requestStop; producers queue packets only while it is true. It
     * is volatile because producer threads read it.
     */
    private volatile boolean mStarted;
    /**
     * Set only by release while still started; the work thread then leaves its loop without
     * finishing the file and deletes it.
     */
    private volatile boolean mCancel;

    private Callbacks mCallbacks;
    private Handler mCallbackHandler;
    /**
     * A single Thread object that start launches; a Thread cannot be started twice, so each Muxing
     * records at most once.
     */
    private Thread mWorkThread = new WorkThread();
    /**
     * First nonzero error code kept. Once set, posts are ignored, the work thread leaves its loop
     * and the output file is deleted.
     */
    private volatile int mError;

    /**
     * The queues are bounded at 1000 audio and 100 video packets; the post methods drop packets
     * when a queue is full instead of waiting.
     */
    private LinkedBlockingQueue<Packet> mAudioQueue = new LinkedBlockingQueue<>(1000);
    private LinkedBlockingQueue<Packet> mVideoQueue = new LinkedBlockingQueue<>(100);

    /**
     * System-clock time of the first queued video frame, or zero before any frame. Media
     * timestamps are measured from it.
     */
    private long mRecordStartTimeNs;

    private String mOutputPath;

    /**
     * The native instance is created at once. cb and cbHandler are dereferenced whenever an error
     * or completion is posted, so they must not be null by then.
     */
    public Muxing(Callbacks cb, Handler cbHandler) {
        mCallbacks = cb;
        mCallbackHandler = cbHandler;

        mNativeInstance = nativeCreate();
    }

    /**
     * Both methods run on the thread of the Handler passed to the constructor.
     */
    public interface Callbacks {
        void onError(int error);

        void onMuxComplete();

    }

    /**
     * Enable capturing audio.
     * If enabled, MUST be called before start.
     */
    public void enableRecordAudio(boolean record) {
        mRecordAudio = record;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            Log.e(TAG, "Muxing finalizing: found it's not released. MUST manually release it");
            release();
        }
        super.finalize();
    }

    /**
     * Audio that arrives before the first video frame, or is stamped earlier than it, is
     * discarded, so every written audio pts is non-negative. Example: first frame at 5_000_000_000
     * ns; audio at 4_990_000_000 ns is dropped.
     */
    public void postAudioPacket(byte[] data, int offset, int size, long timestampNsSysClock) {
        if (mStarted && mError == 0) {
            if (mRecordStartTimeNs == 0 || timestampNsSysClock < mRecordStartTimeNs) {
                return;
            }
            try {
                // Because remaining capacity is checked first, a full queue drops the packet
                // instead of making put block the producer.
                if (mAudioQueue.remainingCapacity() < 1) {
                    Log.e(TAG, "buffer queue full, drop audio packet");
                } else {
                    mAudioQueue.put(new Packet(PACKET_TYPE_AUDIO, data, offset, size, timestampNsSysClock));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first frame accepted after start sets mRecordStartTimeNs, so that frame gets pts 0. The
     * Packet keeps the caller's array by reference and does not copy it.
     */
    public void postFrame(byte[] data, int offset, int size, long timestampNsSysClock) {
        if (mStarted && mError == 0) {
            try {
                if (mVideoQueue.remainingCapacity() < 1) {
                    Log.e(TAG, "buffer queue full, drop video packet");
                } else {
                    if (mRecordStartTimeNs == 0) {
                        Log.i(TAG, "first frame got, record started now");
                        mRecordStartTimeNs = timestampNsSysClock;
                    }
                    mVideoQueue.put(new Packet(PACKET_TYPE_VIDEO, data, offset, size, timestampNsSysClock));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeat calls return at once. If still started, release cancels: requestStop queues the end
     * markers and join waits for the work thread, which frees the native instance itself.
     */
    public void release() {
        Log.i(TAG, "release");
        if (mReleased) {
            return;
        }
        if (mStarted) {
            Log.w(TAG, "release muxer, but recorder is running, force stop, media file will removed");
            mCancel = true;
            requestStop();
        }
        try {
            mWorkThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // join returns at once for a thread that was never started. Only in that NEW state is the
        // native instance freed here, because the work thread did not run and so did not free it.
        if (mWorkThread.getState() == Thread.State.NEW && mNativeInstance != 0) {
            nativeRelease(mNativeInstance);
            mNativeInstance = 0;
        }
        mReleased = true;
    }

    /**
     * Throws unless started. The audio recorder is stopped first so no more audio arrives, and
     * mStarted is cleared so later posts are ignored. Then a PACKET_TYPE_NONE marker goes into
     * each queue; put waits if a queue is full. Without audio recording the work thread never
     * takes the audio marker, and it clears that queue when done.
     */
    public void requestStop() {
        Log.i(TAG, "request stop");
        if (!mStarted) {
            throw new IllegalStateException("request stop: but muxer not started");
        }

        if (mAudioRecorder != null) {
            Log.i(TAG, "request stop: stop audio recorder");
            mAudioRecorder.stopAndRelease();
            mAudioRecorder = null;
            Log.i(TAG, "request stop: stop audio recorder complete");
        }
        mStarted = false;
        try {
            mVideoQueue.put(new Packet(PACKET_TYPE_NONE, null, 0, 0, 0));
            mAudioQueue.put(new Packet(PACKET_TYPE_NONE, null, 0, 0, 0));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes channel count, sample rate and the csd0 byte slice to the native muxer. start calls
     * it with the recorder's info when audio capture starts.
     */
    public void setAudioInfo(int channelCount, int samplerate, byte[] cs0Data, int csd0Offset, int csd0Size) {
        nativeSetAudioInfo(mNativeInstance, channelCount, samplerate, cs0Data, csd0Offset, csd0Size);
    }

    public void setOutput(String outputPath) {
        mOutputPath = outputPath;
        nativeSetOutput(mNativeInstance, outputPath);
    }

    public void setVideoInfo(int width, int height, int fps, byte[] csd, int csdSize) {
        nativeSetVideoInfo(mNativeInstance, width, height, fps, csd, csdSize);
    }

    /**
     * mStarted is set before the recorder is created, so its audio is accepted, though still
     * dropped until the first video frame. If the recorder fails to start, audio is disabled and
     * only video is muxed. A second call throws from Thread.start.
     */
    public void start() {
        Log.i(TAG, "start");
        mStarted = true;

        if (mRecordAudio) {
            mAudioRecorder = new AudioStreamingRecorder(new AudioStreamingRecorder.AudioDataSink() {
                @Override
                public void putAudioData(AudioData audioData) {
                    postAudioPacket(audioData.data, audioData.dataOffset, audioData.dataSize, audioData.timestampNsSysClock);
                }
            });
            mAudioRecorder.setErrorListener(new AudioStreamingRecorder.ErrorListener() {
                @Override
                public void onError(AudioStreamingRecorder recorder) {
                    // A recorder failure is reported as error -202. notifyAndSetError then stops
                    // further posts and ends the work thread's loop.
                    notifyAndSetError(-202);
                }
            }, null);
            boolean started = true;
            try {
                mAudioRecorder.start();
            } catch (IOException e) {
                Log.e(TAG, "failed start audio recorder, disable audio record");
                started = false;
            }
            if (started) {
                Log.i(TAG, "start: to get audio info from audio recorder");
                AudioInfo info = mAudioRecorder.getAudioInfo();
                Log.i(TAG, "start: get audio info from audio recorder complete");
                setAudioInfo(info.channelCount, info.sampleRate, info.csd0, 0, info.csd0.length);
            } else {
                mRecordAudio = false;
                mAudioRecorder.stopAndRelease();
                mAudioRecorder = null;
            }

        }
        // By this point audio info is set or audio is disabled, so mRecordAudio is final before
        // the work thread reads it to decide whether to wait for audio.
        nativeStart(mNativeInstance);
        mWorkThread.start();
    }

    /**
     * Keeps and reports only the first error; later errors are only logged.
     */
    private void notifyAndSetError(final int error) {
        if (mError != 0) {
            Log.i(TAG, "already error: " + mError);
        } else {
            mError = error;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onError(error);
                }
            });
        }
    }

    /**
     * Private and not called from Java in this class; its log text marks it as the receiver of
     * messages from native code. Only error notifications are acted on.
     */
    private void notifyEvent(int type, int error, int timeMs) {
        switch (type) {
            case MUXING_NOTIFICATION_ERROR:
                notifyAndSetError(error);
                break;
            default:
                Log.e(TAG, "unknown message from jni: " + type);
                break;
        }
    }

    private void notifyMuxComplete() {
        // deliver on the callback handler's thread
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onMuxComplete();
            }
        });
    }

    /**
     * Queue element. A PACKET_TYPE_NONE packet with null data is the end-of-stream marker.
     */
    private static class Packet {
        public int type;
        public byte[] data;
        public int offset;
        public int size;
        public long sysTimeNs;

        public Packet(int type, byte[] data, int offset, int size, long sysTimeNs) {
            this.type = type;
            this.data = data;
            this.offset = offset;
            this.size = size;
            this.sysTimeNs = sysTimeNs;
        }
    }

    /**
     * Holds at most one pending packet per stream. Each pass refills any empty slot with a
     * blocking take, stops once both streams have taken their markers, and otherwise writes one
     * packet, converting its time with sysClockTimeStampNsToMediaPtsUs.
     */
    private class WorkThread extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("Muxer");
            Log.i(TAG, "work thread start");
            boolean videoComplete = false;
            // Without audio recording the audio stream counts as done from the start, so only the
            // video queue is read.
            boolean audioComplete = !mRecordAudio;
            Packet audioPacket = null;
            Packet videoPacket = null;
            while (mError == 0 && !mCancel) {
                try {
                    if (!audioComplete && audioPacket == null) {
                        audioPacket = mAudioQueue.take();
                        if (audioPacket.type == PACKET_TYPE_NONE) {
                            audioComplete = true;
                            audioPacket = null;
                        }
                    }

                    if (!videoComplete && videoPacket == null) {
                        videoPacket = mVideoQueue.take();
                        if (videoPacket.type == PACKET_TYPE_NONE) {
                            videoComplete = true;
                            videoPacket = null;
                        }
                    }

                    if (audioComplete && videoComplete) {
                        Log.i(TAG, "all packet has been wrote");
                        break;
                    }
                    // Audio is written only when video is finished or the pending video packet is
                    // strictly later; on equal times video goes first. Example: video at 40 ms and
                    // audio at 23 ms writes the audio, and the video packet waits for the next
                    // pass.
                    if (!audioComplete && (videoComplete || (videoPacket.sysTimeNs > audioPacket.sysTimeNs))) {
                        // write audio
                        final long pts = sysClockTimeStampNsToMediaPtsUs(audioPacket.sysTimeNs);
                        nativePostAudioPacket(mNativeInstance, audioPacket.data, audioPacket.offset, audioPacket.size, pts);
                        audioPacket = null;
                    } else {
                        // post video
                        final long pts = sysClockTimeStampNsToMediaPtsUs(videoPacket.sysTimeNs);
                        // To get here video cannot be complete, because both complete breaks the
                        // loop and a complete video stream sends audio above, so videoPacket is
                        // non-null.
                        nativePostFramePacket(mNativeInstance, videoPacket.data, videoPacket.offset, videoPacket.size, pts);
                        videoPacket = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Drops leftover packets, such as those still queued after an error or a cancel.
            mAudioQueue.clear();
            mVideoQueue.clear();

            boolean cancel = false;
            if (mError != 0) {
                Log.w(TAG, "muxer met error, file will removed");
                cancel = true;
            } else if (mCancel) {
                Log.w(TAG, "muxer canceled, file will removed");
                cancel = true;
            } else {
                Log.i(TAG, "to finish muxer");
                // Only a clean end finalizes the file through nativeStop. A nonzero result is
                // reported as the error, and the file is deleted.
                int res = nativeStop(mNativeInstance);
                if (res == 0) {
                    Log.i(TAG, "finish muxer complete: " + mOutputPath);
                    notifyMuxComplete();
                } else {
                    Log.i(TAG, "finish muxer met error: " + res);
                    cancel = true;
                    notifyAndSetError(res);
                }
                Log.i(TAG, "finish muxer complete");
            }
            // The work thread frees the native instance every time it exits, which is why release
            // frees it only when the thread never ran.
            nativeRelease(mNativeInstance);
            mNativeInstance = 0;

            if (cancel) {
                (new File(mOutputPath)).delete();
            }
            Log.i(TAG, "work thread end");
        }
    }

    private native int nativeStop(long instance);

    /**
     * Turns a system-clock nanosecond time into microseconds since the first frame, truncating.
     * Example: start 5_000_000_000 ns and packet 5_033_366_500 ns give 33_366 us.
     */
    private long sysClockTimeStampNsToMediaPtsUs(long tsNs) {
        long mediaTimeUs = (tsNs - mRecordStartTimeNs) / 1000;
        return mediaTimeUs;
    }

    private static final int PACKET_TYPE_NONE = -1;
    private static final int PACKET_TYPE_VIDEO = 0;
    private static final int PACKET_TYPE_AUDIO = 1;

    private native void nativeStart(long instance);

    private native void nativeSetAudioInfo(long instance, int channelCount, int samplerate, byte[] cs0Data, int csd0Offset, int csd0Size);

    private native void nativeSetOutput(long instance, String outputPath);

    private native void nativeSetVideoInfo(long instance, int width, int height, int fps, byte[] csd, int csdSize);

    private native long nativeCreate();

    private native void nativeRelease(long instance);

    private native void nativePostAudioPacket(long instance, byte[] data, int offset, int size, long pts);

    private native void nativePostFramePacket(long instance, byte[] data, int offset, int size, long pts);

}
