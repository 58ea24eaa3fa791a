package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.view.MotionEvent;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.math.vector.Vector3;

/**
 * Something on the model that takes touches. GestureController asks the areas in z order.
 */
public interface ITouchArea {

    boolean contains(int[] screenSize, float x, float y, Vector3 position);

    /**
     * Returns a code: 1 and 2 end the touch on this area.
     */
    int onAreaTouched(MotionEvent event, RenderModel renderModel, int[] screenSize);

    boolean onAreaMultiTouched(MotionEvent event);

    void setUnselected();

    /**
     * Areas without an order of their own sort as 0.
     */
    default int getZIndex() {
        return 0;
    }
}
