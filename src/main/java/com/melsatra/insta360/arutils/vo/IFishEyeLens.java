package com.melsatra.insta360.arutils.vo;

/**
 * One fisheye lens of a source image: its image circle (centre and radius, in pixels of the
 * original frame), its attitude in degrees, and its projection.
 */
public interface IFishEyeLens {

    float getCenterX();

    float getCenterY();

    float getCenterR();

    float getYawAngle();

    float getPitchAngle();

    float getRollAngle();

    /**
     * Angle of view of the whole lens, in degrees.
     */
    float getFieldOfView();

    /**
     * Overlap with the opposite lens, in degrees.
     */
    float getBlendWidth();

    int getOriginWidth();

    int getOriginHeight();

    /**
     * Radial distance on the image for a ray at the given angle from the lens axis, in degrees;
     * callers divide by map(getFieldOfView() / 2) to scale it to the image circle.
     */
    double map(double angle);

    /**
     * Coefficients c0..c4 of map(a) = c0*a + c1*a^2 + c2*a^3 + c3*a^4 + c4*a^5, for the shaders.
     */
    double[] getMapParams();
}
