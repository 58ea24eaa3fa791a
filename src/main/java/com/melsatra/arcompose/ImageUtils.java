/*
 * Thin static wrappers that forward each call to a native method: checking whether an image file
 * is a panorama, compressing an RGBA buffer to a JPEG file, and writing panorama info into a JPEG.
 */
package com.melsatra.arcompose;

import java.nio.ByteBuffer;

public class ImageUtils {

    static {
        // The static block runs once, when the class is first used, so this loader call happens
        // before any of the native methods below can be invoked.
        NativeLibsLoader.load();
    }

    public static boolean isPanoramaImage(String path) {
        return nativeIsPanoramaImage(path);
    }

    private static native boolean nativeIsPanoramaImage(String path);

    public static int compressToJpeg(ByteBuffer rgbaData, int width, int height, int quality,
                                     String outJpegPath) {
        return nativeCompressToJpeg(rgbaData, width, height, quality, outJpegPath);
    }

    private static native int nativeCompressToJpeg(ByteBuffer rgbaData,
                                                 int width, int height, int quality,
                                                 String outJpegPath);

    public static int writePanoInfo(String jpegPath) {
        return nativeWritePanoInfo(jpegPath);
    }

    private static native int nativeWritePanoInfo(String jpegPath);
}
