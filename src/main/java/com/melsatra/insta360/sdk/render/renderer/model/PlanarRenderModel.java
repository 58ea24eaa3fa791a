/*
 * Base for the flat render models: it stores the plane width and height, creates the camera and
 * owns the StickerManager that every constructor builds. Its matrix setters pass a new pre or post
 * matrix down to each sticker child of the last layer and flag those stickers' UVs dirty.
 * Subclasses that call super therefore keep the stickers in step with the scene.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;
import com.melsatra.insta360.sdk.render.util.CameraUtils;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;

public abstract class PlanarRenderModel extends RenderModel {

    /**
     * Plane size in scene units; it stays 0 until a constructor sets it, and subclasses size their
     * meshes from it.
     */
    protected float height = 0;
    protected float width = 0;

    public PlanarRenderModel(String textureId, float width, float height, int screenWidth, int screenHeight) {
        // Each constructor passes 1 to the parent, whatever count a subclass holds.
        super(textureId, 1);
        this.width = width;
        this.height = height;
        camera = CameraUtils.createScreenCamera(textureId, screenWidth, screenHeight);
        stickerManager = new StickerManager(this);
    }

    public PlanarRenderModel(String textureId, float width, float height, double viewportX, double viewportY, double viewportWidth, double viewportHeight) {
        super(textureId, 1);
        this.width = width;
        this.height = height;
        camera = CameraUtils.createViewportCamera(textureId, viewportX, viewportY, viewportHeight, viewportWidth);
        stickerManager = new StickerManager(this);
    }

    /**
     * Subclass constructors that take an int textureCount land here by widening, so a count of 2
     * becomes height 2 and width 4. The camera casts truncate: height 1.5 gives width 3 and a 3 by
     * 1 screen camera.
     */
    public PlanarRenderModel(String textureId, float height) {
        super(textureId, 1);
        this.height = height;
        this.width = this.height * 2;
        camera = CameraUtils.createScreenCamera(textureId, (int) width, (int) height);
        stickerManager = new StickerManager(this);
    }

    private StickerManager stickerManager;

    @Override
    public StickerManager getStickerManager() {
        return stickerManager;
    }

    @Override
    public void setPostMatrix(Matrix4 matrix) {
        super.setPostMatrix(matrix);

        // Only direct children of the last layer are checked; non-sticker children and deeper
        // descendants are left to the subclass.
        Object3D parent = layers.get(layers.size() - 1);
        for (int i = 0, count = parent.getNumChildren(); i < count; i++) {
            Object3D child = parent.getChildAt(i);
            if (child instanceof ISticker) {
                ((ISticker) child).setPostMatrix(matrix);
                ((ISticker) child).setUVsDirty(true);
            }
        }
    }

    @Override
    public void setPreMatrix(Matrix4 matrix) {
        super.setPreMatrix(matrix);

        // Mirrors setPostMatrix, forwarding the pre matrix to each sticker instead.
        Object3D parent = layers.get(layers.size() - 1);
        for (int i = 0, count = parent.getNumChildren(); i < count; i++) {
            Object3D child = parent.getChildAt(i);
            if (child instanceof ISticker) {
                ((ISticker) child).setPreMatrix(matrix);
                ((ISticker) child).setUVsDirty(true);
            }
        }
    }
}
