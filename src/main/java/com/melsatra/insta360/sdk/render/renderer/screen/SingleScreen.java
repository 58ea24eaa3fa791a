/*
 * Uses one layer covering the whole surface, rebuilt as a fresh list on each resize and reported
 * as TYPE_NORMAL.
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import java.util.ArrayList;
import java.util.List;

public class SingleScreen extends BaseScreen {
    @Override
    public int getScreenType() {
        return super.getScreenType();
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);
        List<RenderLayer> list = new ArrayList<>();
        list.add(new RenderLayer(0, 0, width, height));
        renderLayers = list;
    }
}
