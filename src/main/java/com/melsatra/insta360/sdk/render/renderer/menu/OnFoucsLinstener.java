package com.melsatra.insta360.sdk.render.renderer.menu;

/**
 * Gaze focus on a menu plane.
 */
public interface OnFoucsLinstener {

    void onFoucs(MenuPlane plane);

    void onLostFoucs(MenuPlane plane);
}
