/*
 * Draws the main scene full-screen in layer 0, and a second RenderModel, the thumbnail holder, in
 * layer 1 using that model's own camera. The holder is built lazily in onRenderBefore once the
 * renderer has a texture and a current source. It is drawn only after it reports hasBuild and
 * while its layer is visible. The thumbnail rectangle comes from an optional callback or defaults
 * to the bottom third of the surface.
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import android.opengl.GLES20;

import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;

public class ThumbnailScreen extends BaseScreen {

    private RenderModel thumbHolder;

    private OnCustomLayersCallback customLayersCallback;

    @Override
    public void onRender(int layerIndex, BasePanoRenderer renderer, RenderLayer layer, Material material) {
        if (layerIndex == 0) {
            super.onRender(layerIndex, renderer, layer, material);
        } else {
            // Nothing is drawn into the thumbnail layer until the holder exists and has been
            // built.
            if (thumbHolder == null || !thumbHolder.hasBuild()) {
                return;
            }
            Matrix4 vpMatrix = thumbHolder.getCamera().getViewMatrix();
            Matrix4 projMatrix = thumbHolder.getCamera().getProjectionMatrix();
            if (layer.isVisible()) {
                thumbHolder.render(thumbHolder.getCamera(), projMatrix, vpMatrix, null, material);
            }
        }
    }

    @Override
    public void onRenderBefore(int layerIndex, BasePanoRenderer renderer, RenderLayer layer, Camera camera) {
        if (layerIndex == 0) {
            super.onRenderBefore(layerIndex, renderer, layer, camera);
        } else {
            // Builds the holder once, using the renderer's id and current source, then passes it
            // the renderer's current texture; later frames skip this step because hasBuild is
            // true.
            if (thumbHolder != null && !thumbHolder.hasBuild() && renderer.getTextureHolder().getTexture() != null && renderer.getSourceManager().getCurrentSource() != null) {
                thumbHolder.buildModel(renderer.getId(), renderer.getSourceManager().getCurrentSource());
                thumbHolder.updateTexture(renderer.getTextureHolder().getTexture());
            }
            if (thumbHolder != null && thumbHolder.hasBuild()) {
                // The viewport and projection are set only for a built holder, so an unbuilt one
                // leaves the previous viewport in place.
                GLES20.glViewport(layer.x + mViewportOffsetX, layer.y + mViewportOffsetY, layer.width, layer.height);
                thumbHolder.getCamera().setProjectionMatrix(layer.width, layer.height);
            }
        }
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);
        List<RenderLayer> list = new ArrayList<>();
        list.add(new RenderLayer(0, 0, width, height));
        RenderLayer renderLayer = null;
        if (customLayersCallback != null) {
            renderLayer = customLayersCallback.createThumbLayer(width, height);
            // The callback gives y measured from the top, and this flips it to glViewport's
            // bottom-left origin. With height 1000, y 50 and layer height 200, the new y is 1000 -
            // 50 - 200 = 750.
            renderLayer.y = newHeight - renderLayer.y - renderLayer.height;
        }
        // Default thumbnail: full width and one third of the height at y 0, which glViewport
        // places at the bottom.
        list.add(renderLayer == null ? new RenderLayer(0, 0, width, height / 3) : renderLayer);
        renderLayers = list;
    }

    @Override
    public void release() {
        super.release();
        // Drops the holder reference, so setThumbHolder must be called again before the thumbnail
        // can draw.
        thumbHolder = null;
    }

    public void setOnCustomLayersCallback(OnCustomLayersCallback customLayersCallback) {
        this.customLayersCallback = customLayersCallback;
    }

    public void setThumbHolder(RenderModel thumbHolder) {
        this.thumbHolder = thumbHolder;
    }

    public interface OnCustomLayersCallback {
        RenderLayer createThumbLayer(int screenWidth, int screenHeight);
    }


}
