/*
 * Wraps a native decoder behind ICodec, following MediaCodec's buffer calls. Construction creates
 * the native instance, and configure checks the mime, width and height before passing
 * codec-specific data and the output Surface down. start then opens the input loop (dequeue, fill,
 * queue) and the output loop (dequeue, release), and flush, stop and release end it. Input buffers
 * are direct ByteBuffers kept on the Java side, keyed by the native index and allocated the first
 * time an index appears. Native failures come back as nonzero ints, which become
 * IllegalStateException.
 */
package com.melsatra.arplayer.Codec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.SparseArray;
import android.view.Surface;

import com.melsatra.arplayer.ARPlayer;
import com.melsatra.nativeutils.Log;

import java.nio.ByteBuffer;

public class FFCodec implements ICodec {

    private static final String TAG = "FFCodec-java";

    private long mNativeInstance;

    /**
     * Direct input buffers keyed by the index nativeDequeueInputBuffer returned. flush clears
     * them, so indices get fresh buffers afterwards.
     */
    private SparseArray<ByteBuffer> mInputBufs = new SparseArray<>(20);

    static
    {
        // Native libraries must be loaded before any native method of this class runs.
        ARPlayer.NativeLibsLoader.load();
    }

    FFCodec() {
        nativeCreate();
    }

    /**
     * The type argument is not used here; the mime reaches native code only through configure.
     */
    public static FFCodec createDecoderByType(String type) {
        FFCodec codec = new FFCodec();
        return codec;
    }

    @Override
    public void configure(MediaFormat mediaFormat, Surface surface, MediaCrypto mediaCrypto, int i) {
        if (!mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
            throw new RuntimeException("mime not set in MediaFormat");
        }
        if (!mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
            throw new RuntimeException("width not set in MediaFormat");
        }
        if (!mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
            throw new RuntimeException("height not set in MediaFormat");
        }
        // Only decoding is supported, so the encode flag is rejected before anything reaches
        // native code.
        if ((i & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0) {
            throw new RuntimeException("encoder not support");
        }

        final String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        final int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

        byte[] csd0 = null;
        // csd-0 is optional; when present its remaining bytes are copied into an array, which
        // moves the buffer's position to its limit.
        if (mediaFormat.containsKey("csd-0")) {
            ByteBuffer buf = mediaFormat.getByteBuffer("csd-0");
            csd0 = new byte[buf.remaining()];
            buf.get(csd0);
        }

        int ret = nativeConfigure(mime, width, height, csd0, surface);
        if (ret != 0) {
            throw new IllegalStateException("configure error: " + ret);
        }
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        int index = nativeDequeueInputBuffer(timeoutUs);
        // Negative results pass through untouched. A nonnegative index gets a 3145728-byte direct
        // buffer the first time it is seen, and later returns of that index reuse the same buffer.
        if (index >= 0 && mInputBufs.indexOfKey(index) < 0) {
            Log.i(TAG, "alloc input buffer for index: " + index);
            ByteBuffer buf = ByteBuffer.allocateDirect(kInputBufferSize);
            mInputBufs.append(index, buf);
        }
        return index;
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
        // The native call fills a local BufferInfo whose fields are copied into the caller's;
        // offset is set to 0 rather than copied.
        BufferInfo info = new BufferInfo();
        int index = nativeDequeueOutputBuffer(info, timeoutUs);

        bufferInfo.flags = info.flags;
        bufferInfo.presentationTimeUs = info.presentationTimeUs;
        bufferInfo.offset = 0;
        bufferInfo.size = info.size;
        return index;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native instance if the caller never called release; mReleased keeps this from
        // destroying it twice.
        release();
        super.finalize();
    }

    @Override
    public void flush() {
        int ret = nativeFlush();
        // Buffers are dropped even when the native flush fails, before the error is thrown.
        mInputBufs.clear();
        if (ret != 0) {
            throw new IllegalStateException("flush error: " + ret);
        }
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        // Only indices already handed out by dequeueInputBuffer have a buffer.
        if (mInputBufs.indexOfKey(index) < 0) {
            throw new IllegalStateException("input buffer " + index + "not exists");
        }
        return mInputBufs.get(index);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        int i = mInputBufs.indexOfKey(index);
        if (mInputBufs.indexOfKey(index) < 0) {
            throw new IllegalStateException("input buffer " + index + "not exists");
        }
        int ret = nativeQueueInputBuffer(index, mInputBufs.valueAt(i), offset, size, presentationTimeUs, flags);
        if (ret != 0) {
            throw new IllegalStateException("queue input buffer failed: " + ret);
        }
    }

    /**
     * Set after nativeDestroy so a second release, including the one from finalize, does nothing.
     */
    private boolean mReleased;

    @Override
    public void release() {
        if (!mReleased) {
            nativeDestroy();
            mReleased = true;
        }
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        int ret = nativeReleaseOutputBuffer(index, render);
        if (ret != 0) {
            throw new IllegalStateException("release output buffer failed: " + index);
        }
    }

    @Override
    public void start() {
        int ret = nativeStart();
        if (ret != 0) {
            throw new IllegalStateException("start error: " + ret);
        }
    }

    @Override
    public void stop() {
        int ret = nativeStop();
        if (ret != 0) {
            throw new IllegalStateException("stop error: " + ret);
        }
    }

    /**
     * Capacity of each Java-side input buffer: 3*1024*1024 = 3145728 bytes, one per distinct input
     * index.
     */
    static final int kInputBufferSize = 3*1024*1024;

    private native void nativeCreate();
    private native int nativeConfigure(String mime, int width, int height, byte[] csd0, Surface surface);
    private native void nativeDestroy();
    private native int nativeQueueInputBuffer(int index, ByteBuffer buf, int size, int offset, long pts, int flags);
    private native int nativeDequeueInputBuffer(long timeoutUs);
    private native int nativeDequeueOutputBuffer(BufferInfo info, long timeoutUs);
    private native int nativeReleaseOutputBuffer(int index, boolean render);
    private native int nativeFlush();
    private native int nativeStart();
    private native int nativeStop();
}
