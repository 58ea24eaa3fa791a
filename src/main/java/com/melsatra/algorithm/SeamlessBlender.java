package com.melsatra.algorithm;

/**
 * Stand-in for the native seamless blender, which computes per-pixel warp and alpha maps for the
 * lens overlap from an image and a blender model file. That library is not available, so every
 * call but release reports it with an UnsupportedOperationException, which reaches the caller of
 * SeamlessWorker.init.
 */
public class SeamlessBlender {

    private static final String UNAVAILABLE = "seamless blending needs the native blender library, which is not available";

    public static class BlenderMap {
        public int width;
        public int height;
        public float[] data = new float[0];
    }

    public void init(int width, int height, String blenderPath) {
        throw new UnsupportedOperationException(UNAVAILABLE);
    }

    public void setImageData(int[] rgb) {
        throw new UnsupportedOperationException(UNAVAILABLE);
    }

    public void getLeftMap(BlenderMap map) {
        throw new UnsupportedOperationException(UNAVAILABLE);
    }

    public void getRightMap(BlenderMap map) {
        throw new UnsupportedOperationException(UNAVAILABLE);
    }

    public void getLeftAlpha(BlenderMap map) {
        throw new UnsupportedOperationException(UNAVAILABLE);
    }

    public void release() {
    }
}
