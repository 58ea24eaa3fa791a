package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import android.view.animation.Interpolator;

/**
 * One animated property inside an Animator run. The run's progress (0..1) is mapped into the
 * animation's own interval, eased, and applied.
 */
public interface IFrameAnimation {

    double[] getAnimationInterval();

    Interpolator getInterpolator();

    void setInterpolator(Interpolator interpolator);

    double transformInterpolator(double progress);

    void update(double progress);

    void applyTransformation(double interpolatedTime);
}
