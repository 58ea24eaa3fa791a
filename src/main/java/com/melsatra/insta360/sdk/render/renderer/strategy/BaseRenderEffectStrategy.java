/*
 * Holds a camera field of view and distance for a normal mode and a VR mode, each with its own
 * minimum and maximum, plus an X tilt and an optional Y angle, and builds a default orientation
 * from them. Subclasses fill the values in initParams, which runs from the constructor. The
 * setters then accept only values inside the stored ranges, and every mode-taking method picks the
 * normal set for mode 0 and the VR set for any other int.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import java.io.Serializable;

import org.rajawali3d.math.Quaternion;

public abstract class BaseRenderEffectStrategy implements IRenderEffectStrategy, Serializable {

    private static final long serialVersionUID = 7479048298019459433L;

    // 非VR模式
    protected double mNormalFov;
    protected double mNormalMinFov;
    protected double mNormalMaxFov;

    // VR模式
    protected double mVRFov;
    protected double mVRMinFov;
    protected double mVRMaxFov;


    // 非VR模式
    protected double mNormalDistance;
    protected double mNormalMinDistance;
    protected double mNormalMaxDistance;

    // VR模式
    protected double mVRDistance;
    protected double mVRMinDistance;
    protected double mVRMaxDistance;

    /**
     * Tilt in degrees, kept by setDegreeX inside mMinDegreeX..mMaxDegreeX (-90..90 unless
     * initParams changes them), and turned into radians in changeDefaultOrientation.
     */
    protected double mDegreeX;
    protected double mMinDegreeX = -90;
    protected double mMaxDegreeX = 90;

    // Double.MAX_VALUE 表示沿用默认朝向的Y角度
    protected double mDegreeY = Double.MAX_VALUE;

    public BaseRenderEffectStrategy() {
        // The base field initializers, such as mMinDegreeX = -90, have already run here, so
        // initParams may override them. A subclass's own field initializers run only after this
        // constructor returns and would overwrite what initParams stored in those fields.
        initParams();
    }

    protected abstract void initParams();

    @Override
    public Quaternion changeDefaultOrientation(Quaternion defaultOrientation) {
        // Element 0 of the Euler array is the Y angle that may be kept, and element 1 is passed on
        // unchanged; the X angle is always replaced by getDegreeX.
        double[] increOrientation = QuaternionUtils.quaternion2euler(defaultOrientation);
        double degreeY = 0;
        // Example: mDegreeY = 30 gives Math.toRadians(30) ≈ 0.524. The sentinel instead keeps the
        // default orientation's own Y angle, which is used as radians as it is.
        if (mDegreeY != Double.MAX_VALUE) {
            degreeY = Math.toRadians(mDegreeY);
        } else {
            degreeY = increOrientation[0];
        }
        return QuaternionUtils.angleQuaternion(Math.toRadians(getDegreeX()), degreeY, increOrientation[1]);
    }

    // mode 为 0 时是非VR模式, 否则为VR模式
    @Override
    public double getCameraDistance(int mode) {
        return mode == 0 ? mNormalDistance : mVRDistance;
    }

    @Override
    public double getDegreeX() {
        return mDegreeX;
    }

    @Override
    public double getFov(int mode) {
        return mode == 0 ? mNormalFov : mVRFov;
    }

    @Override
    public double getMaxCameraDistance(int mode) {
        return mode == 0 ? mNormalMaxDistance : mVRMaxDistance;
    }

    @Override
    public double getMaxDegreeX() {
        return mMaxDegreeX;
    }

    @Override
    public double getMaxFov(int mode) {
        return mode == 0 ? mNormalMaxFov : mVRMaxFov;
    }

    @Override
    public double getMinCameraDistance(int mode) {
        return mode == 0 ? mNormalMinDistance : mVRMinDistance;
    }

    @Override
    public double getMinDegreeX() {
        return mMinDegreeX;
    }

    @Override
    public double getMinFov(int mode) {
        return mode == 0 ? mNormalMinFov : mVRMinFov;
    }

    @Override
    public void setCameraDistance(int mode, double distance) {
        if (mode == 0) {
            // Both bounds are inclusive, and a value outside them is dropped without any error:
            // with a normal range of 1..5, setCameraDistance(0, 8) leaves mNormalDistance
            // unchanged.
            if (mNormalMinDistance <= distance && mNormalMaxDistance >= distance) {
                mNormalDistance = distance;
            }
        } else {
            if (mVRMinDistance <= distance && mVRMaxDistance >= distance) {
                mVRDistance = distance;
            }
        }
    }

    @Override
    public void setDegreeX(double degreeX) {
        // Same inclusive check, so setDegreeX(120) with the default -90..90 range changes nothing.
        if (mMinDegreeX <= degreeX && mMaxDegreeX >= degreeX) {
            mDegreeX = degreeX;
        }
    }

    @Override
    public void setFov(int mode, double fov) {
        if (mode == 0) {
            if (mNormalMinFov <= fov && mNormalMaxFov >= fov) {
                mNormalFov = fov;
            }
        } else {
            if (mVRMinFov <= fov && mVRMaxFov >= fov) {
                mVRFov = fov;
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "mNormalFov=" + mNormalFov +
                ", mNormalMinFov=" + mNormalMinFov +
                ", mNormalMaxFov=" + mNormalMaxFov +
                ", mVRFov=" + mVRFov +
                ", mVRMinFov=" + mVRMinFov +
                ", mVRMaxFov=" + mVRMaxFov +
                ", mNormalDistance=" + mNormalDistance +
                ", mNormalMinDistance=" + mNormalMinDistance +
                ", mNormalMaxDistance=" + mNormalMaxDistance +
                ", mVRDistance=" + mVRDistance +
                ", mVRMinDistance=" + mVRMinDistance +
                ", mVRMaxDistance=" + mVRMaxDistance +
                ", mDegreeX=" + mDegreeX +
                ", mMinDegreeX=" + mMinDegreeX +
                ", mMaxDegreeX=" + mMaxDegreeX +
                '}';
    }

}
