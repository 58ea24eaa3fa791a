/*
 * Animates a rotation within an Animator run. applyTransformation slerps between two cloned
 * quaternions into currentValue, which getCurrentQuaternion hands out as a copy.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import org.rajawali3d.math.Quaternion;

/**
 * Turns from endValue at progress 0 to startValue at 1 along the shortest arc, the same order as
 * FramePropertyAnimation.
 */
public class FrameQuaternionAnimation extends FrameAnimation {

    private final Quaternion startValue;
    private final Quaternion endValue;
    private final Quaternion currentValue = new Quaternion();

    public FrameQuaternionAnimation(Quaternion startValue, Quaternion endValue) {
        super(0, 1);
        // The clones keep later changes to the caller's quaternions out of the animation.
        this.startValue = startValue.clone();
        this.endValue = endValue.clone();
        // Before the first update, the current value already equals endValue, the progress-0 end.
        currentValue.setAll(endValue);
    }

    @Override
    public void applyTransformation(double interpolatedTime) {
        currentValue.slerp(endValue, startValue, interpolatedTime);
    }

    public Quaternion getCurrentQuaternion() {
        // A copy, so callers cannot disturb the next slerp.
        return currentValue.clone();
    }

    @Override
    public void initAnimation() {
    }
}
