/*
 * Sets the view limits for looking from the sphere's centre. Distance is fixed at zero in both
 * modes, and the normal field of view ranges from 30 to 110.
 */
package com.melsatra.insta360.sdk.render.renderer.strategy;

/**
 * Plain view from the centre of the sphere.
 */
public class PerspectiveStrategy extends BaseRenderEffectStrategy {

    @Override
    protected void initParams() {
        mNormalFov = 75;
        mNormalMinFov = 30;
        mNormalMaxFov = 110;
        mNormalDistance = mNormalMinDistance = mNormalMaxDistance = 0;
        mVRFov = mVRMinFov = mVRMaxFov = 90;
        mVRDistance = mVRMinDistance = mVRMaxDistance = 0;
        mDegreeX = 0;
    }
}
