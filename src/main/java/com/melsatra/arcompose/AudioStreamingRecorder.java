/*
 * start opens the microphone at 44.1 kHz, mono, 16-bit, and an AAC-LC encoder at 64 kbit/s, then
 * starts a thread running run. That loop reads a block of PCM, queues it into the encoder stamped
 * with the current System.nanoTime in microseconds, and drains every packet that is ready, passing
 * each non-configuration packet to the sink. The encoder's first format change carries the codec
 * configuration, which is published through a one-shot latch to getAudioInfo. stopAndRelease
 * clears the running flag, joins the thread and frees both objects; a failure inside the loop ends
 * the thread, opens the latch and notifies the error listener.
 */
package com.melsatra.arcompose;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Records the microphone and encodes it to AAC on a thread of its own, handing each packet to the
 * sink with its time on the System.nanoTime clock.
 */
public class AudioStreamingRecorder implements Runnable {

    /**
     * Called on the recording thread, once per packet.
     */
    public interface AudioDataSink {
        void putAudioData(AudioData audioData);
    }

    public interface ErrorListener {
        void onError(AudioStreamingRecorder recorder);
    }

    private static final String TAG = "AudioStreamingRecorder";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;

    private final AudioDataSink mSink;
    private ErrorListener mErrorListener;
    private Handler mErrorHandler;
    private AudioRecord mAudioRecord;
    private MediaCodec mEncoder;
    private Thread mThread;
    /**
     * Volatile so the loop on the recording thread sees stopAndRelease clear it from another
     * thread.
     */
    private volatile boolean mRunning;
    /**
     * Written on the recording thread before the latch is counted down, and the latch makes that
     * write visible to getAudioInfo after its await returns.
     */
    private AudioInfo mAudioInfo;
    private final CountDownLatch mAudioInfoLatch = new CountDownLatch(1);

    public AudioStreamingRecorder(AudioDataSink sink) {
        mSink = sink;
    }

    /**
     * The listener is called on the handler's thread, or on the recording thread when it is null.
     */
    public void setErrorListener(ErrorListener listener, Handler handler) {
        mErrorListener = listener;
        mErrorHandler = handler;
    }

    public void start() throws IOException {
        // Twice the minimum so the recorder has slack if the loop falls behind briefly.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 2;
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // No thread has started yet, so this only releases the recorder before the error is
            // thrown.
            stopAndRelease();
            throw new IOException("audio record not initialized");
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        try {
            mEncoder = MediaCodec.createEncoderByType(MIME);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        } catch (IOException | RuntimeException e) {
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            mAudioRecord.release();
            mAudioRecord = null;
            throw e;
        }
        // Recording begins only once the encoder runs, so the first samples have somewhere to go.
        mAudioRecord.startRecording();
        mRunning = true;
        mThread = new Thread(this, TAG);
        mThread.start();
    }

    @Override
    public void run() {
        byte[] pcm = new byte[2048];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (mRunning) {
                // Blocks for up to 2048 bytes, that is 1024 16-bit samples, about 23 ms at 44.1
                // kHz.
                int read = mAudioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    throw new IllegalStateException("audio record read: " + read);
                }
                // Waits up to 10 ms for an input buffer; if none is free, this block of PCM is
                // dropped.
                int input = mEncoder.dequeueInputBuffer(10000);
                if (input >= 0) {
                    mEncoder.getInputBuffer(input).put(pcm, 0, read);
                    // The time is taken when the block is queued, not when it was captured, and in
                    // microseconds because the codec takes that unit.
                    mEncoder.queueInputBuffer(input, 0, read, System.nanoTime() / 1000, 0);
                }
                // A zero timeout lets the loop take every ready packet without stalling the next
                // read; other negative codes are passed over.
                for (int output; (output = mEncoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Each format change rebuilds the info and counts down the latch, but only
                        // the first count releases waiters.
                        ByteBuffer csd = mEncoder.getOutputFormat().getByteBuffer("csd-0");
                        AudioInfo audioInfo = new AudioInfo();
                        audioInfo.channelCount = CHANNEL_COUNT;
                        audioInfo.sampleRate = SAMPLE_RATE;
                        audioInfo.csd0 = new byte[csd.remaining()];
                        csd.get(audioInfo.csd0);
                        mAudioInfo = audioInfo;
                        mAudioInfoLatch.countDown();
                    } else if (output >= 0) {
                        // Configuration buffers are skipped because that data reaches callers
                        // through AudioInfo; empty buffers are skipped too.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            AudioData data = new AudioData();
                            // The bytes are copied so the codec buffer can be returned at once;
                            // dataOffset stays 0.
                            data.data = new byte[info.size];
                            ByteBuffer buffer = mEncoder.getOutputBuffer(output);
                            buffer.position(info.offset);
                            buffer.get(data.data);
                            data.dataSize = info.size;
                            // Converts the microsecond stamp back to nanoseconds, so 123456 us
                            // becomes 123456000 ns.
                            data.timestampNsSysClock = info.presentationTimeUs * 1000;
                            mSink.putAudioData(data);
                        }
                        // Every dequeued buffer is given back, including those skipped above, or
                        // the encoder would run out of output buffers.
                        mEncoder.releaseOutputBuffer(output, false);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Only the thread ends here; the recorder and encoder stay open until stopAndRelease.
            Log.e(TAG, "recording failed: " + e);
            // Opens the latch so a caller blocked in getAudioInfo gets null instead of waiting
            // forever when no format arrived.
            mAudioInfoLatch.countDown();
            if (mErrorListener != null) {
                Runnable report = new Runnable() {
                    @Override
                    public void run() {
                        mErrorListener.onError(AudioStreamingRecorder.this);
                    }
                };
                if (mErrorHandler != null) {
                    // Delivered on the handler's thread; without a handler the listener runs on
                    // the recording thread.
                    mErrorHandler.post(report);
                } else {
                    report.run();
                }
            }
        }
    }

    /**
     * Blocks until the encoder has given its format; null when recording failed before that.
     */
    public AudioInfo getAudioInfo() {
        try {
            // No timeout; if interrupted, the flag is restored and the value so far, possibly
            // null, is returned.
            mAudioInfoLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mAudioInfo;
    }

    public void stopAndRelease() {
        mRunning = false;
        if (mThread != null) {
            try {
                // The loop notices the cleared flag only after its current read and encoder calls,
                // up to one block plus 10 ms.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        if (mAudioRecord != null) {
            // stop is called only on a recorder that is recording; the failed-init path in start
            // never started it.
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mEncoder != null) {
            // The encoder is stopped only after the join, so the recording thread is no longer
            // using it.
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }
}
