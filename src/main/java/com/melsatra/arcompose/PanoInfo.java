/*
 * Writes panorama metadata into an image file through native code. It throws RuntimeException when
 * ARCompose reports the native libraries unavailable, and IOException carrying the code for any
 * nonzero native result.
 */
package com.melsatra.arcompose;

import java.io.IOException;

public class PanoInfo {
    private static native int nativeWriteImagePanoramaInfo(String imagePath);

    public static void writeImagePanoramaInfo(String imagePath) throws IOException {
        if (!ARCompose.isAvailable()) {
            throw new RuntimeException("arcompose native libs load not success, writeImagePanoramaInfo not support");
        }
        int res;
        if ((res = nativeWriteImagePanoramaInfo(imagePath)) != 0) {
            throw new IOException("write panorama info result: " + res);
        }
    }

    static {
        NativeLibsLoader.load();
    }
}
