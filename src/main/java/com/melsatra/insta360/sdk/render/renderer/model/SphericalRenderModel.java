/*
 * Base for spherical render models: it owns a StickerManager created for this model and forwards
 * pre- and post-matrix changes to stickers. Stickers are found as ISticker children of the last
 * layer. Each one receives the new matrix and is flagged vertex-dirty so its geometry is rebuilt
 * with it.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public abstract class SphericalRenderModel extends RenderModel {

    private StickerManager stickerManager;

    public SphericalRenderModel(String tag) {
        super(tag);
        stickerManager = new StickerManager(this);
    }

    public SphericalRenderModel(String tag, int layerCount) {
        super(tag, layerCount);
        stickerManager = new StickerManager(this);
    }

    @Override
    public StickerManager getStickerManager() {
        return stickerManager;
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);

        // The base class is updated first, then only the last layer is scanned, so that layer must
        // exist. Children that are not ISticker are skipped.
        Object3D layer = layers.get(layers.size() - 1);
        int count = layer.getNumChildren();
        for (int i = 0; i < count; i++) {
            Object3D child = layer.getChildAt(i);
            if (child instanceof ISticker) {
                ((ISticker) child).setPostMatrix(postMatrix);
                ((ISticker) child).setVerticesDirty(true);
            }
        }
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);

        Object3D layer = layers.get(layers.size() - 1);
        int count = layer.getNumChildren();
        for (int i = 0; i < count; i++) {
            Object3D child = layer.getChildAt(i);
            if (child instanceof ISticker) {
                ((ISticker) child).setPreMatrix(preMatrix);
                ((ISticker) child).setVerticesDirty(true);
            }
        }
    }

    /**
     * Returns null unless a subclass overrides it, so callers must handle a null position.
     */
    public synchronized Vector3 uvTo3DPosition(float u, float v) {
        return null;
    }

}
