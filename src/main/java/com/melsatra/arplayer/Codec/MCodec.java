/*
 * Wraps one MediaCodec made by createDecoderByType and passes every ICodec call straight to it, so
 * MediaCodec's state rules apply unchanged: configure, then start, then the input and output
 * buffer calls, with flush allowed while running, stop to halt and release last, after which the
 * codec cannot be used again.
 */
package com.melsatra.arplayer.Codec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ICodec on Android's hardware MediaCodec.
 */
public class MCodec implements ICodec {

    private final MediaCodec codec;

    /**
     * Private, so instances come only from the factory below.
     */
    private MCodec(MediaCodec codec) {
        this.codec = codec;
    }

    /**
     * MediaCodec throws IOException when it can't create a decoder for the mime type.
     */
    public static MCodec createDecoderByType(String mime) throws IOException {
        return new MCodec(MediaCodec.createDecoderByType(mime));
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        codec.configure(format, surface, crypto, flags);
    }

    @Override
    public void start() {
        codec.start();
    }

    @Override
    public void stop() {
        codec.stop();
    }

    @Override
    public void flush() {
        codec.flush();
    }

    @Override
    public void release() {
        codec.release();
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        // render true sends the frame to the surface given to configure; false only returns the
        // buffer to the codec.
        codec.releaseOutputBuffer(index, render);
    }
}
