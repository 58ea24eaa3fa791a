/*
 * Sets the view limits for the crystal-ball effect. The normal view has a field of view of 30 to
 * 90 and a distance of 1000 to 2400. The VR view is fixed at field of view 90 and distance 0.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * "Crystal ball": the whole sphere seen from outside.
 */
public class MagicBallStrategy extends BaseRenderEffectStrategy {

    public MagicBallStrategy() {
    }

    /**
     * Sets only the normal field of view and distance.
     */
    public MagicBallStrategy(double fov, double distance) {
        mNormalFov = fov;
        mNormalDistance = distance;
    }

    @Override
    protected void initParams() {
        mNormalFov = 60;
        mNormalMinFov = 30;
        mNormalMaxFov = 90;
        mNormalDistance = 1600;
        mNormalMinDistance = 1000;
        mNormalMaxDistance = 2400;
        mVRFov = mVRMinFov = mVRMaxFov = 90;
        mVRDistance = mVRMinDistance = mVRMaxDistance = 0;
        mDegreeX = 0;
    }
}
