/*
 * Base for screen layouts that divide the output surface into RenderLayer rectangles. Subclasses
 * rebuild renderLayers in onSizeChanged. For each layer, onRenderBefore sets the GL viewport and
 * camera projection, and onRender draws the renderer's scene. The viewport offsets shift every
 * layer by the same amount, and a ScreenChangedListener can be told when the layout type changes.
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import android.opengl.GLES20;

import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;

public abstract class BaseScreen {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_VR = 1;

    protected int width, height;
    public int mViewportOffsetX = 0;
    public int mViewportOffsetY = 0;

    protected ScreenChangedListener screenChangedListener = null;
    /**
     * Empty until a subclass fills it in onSizeChanged; the base class never adds layers itself.
     */
    List<RenderLayer> renderLayers = new ArrayList<>();


    public List<RenderLayer> getRenderLayers() {
        return renderLayers;
    }

    public int getScreenType() {
        return TYPE_NORMAL;
    }



    public int getViewportOffsetX() {
        return mViewportOffsetX;
    }

    public int getViewportOffsetY() {
        return mViewportOffsetY;
    }

    /**
     * Draws all children of the renderer's scene with the given material; the layer index and the
     * layer are unused here and are left for subclasses.
     */
    public void onRender(int layerIndex, BasePanoRenderer renderer, RenderLayer layer, Material material) {
        renderer.getRenderModelScene().renderChildren(material);
    }

    public void onRenderAfter(int layerIndex) {

    }

    public void onRenderBefore(int layerIndex, BasePanoRenderer renderer, RenderLayer layer, Camera camera) {
        // glViewport takes the lower-left corner, so a layer's y counts from the bottom of the
        // surface; the offsets are added to every layer alike.
        GLES20.glViewport(layer.x + mViewportOffsetX, layer.y + mViewportOffsetY, layer.width, layer.height);
        // The projection is sized to the layer rather than the whole screen, so a 960 by 1080 half
        // gets its own 8:9 aspect.
        camera.setProjectionMatrix(layer.width, layer.height);
    }

    /**
     * Only stores the size; the base class leaves its layers unchanged.
     */
    public void onSizeChanged(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
    }

    public void release() {
        renderLayers.clear();
    }

    public void setOnScreenChangedListener(ScreenChangedListener screenChangedListener) {
        this.screenChangedListener = screenChangedListener;
    }

    public void setViewportOffsetX(int viewportOffsetX) {
        this.mViewportOffsetX = viewportOffsetX;
    }

    public void setViewportOffsetY(int viewportOffsetY) {
        this.mViewportOffsetY = viewportOffsetY;
    }

    public interface ScreenChangedListener {
        void onChanged(int screenType);
    }

    /**
     * A viewport rectangle in surface pixels. Its fields are package-private so that screens in
     * this package can adjust them directly, as ThumbnailScreen does when it flips y.
     */
    public static class RenderLayer {
        int x, y, width, height;
        boolean visible = true;

        public RenderLayer(int x, int y, int width, int height) {
            this(x, y, width, height, true);
        }

        public RenderLayer(int x, int y, int width, int height, boolean visible) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.visible = visible;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

}
