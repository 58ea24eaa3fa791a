package com.melsatra.insta360.sdk.render.controller;

import org.rajawali3d.ATransformable3D;

/**
 * Moves a set of holders (the model's layers or the camera) from input: touch (message 1) or gyro
 * (message 2), as ControllerManager dispatches them.
 */
public interface IPanoController {

    void setHolders(ATransformable3D... holders);

    ATransformable3D getHolder(int index);

    ATransformable3D[] getHolders();

    void setEnabled(boolean value);

    boolean isEnabled();

    int getFlags();

    void setFlags(int value);

    void onUpdate(int message, Object... params);

    void reset();

    void destroy();
}
