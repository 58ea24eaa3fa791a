/*
 * Source of per-frame metadata: a nanosecond timestamp and a gyro matrix that may be null.
 */
package com.melsatra.arcompose;

public interface SurfaceClient {
    class ImageInfo {
        public long timestampNs;
        public float[] gyroMatrix;
    }
    ImageInfo getImageInfo();
}
