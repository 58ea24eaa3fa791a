/*
 * Holds one keyframe of a view: field of view, camera distance, a rotation given either as two
 * axis angles or as a quaternion, and a time that FramePropertySwitchAnimation uses as an interval
 * bound. Only the time can change after construction.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import java.io.Serializable;

import org.rajawali3d.math.Quaternion;

public class AnimationState implements Serializable {

    private double fov;
    private double zDistance;
    private double xAxisAngle;
    private double yAxisAngle;
    private double time;
    /**
     * Left null by the angle constructor; FramePropertySwitchAnimation tests the target state's
     * value for null to choose between angle and quaternion interpolation.
     */
    private Quaternion orientation;

    public AnimationState(double fov, double zDistance, double xAxisAngle, double yAxisAngle, double time) {
        this.fov = fov;
        this.zDistance = zDistance;
        this.xAxisAngle = xAxisAngle;
        this.yAxisAngle = yAxisAngle;
        this.time = time;
    }

    /**
     * The axis angles stay 0 for a state built here.
     */
    public AnimationState(double fov, double zDistance, Quaternion orientation, double time) {
        this.fov = fov;
        this.zDistance = zDistance;
        this.orientation = orientation;
        this.time = time;
    }

    public double getFov() {
        return fov;
    }

    public Quaternion getOrientation() {
        return orientation;
    }

    public double getTime() {
        return time;
    }

    public double getXAxisAngle() {
        return xAxisAngle;
    }

    public double getYAxisAngle() {
        return yAxisAngle;
    }

    public double getZDistance() {
        return zDistance;
    }

    /**
     * The only setter, so a keyframe can be moved on the timeline; FramePropertySwitchAnimation
     * reads the time once in its constructor, so a later change affects only animations built
     * after it.
     */
    public void setTime(double mTime) {
        this.time = mTime;
    }

    @Override
    public String toString() {
        return "AnimationState{" +
                "mFov=" + fov +
                ", mZDistance=" + zDistance +
                ", mXAxisAngle=" + xAxisAngle +
                ", mYAxisAngle=" + yAxisAngle +
                ", mTime=" + time +
                ", mQuaternion=" + orientation +
                '}';
    }
}
