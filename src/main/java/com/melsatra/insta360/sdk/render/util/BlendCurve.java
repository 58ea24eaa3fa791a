package com.melsatra.insta360.sdk.render.util;

/**
 * Shapes a linear blend weight (0..1) across the lens overlap into a smooth step, so the seam has
 * no visible edge.
 */
public class BlendCurve {

    public static float apply(float t) {
        return t * t * (3 - 2 * t);
    }
}
