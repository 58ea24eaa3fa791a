/*
 * Only value passed to TextureRotationUtil.getRotation, which applies only the flips.
 */
package com.melsatra.android.gpuimage;

public enum Rotation {
    NORMAL
}
