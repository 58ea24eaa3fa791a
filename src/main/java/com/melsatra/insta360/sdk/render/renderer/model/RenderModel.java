/*
 * Base class for render models: an Object3D whose constructor builds a chain of empty nodes
 * (layers), each the child of the one before, with child add, find and remove redirected to the
 * deepest node. Subclasses supply initModel, which creates holders, and initMaterial, which fills
 * imageMaterials and videoMaterials with one entry per holder; buildModel runs each once, in that
 * order. updateTexture then places a texture into the image or video material of every holder and
 * records it as curTexture for the shaders. Tasks queued with a null renderer are run at the start
 * of this model's next render call, and static helpers set GL uniforms on the current program.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;
import com.melsatra.insta360.sdk.render.util.CameraUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.ExternalTexture;
import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public abstract class RenderModel extends Object3D {
    public static final int DEFAULT_RADIUS = 800;

    /**
     * Grid resolution used by subclasses when they build plane or sphere geometry.
     */
    public static final int DEFAULT_SEGMENTS_W = 100;
    public static final int DEFAULT_SEGMENTS_H = 50;

    /**
     * Read by the one-argument constructor; the two-argument constructor overwrites it before its
     * loop, since field initializers run before the constructor body.
     */
    private int layerCount = 3;
    protected Material[] imageMaterials = null;
    protected Material[] videoMaterials = null;
    protected Object3D[] holders = null;
    protected ATexture curTexture = null;
    protected Camera camera;
    protected boolean built = false;
    /**
     * Kept apart from built so initMaterial still runs once when updateModel has already set built
     * without building materials.
     */
    private boolean materialBuilt = false;
    /**
     * Guarded by its own lock: filled from any thread through offerTask and drained on the render
     * thread.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

    protected Matrix4 preMatrix = new Matrix4();
    protected Matrix4 postMatrix = new Matrix4();
    protected List<Object3D> layers;
    private boolean drawElement = true;

    public RenderModel(String tag) {
        layers = new ArrayList<>();
        Object3D preNode = this;

        // Example with 3 layers: this -> L0 -> L1 -> L2, layers = [L0, L1, L2], and getLastNode
        // returns L2, so transforms set on any layer node apply to every child added later.
        for (int i = 0; i < layerCount; ++i) {
            Object3D targetNode = new Object3D();

            if (preNode.equals(this)) {
                // super.addChild is needed on the first pass: the overridden addChild would call
                // getLastNode while layers is still empty and fail.
                super.addChild(targetNode);
            } else {
                preNode.addChild(targetNode);
            }

            layers.add(targetNode);
            preNode = targetNode;
        }

        // Only this constructor creates a camera; the two-argument one leaves it null until
        // switchCamera is called.
        this.camera = CameraUtils.createDefaultCamera(tag);
    }

    public RenderModel(String tag, int layerCount) {
        // A count of 0 leaves layers empty, and every child method that calls getLastNode then
        // throws.
        this.layerCount = layerCount;
        layers = new ArrayList<>();
        Object3D preNode = this;

        for (int i = 0; i < this.layerCount; ++i) {
            Object3D targetNode = new Object3D();

            if (preNode.equals(this)) {
                super.addChild(targetNode);
            } else {
                preNode.addChild(targetNode);
            }
            layers.add(targetNode);
            preNode = targetNode;
        }
    }

    public void deInit() {

    }

    public Camera getCamera() {
        return this.camera;
    }

    public ATexture getCurTexture() {
        return curTexture;
    }

    public Object3D[] getHolders() {
        return holders;
    }

    private void runPendingTasks() {
        synchronized (pendingTasks) {
            // Drains until empty while holding the lock; a task queued from inside a running task
            // re-enters the lock and runs in the same drain, while other threads calling offerTask
            // wait until it ends.
            Runnable r = pendingTasks.poll();
            while (r != null) {
                r.run();
                r = pendingTasks.poll();
            }
        }
    }

    private boolean offerTask(Runnable r) {
        synchronized (pendingTasks) {
            return pendingTasks.offer(r);
        }
    }

    public Object3D getLastNode() {
        return layers.get(layers.size() - 1);
    }

    @Override
    public void addChild(Object3D child) {
        // The name is cleared so the child is not found by a leftover name through getChildByName.
        Object3D node = getLastNode();
        node.addChild(child);
        child.setName("");
    }

    /**
     * Same as addChildByTag.
     */
    public void addChildByName(String tag, Object3D child) {
        Object3D node = getLastNode();
        node.addChild(child);
        child.setName(tag);
    }

    public void addChildByTag(String tag, Object3D child) {
        Object3D node = getLastNode();
        node.addChild(child);
        child.setName(tag);
    }

    @Override
    public Object3D getChildByName(String name) {
        // Looks only among the deepest layer's children, so the layer nodes themselves and
        // anything attached elsewhere are not found.
        Object3D node = getLastNode();
        return node.getChildByName(name);
    }

    public Object3D getChildByTag(String tag) {
        Object3D node = getLastNode();
        return node.getChildByName(tag);
    }

    @Override
    public boolean removeChild(Object3D child) {
        Object3D node = getLastNode();
        return node.removeChild(child);
    }

    public boolean removeChild(String tag) {
        // Uses the overridden lookup, so only children of the deepest layer can be removed by
        // name.
        Object3D child = getChildByName(tag);
        if (child != null) {
            Object3D node = getLastNode();
            return node.removeChild(child);
        }

        return false;
    }

    public void buildModel(String materialTag, ISource renderSource) {
        // initModel comes first because initMaterial sizes the material arrays from holders.
        if (!built) {
            Insta360Log.i("jason", "before init model");
            initModel(renderSource);
        }
        if (!materialBuilt) {
            Insta360Log.i("jason", "before init material");
            initMaterial(materialTag, renderSource);
            Insta360Log.i("jason", "after init material");
            materialBuilt = true;
        }
        built = true;
    }

    public abstract void initModel(ISource renderSource);

    public abstract void initMaterial(String materialTag, ISource renderSource);

    @Override
    public void render(Camera camera, Matrix4 vpMatrix, Matrix4 projMatrix, Matrix4 vMatrix, Material sceneMaterial) {
        // Queued tasks run before drawing, so changes they make show in this frame.
        runPendingTasks();
        if (drawElement) {
            super.render(camera, vpMatrix, projMatrix, vMatrix, sceneMaterial);
        }
    }

    public boolean needDrawElement() {
        return drawElement;
    }

    /**
     * A model that is not drawn still runs its queued tasks each frame.
     */
    public void setDrawElement(boolean drawElement) {
        this.drawElement = drawElement;
    }

    /**
     * The texture's coordinate transform: a video frame's own transform, the one set on a texture
     * made elsewhere, or identity.
     */
    public static Matrix4 getTextureMatrix(ATexture texture) {
        Matrix4 matrix = new Matrix4();
        if (texture instanceof ExternalTexture) {
            matrix.setAll(((ExternalTexture) texture).getTextureMatrix());
        } else if (texture instanceof StreamingTexture && ((StreamingTexture) texture).getSurfaceTexture() != null) {
            float[] m = new float[16];
            ((StreamingTexture) texture).getSurfaceTexture().getTransformMatrix(m);
            matrix.setAll(m);
        }
        return matrix;
    }

    /**
     * Sets a uniform of the program in use. The models' shaders call this from applyParams, where
     * their program is the current one.
     */
    public static void setUniformMatrix4fv(String name, float[] value) {
        // The location is looked up on every call; a name absent from the program gives -1, and GL
        // ignores uniform calls at location -1.
        GLES20.glUniformMatrix4fv(currentUniformLocation(name), 1, false, value, 0);
    }

    public static void setUniform4fv(String name, float[] value) {
        // The vec4 count is value.length / 4: 4 floats send one vec4, while 6 floats also send one
        // and the last 2 are dropped.
        GLES20.glUniform4fv(currentUniformLocation(name), value.length / 4, value, 0);
    }

    private static int currentUniformLocation(String name) {
        int[] program = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, program, 0);
        return GLES20.glGetUniformLocation(program[0], name);
    }

    public void updateModel(ISource renderSource) {
        // Only initModel runs here, yet built becomes true. A later buildModel then skips
        // initModel but still runs initMaterial.
        if (!built) {
            Log.i("cccc", "updateModel initModel");
            initModel(renderSource);
            Log.i("cccc", "updateModel initModele");
            built = true;
        }
    }

    public void updateTexture(ATexture newTexture) {
        try {
            updateTextureCatchException(newTexture);
        } catch (ATexture.TextureException e) {
            e.printStackTrace();
        }
    }

    public void updateTextureCatchException(ATexture newTexture) throws ATexture.TextureException {
        // The texture must not be null, and buildModel must have run so that both material arrays
        // have at least holders.length entries.
        Insta360Log.i("xym", "updateTexture:" + newTexture.getTextureName());
        for (int i = 0; i < holders.length; ++i) {
            // Both materials of each holder are emptied, so the unused one keeps no stale texture
            // and the chosen one holds only the new texture.
            videoMaterials[i].getTextureList().clear();
            imageMaterials[i].getTextureList().clear();
            // Video textures get the material whose fragment shader went through ShaderConverter;
            // all other texture types get the image material.
            Material tmpMaterial = newTexture.getTextureType() == ATexture.TextureType.VIDEO_TEXTURE ? videoMaterials[i] : imageMaterials[i];
            tmpMaterial.addTexture(newTexture);
            holders[i].setMaterial(tmpMaterial);
        }
        // The shaders' applyParams read this on each draw to upload its texture matrix.
        curTexture = newTexture;
    }

    public StickerManager getStickerManager() {
        // Null unless a subclass overrides this, so callers must handle null.
        return null;
    }

    public Stack<Vector3> screenPointTo3D(double screenX, double screenY, int[] viewport) {
        return null;
    }

    public void setOrientationOnGLThread(Insta360PanoRenderer renderer, final Object3D obj, final Quaternion orientation) {
        // With a null renderer the task is queued here and runs on this model's next render;
        // otherwise it goes to the renderer's queue.
        internalOfferTask(renderer, new Runnable() {
            @Override
            public void run() {
                obj.setOrientation(orientation);
            }
        });
    }

    public void setOrientationOnGLThread(Insta360PanoRenderer renderer, Quaternion q) {
        setOrientationOnGLThread(renderer, this, q);
    }

    public void setPreMatrix(Matrix4 preMatrix) {
        // The caller's matrix is kept by reference, not copied, so later changes to it are seen by
        // whatever reads preMatrix.
        this.preMatrix = preMatrix;
    }

    public void setPostMatrix(Matrix4 postMatrix) {
        this.postMatrix = postMatrix;
    }

    @Deprecated
    public void setPreMatrixOnGLThread(Insta360PanoRenderer renderer, Matrix4 preMatrix) {
        // The renderer is ignored and the matrix is set at once on the calling thread.
        this.setPreMatrix(preMatrix);
    }

    @Deprecated
    public void setPostMatrixOnGLThread(Insta360PanoRenderer renderer, Matrix4 postMatrix) {
        this.setPostMatrix(postMatrix);
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    public Matrix4 getPostMatrix() {
        return postMatrix;
    }

    public void switchCamera(Camera camera) {
        this.camera = camera;
    }

    public boolean is3DModel() {
        return false;
    }

    public boolean hasBuild() {
        return built;
    }

    public void internalOfferTask(Insta360PanoRenderer renderer, Runnable runnable) {
        if (renderer == null) {
            offerTask(runnable);
        } else {
            renderer.internalOfferTask(runnable);
        }
    }

    public Object3D getLayerAt(int i) {
        return layers.get(i);
    }
}
