/*
 * Identity easing for the frame animations: an input of 0.3 comes back as 0.3.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.ease;

import android.view.animation.Interpolator;

import java.io.Serializable;

/**
 * No easing: progress passes through unchanged.
 */
public class LinearInterpolation implements Interpolator, Serializable {

    @Override
    public float getInterpolation(float input) {
        return input;
    }
}
