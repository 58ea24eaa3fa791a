package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import org.rajawali3d.Object3D;
import org.rajawali3d.bounds.BoundingBox;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The Object3D members of the modified Rajawali build that the sticker models use: mesh rebuilds
 * flagged from any thread and run before the next draw, and where the sticker lies on the screen.
 */
abstract class StickerObject3D extends Object3D {

    /** Draws the mesh as lines instead of the texture. */
    protected static final boolean DEBUG = false;

    private volatile boolean mVerticesDirty;
    private volatile boolean mUVsDirty;

    public void setVerticesDirty(boolean dirty) {
        mVerticesDirty = dirty;
    }

    public void setUVsDirty(boolean dirty) {
        mUVsDirty = dirty;
    }

    protected void updateVertices() {
    }

    protected void updateUVs() {
    }

    @Override
    public void render(Camera camera, Matrix4 vpMatrix, Matrix4 projMatrix, Matrix4 vMatrix, Matrix4 parentMatrix,
                       Material sceneMaterial) {
        if (mVerticesDirty) {
            mVerticesDirty = false;
            updateVertices();
        }
        if (mUVsDirty) {
            mUVsDirty = false;
            updateUVs();
        }
        super.render(camera, vpMatrix, projMatrix, vMatrix, parentMatrix, sceneMaterial);
    }

    /**
     * Takes every texture off the material.
     */
    protected static void clearTexture(Material material) {
        for (ATexture texture : new ArrayList<ATexture>(material.getTextureList())) {
            material.removeTexture(texture);
        }
    }

    /**
     * The parent's model matrix of the last draw.
     */
    public Matrix4 getParentMatrix() {
        return mParentMatrix;
    }

    /**
     * The corners of the mesh's bounding box, in screen pixels (y down) as of the last draw.
     * rotation turns the sticker within its own rectangle, which moves none of the box's corners.
     */
    public Stack<Vector3> object3DToScreenRect(int[] screenSize, float rotation) {
        BoundingBox box = getGeometry().getBoundingBox();
        Vector3[] corners = new Vector3[8];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Vector3();
        }
        box.copyPoints(corners);
        Stack<Vector3> rect = new Stack<Vector3>();
        for (Vector3 corner : corners) {
            corner.project(getModelViewProjectionMatrix());
            rect.push(new Vector3((corner.x + 1) / 2 * screenSize[0], (1 - corner.y) / 2 * screenSize[1], 0));
        }
        return rect;
    }

    /**
     * The centre of the given screen points, {x, y}.
     */
    public double[] getScreenRectCenterPoint(Stack<Vector3> rect) {
        double x = 0, y = 0;
        for (Vector3 point : rect) {
            x += point.x;
            y += point.y;
        }
        return new double[]{x / rect.size(), y / rect.size()};
    }

    /**
     * The angle in degrees, seen from the origin, between position and the centre of the mesh.
     */
    public double getCenterPointAngle(Vector3 position) {
        BoundingBox box = getGeometry().getBoundingBox();
        Vector3 center = Vector3.addAndCreate(box.getMin(), box.getMax()).multiply(0.5);
        center.multiply(getModelMatrix());
        return position.angle(center);
    }
}
