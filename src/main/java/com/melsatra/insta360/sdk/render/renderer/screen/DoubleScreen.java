/*
 * Lays out either one full-surface layer or two half-surface layers for stereo viewing, and picks
 * which of two sphere children of a 3D render model is visible in each layer. onSizeChanged builds
 * the layers from the single and sideBySide flags. setSingle and switchSideBySide change a flag,
 * rebuild the layers with the stored size and notify the listener. onRender then shows sphere.0
 * for layer 0 and sphere.1 for any other layer before drawing.
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;

public class DoubleScreen extends BaseScreen {

    /**
     * When true, the two halves swap order, so layer 0 lands on the right in landscape and at the
     * bottom in portrait.
     */
    private boolean sideBySide;
    private boolean single;//是否显示为单屏

    public DoubleScreen(boolean single) {
        this.single = single;
    }

    private void showFirstSphere(RenderModel model) {
        model.getChildByName("sphere.0").setVisible(true);
        model.getChildByName("sphere.1").setVisible(false);
    }

    private void showSecondSphere(RenderModel model) {
        model.getChildByName("sphere.0").setVisible(false);
        model.getChildByName("sphere.1").setVisible(true);
    }

    @Override
    public int getScreenType() {
        // Reports TYPE_VR only in two-layer mode.
        return single ? super.getScreenType() : TYPE_VR;
    }

    public boolean isSingle() {
        return single;
    }

    @Override
    public void onRender(int layerIndex, BasePanoRenderer renderer, RenderLayer layer, Material material) {
        RenderModel renderModel = renderer.getRenderModel();
        // In single mode the first sphere is shown even for 3D models, so only one eye's view is
        // drawn; models that are not 3D are drawn without changing child visibility.
        if (isSingle()) {
            if (renderModel != null && renderModel.is3DModel()) {
                showFirstSphere(renderModel);
            }
        } else {
            if (renderModel != null && renderModel.is3DModel()) {
                if (layerIndex == 0) {
                    showFirstSphere(renderModel);
                } else {
                    showSecondSphere(renderModel);
                }
            }
        }
        super.onRender(layerIndex, renderer, layer, material);
    }

    @Override
    public void onRenderAfter(int layerIndex) {
        super.onRenderAfter(layerIndex);
    }

    @Override
    public void onRenderBefore(int layerIndex, BasePanoRenderer renderer, RenderLayer layer, Camera camera) {
        super.onRenderBefore(layerIndex, renderer, layer, camera);
    }

    @Override
    public synchronized void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);
        List<RenderLayer> layerList = new ArrayList<>();
        if (isSingle()) {
            layerList.add(new RenderLayer(0, 0, width, height));
        } else {
            if (width > height) {//横屏
                // For 1920 by 1080, firstWidth is 960, which gives layers at x 0 and x 960, each
                // 960 by 1080; an odd width loses its last column to integer division.
                int firstWidth = width / 2;
                if (!sideBySide) {
                    layerList.add(new RenderLayer(0, 0, firstWidth, height));
                    layerList.add(new RenderLayer(firstWidth, 0, firstWidth, height));
                } else {
                    layerList.add(new RenderLayer(firstWidth, 0, firstWidth, height));
                    layerList.add(new RenderLayer(0, 0, firstWidth, height));
                }
            } else {//竖屏
                int firstHeight = height / 2;
                if (!sideBySide) {
                    // In GL coordinates y = firstHeight is the upper half, so by default layer 0
                    // is on top and layer 1 below it.
                    layerList.add(new RenderLayer(0, firstHeight, width, firstHeight));
                    layerList.add(new RenderLayer(0, 0, width, firstHeight));
                } else {
                    layerList.add(new RenderLayer(0, 0, width, firstHeight));
                    layerList.add(new RenderLayer(0, firstHeight, width, firstHeight));
                }
            }
        }
        renderLayers = layerList;
    }

    public void setSingle(boolean single) {
        this.single = single;
        // Rebuilds with the last stored size; before the first real resize that size is 0 by 0,
        // which gives zero-size layers.
        onSizeChanged(width, height);
        if (screenChangedListener != null) {
            screenChangedListener.onChanged(getScreenType());
        }
    }

    public void switchSideBySide() {
        sideBySide = !sideBySide;
        onSizeChanged(width, height);
        if (screenChangedListener != null) {
            screenChangedListener.onChanged(getScreenType());
        }
    }
}
