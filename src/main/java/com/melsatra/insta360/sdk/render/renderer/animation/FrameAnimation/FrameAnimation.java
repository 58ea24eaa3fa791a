/*
 * Base for animations that run over a sub-range [intervalStart, intervalEnd] of the Animator's 0
 * to 1 progress. update maps global progress into local progress for that range, ignores values
 * outside it, calls initAnimation on the first in-range value, and passes the interpolator's
 * output to the subclass's applyTransformation.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import android.view.animation.Interpolator;

import com.melsatra.insta360.sdk.render.renderer.animation.ease.LinearInterpolation;

import java.io.Serializable;

/**
 * 属性动画基类
 * 
 */

public abstract class FrameAnimation implements IFrameAnimation, Serializable {

    protected boolean started;
    protected double intervalStart;
    protected double intervalEnd;
    protected Interpolator interpolator = new LinearInterpolation();

    public FrameAnimation(double start, double end) {
        this.intervalStart = start;
        this.intervalEnd = end;
    }

    @Override
    public double[] getAnimationInterval() {
        return new double[]{intervalStart, intervalEnd};
    }

    @Override
    public Interpolator getInterpolator() {
        return interpolator;
    }

    public abstract void initAnimation();

    public boolean isVaildData(double d) {
        return d >= 0.0 && d <= 1.0;
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public double transformInterpolator(double d) {
        double[] dps = getAnimationInterval();
        // Example: interval [0.2, 0.6] and d = 0.5 gives 0.75; a d outside the interval yields -1,
        // which isVaildData rejects. If start equals end, the one matching d gives 0/0, NaN, which
        // is rejected too.
        return d >= dps[0] && d <= dps[1] ? (d - dps[0]) / (dps[1] - dps[0]) : -1;
    }

    @Override
    public void update(double animatedValue) {
        animatedValue = (float) transformInterpolator(animatedValue);
        if (isVaildData(animatedValue)) {
            // started is never reset, so initAnimation runs once per instance, and subclasses that
            // read the scene there capture it at the first in-range step.
            if (!started) {
                started = true;
                initAnimation();
            }
            applyTransformation(
                    interpolator.getInterpolation((float) animatedValue));
        }
    }
}
