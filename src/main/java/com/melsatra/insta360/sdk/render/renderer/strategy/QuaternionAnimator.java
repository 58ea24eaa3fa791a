/*
 * Listens to a ValueAnimator and turns each frame into a distance, an angle and a rotation for an
 * OnUpdateListener. A player that is playing when the animation starts is paused, and it is
 * started again when the animation ends or is cancelled. Every lifecycle callback is also passed
 * on to an optional external listener.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.melsatra.insta360.sdk.render.player.PlayerDelegate;

import org.rajawali3d.math.Quaternion;

public class QuaternionAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private Quaternion startQuaternion;
    private Quaternion endQuaternion;

    private double startDistance;
    private double endDistance;

    private double startAngle;
    private double endAngle;

    private boolean resumePlayerOnEnd;

    private boolean animating;

    private PlayerDelegate player;
    private OnUpdateListener updateListener;
    private Animator.AnimatorListener externalListener;

    public QuaternionAnimator() {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Reset on each start, so that an end or a cancel restarts the player only if this run
        // paused it.
        resumePlayerOnEnd = false;
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                resumePlayerOnEnd = true;
            }
        }
        if (externalListener != null) {
            externalListener.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (player != null && resumePlayerOnEnd) {
            player.start();
        }
        if (externalListener != null) {
            externalListener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (player != null && resumePlayerOnEnd) {
            player.start();
        }
        if (externalListener != null) {
            externalListener.onAnimationCancel(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (externalListener != null) {
            externalListener.onAnimationRepeat(animation);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (!animating) {
            return;
        }
        // The cast needs a float-valued animator, such as one from ValueAnimator.ofFloat; any
        // other value type throws ClassCastException.
        float value = (float) animation.getAnimatedValue();
        if (value == 0) {
            return;
        }

        // 插值距离
        double distance = startDistance + (endDistance - startDistance) * value;

        // 插值角度
        double angle = startAngle + (endAngle - startAngle) * value;

        // 插值球面
        double slerpStep = 0.1f;

        // The rotation ignores the fraction. Each frame moves 10% of the way from the previous
        // result toward endQuaternion and stores that result as the new start. After n frames
        // about 0.9^n of the original arc is left, for example 0.9^10 ≈ 0.35.
        Quaternion slerpQuaternion = new Quaternion().slerp(startQuaternion, endQuaternion, slerpStep);
        slerpQuaternion.normalize();
        startQuaternion = slerpQuaternion;

        if (updateListener != null) {
            updateListener.onUpdate(distance, angle, slerpQuaternion);
        }
    }

    public interface OnUpdateListener {
        public void onUpdate(double distance, double angle, Quaternion quaternion);
    }

}
