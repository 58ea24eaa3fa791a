/*
 * Decodes a stream of compressed video packets onto a Surface with a hardware codec, and keeps the
 * metadata of the frame shown last. Producers call put from any thread, and packets wait in a
 * lock-guarded queue. A dedicated HandlerThread drains that queue by posting MSG_LOOP_CODEC to
 * itself at least every 10 ms. Each pass creates the decoder lazily from the first packet's csd,
 * feeds queued packets as input, releases the one held output buffer when its render time comes,
 * and then pulls at most one new output buffer. Format, size and surface are read only when the
 * decoder is created, so they must be set before packets are handled. stop blocks until the player
 * thread has released the decoder, and errors are posted once to the looper given to the
 * constructor.
 */
package com.melsatra.arcompose;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.Surface;

import com.melsatra.arplayer.Codec.CodecFactory;
import com.melsatra.arplayer.Codec.ICodec;
import com.melsatra.nativeutils.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

public class InstaPlayer implements SurfaceClient {
    private static final String TAG = "InstaPlayer";
    private static final boolean VERBOSE = false;
    public Surface mSurface;

    /**
     * Backlog limit for put: once more than this many packets are waiting, the 200 ms drop
     * deadline starts.
     */
    private static final int kMaxCachePackets = 2;

    private ICodec mDecoder;

    private Handler mEventHandler;

    private HandlerThread mThread;
    private PlayerHandler mPlayerHandler;
    private SystemClock mSystemClock = new SystemClock();

    private static final int MSG_LOOP_CODEC = 2;
    private static final int MSG_STOP = 3;

    public interface OnErrorListener {
        void onError(InstaPlayer ar, int what);
    }

    private OnErrorListener mErrorListener;

    private int mVideoHeight;
    private int mVideoWidth;

    private int mError;
    private boolean mInputEos;
    private boolean mOutputEos;

    private boolean mStarted;
    private boolean mPlayerStopped;

    /**
     * Filled by put and drained on the player thread; every access locks on the list itself,
     * because put runs on other threads.
     */
    private final LinkedList<ImageData> mVideoPackets = new LinkedList<ImageData>();
    /**
     * Absolute System.nanoTime at which a backlog that persists gets trimmed; 0 means no backlog
     * timer is running.
     */
    private long mDelayDeadline;
    /**
     * A packet taken from the queue that found no free input buffer; it is retried first on the
     * next fill.
     */
    private ImageData mPacket;
    private String mFormat;

    private boolean mEmptyPacketAsEos;

    /**
     * Set once the codec config bytes have been written ahead of the data of the first non-empty
     * packet.
     */
    private boolean mCSDSent;

    private long mFrameCount;

    /**
     * Minimum gap in ms between two renders, chosen by setSourceStreamFPS.
     */
    private int mLeastRenderIntervalMs = 10;
    private long mNextRenderTimeMs;
    private long mPendingRenderPts;
    /**
     * Index of the single decoded output buffer waiting to be rendered, or -1 when the slot is
     * empty; at most one buffer is held at a time.
     */
    private int mPendingRenderBuffer = -1;

    /**
     * Metadata of the frame rendered last; it is volatile because getImageInfo may read it from
     * outside the player thread.
     */
    private volatile ImageInfo mFrameInfo;
    /**
     * Maps the pts in microseconds given to each queued input buffer to its gyro matrix and
     * timestamp, so the decoded frame with that pts can be matched back to them.
     */
    private LongSparseArray<ImageInfo> mFrameInfoList = new LongSparseArray<>();

    /**
     * Error callbacks go to the given looper, while all decoding runs on a new thread that is
     * created and started here.
     */
    public InstaPlayer(Looper looper) {
        mEventHandler = new Handler(looper);

        mThread = new HandlerThread(TAG);
        mThread.start();
        mPlayerHandler = new PlayerHandler(this, mThread.getLooper());
    }

