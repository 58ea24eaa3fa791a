package com.melsatra.insta360.sdk.render.renderer.menu;

/**
 * Selection of a menu plane.
 */
public interface OnSelectedLinstener {

    void onSelected(MenuPlane plane);

    void onUnselected(MenuPlane plane);

    void onReselected(MenuPlane plane);
}
