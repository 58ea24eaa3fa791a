/*
 * Picks a decoder for a MediaFormat's mime type. AVC video first tries MCodec, and every other
 * type, or an AVC attempt that threw IOException, falls back to FFCodec.
 */
package com.melsatra.arplayer.Codec;

import android.media.MediaFormat;

import java.io.IOException;

public class CodecFactory {

    public static ICodec create(MediaFormat format) {
        ICodec codec = null;
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            try {
                codec = MCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (codec == null) {
            codec = FFCodec.createDecoderByType(mime);
        }
        return codec;
    }
}
