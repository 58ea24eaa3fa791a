package com.melsatra.insta360.sdk.render.renderer.strategy;

import org.rajawali3d.math.Quaternion;

/**
 * How the camera looks at the model: field of view and camera distance with their bounds, per
 * screen mode (0 normal, other VR), and the default pitch in degrees.
 */
public interface IRenderEffectStrategy {

    Quaternion changeDefaultOrientation(Quaternion defaultOrientation);

    double getFov(int mode);

    double getMinFov(int mode);

    double getMaxFov(int mode);

    void setFov(int mode, double fov);

    double getCameraDistance(int mode);

    double getMinCameraDistance(int mode);

    double getMaxCameraDistance(int mode);

    void setCameraDistance(int mode, double distance);

    double getDegreeX();

    double getMinDegreeX();

    double getMaxDegreeX();

    void setDegreeX(double degreeX);
}
