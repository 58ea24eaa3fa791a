/*
 * Camera settings for the fisheye view. The two-argument constructor sets the normal fov and
 * distance.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * Wide view from behind the centre of the sphere.
 */
public class FishEyeStrategy extends BaseRenderEffectStrategy {

    public FishEyeStrategy() {
    }

    public FishEyeStrategy(double fov, double distance) {
        mNormalFov = fov;
        mNormalDistance = distance;
    }

    @Override
    protected void initParams() {
        mNormalFov = 110;
        mNormalMinFov = 60;
        mNormalMaxFov = 140;
        mNormalDistance = 400;
        mNormalMinDistance = 0;
        mNormalMaxDistance = 700;
        // VR mode pins fov to 90 and distance to 0, with min and max equal, so neither can change
        // there.
        mVRFov = mVRMinFov = mVRMaxFov = 90;
        mVRDistance = mVRMinDistance = mVRMaxDistance = 0;
        // No default pitch, unlike the little-star view's 90.
        mDegreeX = 0;
    }
}