    private static class PlayerHandler extends Handler {
        /**
         * Held weakly so that pending messages don't keep the player reachable; once it is
         * collected, messages are logged and dropped.
         */
        WeakReference<InstaPlayer> mPlayerWeakRef;

        public PlayerHandler(InstaPlayer player, Looper looper) {
            super(looper);

            mPlayerWeakRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            InstaPlayer player = mPlayerWeakRef.get();

            if (player == null) {
                Log.w(TAG, "InstaPlayer.EventHandler got msg: " + msg.what + " ,but arplayer released");
                return;
            }

            // After onCoreStop sets the flag, queued loop messages are ignored, which ends the
            // self-rescheduling loop.
            if (player.mPlayerStopped && what != MSG_STOP) {
                return;
            }

            switch (what) {
                case MSG_LOOP_CODEC:
                    try {
                        player.onLoopCodec();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "player met error: " + ex);

                        player.notifyAndSetError(-201);
                    }
                    break;

                case MSG_STOP:
                    Log.i(TAG, "stop");

                    player.onCoreStop();
                    Log.i(TAG, "stop complete");

                    ((TaskWaiter)msg.obj).done();
                    Log.i(TAG, "stop done");
                    break;

                default:
                    Log.w(TAG, "InstaPlayer.PlayerHandler Unsupported event: " + what);
            }
        }
    }

    /**
     * One-shot latch that lets stop wait for the player thread; an interrupt ends the wait early
     * without rethrowing.
     */
    private class TaskWaiter {
        private CountDownLatch mLatch = new CountDownLatch(1);
        public void await() {
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void done() {
            mLatch.countDown();
        }
    }

    /**
     * Runs on the player thread. It renders the pending frame, which is at most one, then stops
     * and releases the decoder, empties the queue and zeroes the clock.
     */
    private void onCoreStop() {
        Log.i(TAG, "InstaPlayer onCoreStop");
        while (isFrameAvailable()) {
            renderFrame();
        }
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
            synchronized (mVideoPackets) {
                mVideoPackets.clear();
            }
        }
        mSystemClock.reset();
        mPlayerStopped = true;
    }

    /**
     * Moves one packet into a codec input buffer without waiting. It returns true when a packet
     * was consumed, so loopCodec keeps calling it, and false when the queue is empty or no input
     * buffer is free, in which case the packet is parked in mPacket.
     */
    private boolean fillInputSource() {
        boolean fixPoint = false;

        if (mPacket == null) {
            synchronized (mVideoPackets) {
                if (!mVideoPackets.isEmpty()) {
                    mPacket = mVideoPackets.pop();
                }
            }
        }

        if (mPacket == null)
            return fixPoint;

        final ImageData packet = mPacket;
        mPacket = null;

        final ICodec decoder = mDecoder;
        // The microseconds elapsed since start serve both as the packet's pts and as the key for
        // its metadata, so renderFrame can find that metadata again from the output pts.
        long timeUs = mSystemClock.getCurrentTimeUs();
        int index = decoder.dequeueInputBuffer(0);
        if (index >= 0) {
            // An empty packet either ends the input or is dropped, depending on
            // setEmptyPacketAsEos; both cases count as consumed.
            if (packet.data_size == 0) {
                if (mEmptyPacketAsEos) {
                    mInputEos = true;
                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                    Log.i(TAG, "codec input eos");
                } else {
                    Log.i(TAG, "received empty packet, dropped");
                }

                fixPoint = true;
            } else {
                ImageInfo info = new ImageInfo();
                info.gyroMatrix = packet.gyroMatrix;
                info.timestampNs = packet.timestampNs;

                // LongSparseArray.append is fastest when keys increase, which holds here because
                // the clock only moves forward.
                mFrameInfoList.append(timeUs, info);

                ByteBuffer buffer = decoder.getInputBuffer(index);
                buffer.clear();

                // The csd bytes are written in-band only once, ahead of the first packet that has
                // data.
                if (!mCSDSent) {
                    buffer.put(packet.csd);

                    mCSDSent = true;
                }

                buffer.put(packet.data, packet.data_offset, packet.data_size);
                // flip sets the limit to the bytes written, so remaining() below equals the csd
                // size plus the packet size.
                buffer.flip();

                // bit 0 of the packet flags marks a key frame
                int flags = ((packet.flags & 1) != 0) ?
                        MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
                decoder.queueInputBuffer(index, 0, buffer.remaining(), timeUs, flags);

                fixPoint = true;
            }
        } else {
            mPacket = packet;
        }

        return fixPoint;
    }

    private boolean isFramesFull() {
        return mPendingRenderBuffer != -1;
    }

    /**
     * Pulls at most one decoded buffer into the pending slot. Status codes return true so that the
     * caller tries again. It returns false once the slot is filled, the output has ended or
     * nothing is ready.
     */
    private boolean drainDecoderOutput(long timeout) {
        if (mOutputEos || isFramesFull()) {
            return false;
        }

        long curTimeMs = System.nanoTime();

        // timeout is an absolute deadline about 10 s ahead, so the difference is negative (about
        // -10,000,000 µs) and clamps to 0. The dequeue therefore does not block unless the loop
        // has run past that deadline.
        long timeUs = (curTimeMs - timeout) / 1000;
        if (0 > timeUs) {
            timeUs = 0;
        }

        boolean fixPoint = false;

        ICodec decoder = mDecoder;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = decoder.dequeueOutputBuffer(info, timeUs);

        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Ignore this status change
            Log.i(TAG, "decoder output buffers changed (we don't care)");

            fixPoint = true;
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            fixPoint = true;
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, "output buffers changed");

            fixPoint = true;
        } else if (index < 0) {
            Log.i(TAG, "drainDecoderOutput dequeueOutputBuffer, return " + index);

            fixPoint = true;
        } else {
            // put to queue
            putFrame(index, info.presentationTimeUs);

            // The EOS buffer is still placed in the slot and rendered; every later call then
            // returns false at once.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "decoder output end");

                mOutputEos = true;
            }

            fixPoint = true;
        }

        return fixPoint;
    }

    /**
     * Runs one pass, then re-posts itself after at most 10 ms, or sooner when a frame is waiting
     * for its render time.
     */
    private void onLoopCodec() {
        loopCodec();
        int delay = 10;

        if (isFrameAvailable()) {
            long now = System.nanoTime();
            // With the next render due 4 ms from now, delay is min(10, 4) = 4; a render time
            // already past gives a negative value, which is clamped to 0.
            delay = Math.min(10, (int)(mNextRenderTimeMs - now / 1000000));

            if (delay < 0) {
                delay = 0;
            }
        }

        mPlayerHandler.sendMessageDelayed(mPlayerHandler.obtainMessage(MSG_LOOP_CODEC), delay);
    }

    /**
     * One decode pass, in a fixed order: fill inputs, render the pending frame if it is due, then
     * drain output. Rendering first frees the single slot, and drainDecoderOutput needs that slot
     * before it can take a new buffer.
     */
    private void loopCodec() {
        // After an error or input EOS, packets that still arrive from put are discarded on every
        // pass, and nothing else runs.
        if (mError != 0 || mInputEos) {
            synchronized (mVideoPackets) {
                if (mInputEos && mVideoPackets.size() > 0) {
                    Log.e(TAG, "input eos, new packets added");
                }

                mVideoPackets.clear();
            }

            return;
        }

        long timeout = System.nanoTime() + 10 * 1000000000L;

        // With no packet queued yet, startDecoder cannot create the decoder and the pass ends
        // here.
        if (mDecoder == null) {
            startDecoder();
            if (mDecoder == null) {
                return;
            }
        }

        // fill all input source
        while (fillInputSource());

        if (isFrameAvailable() && System.nanoTime() / 1000000 >= mNextRenderTimeMs) {
            renderFrame();
        }

        // drain till nothing to do
        while (drainDecoderOutput(timeout));
    }

    private boolean isFrameAvailable() {
        return mPendingRenderBuffer != -1;
    }

    /**
     * Fills the single pending slot; the caller must make sure it is empty, which
     * drainDecoderOutput does through isFramesFull.
     */
    private void putFrame(int index, long presentationTimeUs) {
        if (mPendingRenderBuffer != -1) {
            throw new IndexOutOfBoundsException("one frame is in render list now: " + mPendingRenderBuffer);
        }

        mPendingRenderBuffer = index;
        mPendingRenderPts = presentationTimeUs;
    }

    /**
     * Releases the pending buffer, publishes its metadata and sets the next allowed render time
     * mLeastRenderIntervalMs ahead.
     */
    private void renderFrame() {
        if (mPendingRenderBuffer == -1) {
            throw new IllegalStateException("renderFrame in frame list empty state");
        }

        // The lookup uses the output pts, so it matches only if the decoder keeps the input pts;
        // the entry is removed so the map does not grow.
        mFrameInfo = mFrameInfoList.get(mPendingRenderPts);
        mFrameInfoList.remove(mPendingRenderPts);

        if (mFrameInfo == null) {
            Log.e(TAG, "frame info lost, is decoder changed the pts(" + mPendingRenderPts + ")?");
        }

        // Frames 0 to 14 are released with render set to false, so they are discarded and never
        // reach the surface.
        if (mFrameCount < 15) {
            mDecoder.releaseOutputBuffer(mPendingRenderBuffer, false);
        } else {
            mDecoder.releaseOutputBuffer(mPendingRenderBuffer, true);
        }
        mFrameCount++;

        mPendingRenderBuffer = -1;
        mPendingRenderPts = 0;

        mNextRenderTimeMs = System.nanoTime() / 1000000 + mLeastRenderIntervalMs;
    }
	
    /**
     * Called from producer threads. If a third packet arrives at t=0, the deadline becomes t+200
     * ms. A put at t=250 ms with the backlog still above 2 trims the queue, while any put that
     * leaves 2 or fewer packets clears the timer.
     */
    public void put(ImageData data) {
        synchronized (mVideoPackets) {
            mVideoPackets.add(data);
            if (mVideoPackets.size() > kMaxCachePackets) {
                long nowNs = System.nanoTime();

                if (mDelayDeadline == 0) {
                    mDelayDeadline = nowNs + 200 * 1000000;
                } else if (mDelayDeadline <= nowNs) {
                    // Walks from newest to oldest and keeps packets with bit 0 set (key frames),
                    // except in the mjpeg format, where every queued packet is removed.
                    for (Iterator<ImageData> it =
                            mVideoPackets.descendingIterator(); it.hasNext();) {
                        ImageData packet = it.next();
                        if ((!"mjpeg".equals(mFormat)) && (packet.flags & 1) != 0) {
                            continue;
                        }

                        it.remove();
                    }

                    Log.w(TAG, "player playback to slow, drop input, remain: " + mVideoPackets.size());
                    mDelayDeadline = 0;
                }
            } else {
                mDelayDeadline = 0;
            }
        }
    }

    /**
     * Builds and starts a decoder for mFormat, which must be h264 or mjpeg, with csd attached as
     * csd-0. It returns null when creation or start fails; a missing surface or format throws
     * instead.
     */
    private ICodec initDecoder(byte[] csd, int width, int height, Surface surface) {
        if (surface == null) {
            Log.e(TAG, "surface not set when create decoder");
            throw new RuntimeException("initDecoder: surface not set!");
        }

        Log.i(TAG, "init decoder, csd size: " + csd.length);
        ByteBuffer csdBuffer = ByteBuffer.wrap(csd);

        String mime = null;
        if ("h264".equals(mFormat)) {
            mime = "video/avc";
        } else if ("mjpeg".equals(mFormat)) {
            mime = "video/mjpeg";
        } else {
            throw new RuntimeException("input format not set");
        }

        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setByteBuffer("csd-0", csdBuffer);

        ICodec codec = null;
        try {
            codec = CodecFactory.create(format);
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (IOException ex) {
            Log.e(TAG, "failed create decoder: " + mime);
            codec = null;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "codec IllegalStateException occurred when start: " + ex);

            // A codec that was created but then failed configure or start is released before null
            // is returned.
            if (codec != null) {
                codec.release();
            }
            codec = null;
        }

        return codec;
    }
	
    public void setEmptyPacketAsEos(boolean empty) {
        mEmptyPacketAsEos = empty;
    }

    public void setFormat(String fmt) {
        mFormat = fmt;
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * Maps a source frame rate to a minimum render gap shorter than its frame period. For example,
     * 30 fps means 33.3 ms per frame and gets 25 ms, and 10 fps (100 ms) gets 80 ms; unlisted
     * rates get 10 ms.
     */
    public void setSourceStreamFPS(int fps) {
        if (fps == 30) {
            mLeastRenderIntervalMs = 25;
        } else if (fps == 25) {
            mLeastRenderIntervalMs = 30;
        } else if (fps == 20) {
            mLeastRenderIntervalMs = 40;
        } else if (fps == 15) {
            mLeastRenderIntervalMs = 50;
        } else if (fps == 10) {
            mLeastRenderIntervalMs = 80;
        } else {
            mLeastRenderIntervalMs = 10;
        }

        Log.i(TAG, "fps set to " + fps + " -> least render interval set to " + mLeastRenderIntervalMs);
    }

    public void setPreviewSurface(Surface surface) {
        mSurface = surface;
    }
	
    /**
     * Starts the clock that stamps input packets and posts the first loop message; repeated calls
     * do nothing while the player is started.
     */
    public void start() {
        if (!mStarted) {
            mStarted = true;

            mSystemClock.start();

            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(MSG_LOOP_CODEC));
        }
    }

    /**
     * Blocks until the player thread has run onCoreStop. It must not be called on the player
     * thread, which would then wait for a message that only it can handle.
     */
    public void stop() {
        if (mStarted) {
            mStarted = false;

            TaskWaiter waiter = new TaskWaiter();
            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(MSG_STOP, waiter));

            waiter.await();
        }
    }

    /**
     * Stops the player, then quits the player thread and waits for it to exit; messages posted
     * after this are not handled.
     */
    public void release() {
        this.stop();

        mThread.quit();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Peeks rather than pops, so the first packet is still fed as input after its csd has
     * configured the decoder. Any failure sets error -201, which halts the passes that follow.
     */
    private void startDecoder() {
        if (mDecoder != null) {
            return;
        }

        ImageData packet;
        synchronized (mVideoPackets) {
            if (mVideoPackets.isEmpty()) {
                return;
            }
            packet = mVideoPackets.peek();
        }

        byte initScanTables[] = packet.csd;

        if (initScanTables == null) {
            Log.e(TAG, "no csd data, cannot init MediaCodec");
            notifyAndSetError(-201);
            return;
        }

        mDecoder = initDecoder(initScanTables, mVideoWidth, mVideoHeight, mSurface);
        if (mDecoder == null) {
            notifyAndSetError(-201);
        }
    }

    /**
     * Only the first error is kept and reported; the listener runs on the constructor's looper,
     * not on the player thread.
     */
    private void notifyAndSetError(final int error) {
        if (mError != 0) {
            return;
        }

        mError = error;
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                mErrorListener.onError(InstaPlayer.this, error);
            }
        });
    }

    @Override
    public ImageInfo getImageInfo() {
        return mFrameInfo;
    }

    /**
     * Microseconds since start(); a start time of 0 marks the clock as not started.
     */
    private static class SystemClock {
        private long mStartTimeNs;

        public long getCurrentTimeUs() {
            return (System.nanoTime() - mStartTimeNs) / 1000;
        }

        public boolean isStarted() {
            return mStartTimeNs != 0;
        }

        public void reset() {
            mStartTimeNs = 0;
        }

        public void start() {
            mStartTimeNs = System.nanoTime();
        }
    }
}
