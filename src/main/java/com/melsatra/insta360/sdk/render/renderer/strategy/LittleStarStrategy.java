package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * "Little planet": the sphere seen from near its far side with a wide angle, looking down.
 */
public class LittleStarStrategy extends BaseRenderEffectStrategy {

    public LittleStarStrategy() {
    }

    /**
     * A negative value keeps the default of that setting.
     */
    public LittleStarStrategy(double fov, double distance, double vrFov, double vrDistance) {
        if (fov >= 0) mNormalFov = fov;
        if (distance >= 0) mNormalDistance = distance;
        if (vrFov >= 0) mVRFov = vrFov;
        if (vrDistance >= 0) mVRDistance = vrDistance;
    }

    public LittleStarStrategy(double fov, double distance, double vrFov, double vrDistance, double degreeX) {
        this(fov, distance, vrFov, vrDistance);
        mDegreeX = degreeX;
    }

    @Override
    protected void initParams() {
        mNormalFov = 120;
        mNormalMinFov = 60;
        mNormalMaxFov = 150;
        mNormalDistance = 780;
        mNormalMinDistance = 0;
        mNormalMaxDistance = 800;
        mVRFov = mVRMinFov = mVRMaxFov = 90;
        mVRDistance = mVRMinDistance = mVRMaxDistance = 0;
        mDegreeX = 90;
    }
}
