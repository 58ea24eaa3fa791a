/*
 * Declares MediaCodec's decoder calls as an interface; MCodec implements it by forwarding each
 * call to a MediaCodec.
 */
package com.melsatra.arplayer.Codec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A video decoder with MediaCodec's buffer-queue calls.
 */
public interface ICodec {

    /**
     * Declares IOException so an implementation may fail while setting up; MCodec's version does
     * not declare it.
     */
    void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) throws IOException;

    void start();

    void stop();

    void flush();

    void release();

    int dequeueInputBuffer(long timeoutUs);

    ByteBuffer getInputBuffer(int index);

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    /**
     * A negative result means no buffer was ready or the output changed, as MediaCodec reports it.
     */
    int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

    void releaseOutputBuffer(int index, boolean render);

    /**
     * Output buffer description filled by a native decoder.
     */
    class BufferInfo {
        /**
         * Offset and size of the valid output data, presentation time in microseconds.
         */
        public int offset;
        public int size;
        public long presentationTimeUs;
        public int flags;
    }
}
