package com.melsatra.android.gpuimage.util;

import com.melsatra.android.gpuimage.Rotation;

public class TextureRotationUtil {

    /**
     * In the corner order of the full-screen quad: bottom left, bottom right, top left, top right.
     */
    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = TEXTURE_NO_ROTATION.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
