/*
 * Draws a sticker as a flat grid mesh lying in one axis plane, coloured by a fragment shader that
 * reads the sticker's size, circle size and radius, angle, rotation, alpha, centre and matrices as
 * uniforms. initMaterial builds the material once and attaches the current texture, and initModel
 * builds the mesh once. Texture swaps from updateTexture are queued and only applied at the start
 * of the next render call, before the superclass draws. The geometry parameters are plain fields
 * that the shader reads again each time its parameters are applied.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.LinkedList;

import static com.melsatra.insta360.sdk.render.renderer.model.RenderModel.setUniformMatrix4fv;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.math.vector.Vector3.Axis;

public class PlanarStickerModel extends StickerObject3D implements ISticker {

    private final static String TAG = SphericalStickerModel.class.getSimpleName();

    /**
     * Grid resolution of 100 columns by 50 rows of quads, giving 101 × 51 = 5151 vertices and 100
     * × 50 × 6 = 30000 indices.
     */
    private int widthSegments = 100;
    private int heightSegments = 50;
    private boolean hasUVs = true;
    private boolean hasColors = false;
    /**
     * Plane normal; with Z the grid lies in the XY plane. buildMesh's vertex layout, normals and
     * triangle winding all branch on it.
     */
    private Vector3.Axis axis = Vector3.Axis.Z;

    /*  渲染参数  */
    protected String materialName;
    private int width;
    private int height;
    private int circleWidth;
    private int circleHeight;
    private float circleRadius;
    private float angleRadians; //旋转
    private float rotation; //自身旋转
    private Matrix4 preMatrix = new Matrix4();
    private Matrix4 postMatrix = new Matrix4();

    /**
     * Guards that make initMaterial and initModel act only on their first call.
     */
    private boolean materialInitialized = false;
    private boolean modelInitialized = false;

    protected float shaderAlpha = 1F;
    /**
     * Default centre of -X; setRotationCenter replaces it with a reordered copy.
     */
    protected Vector3 rotationCenter = Vector3.NEG_X;
    protected Matrix4 offsetMatrix = new Matrix4();

    protected boolean logoMode = false;

    /**
     * Texture swaps queued by updateTexture and drained by render; every access locks the list
     * itself.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    private ATexture texture;

    protected boolean horizontalMirrorImage = false;

    /**
     * The angle arrives in degrees and is stored in radians.
     */
    public PlanarStickerModel(String materialName, int width, int height, int circleWidth, int circleHeight,
                              float circleRadius, double angle, float rotation, float alpha, ATexture texture, boolean logoMode) {
        this.logoMode = logoMode;
        this.materialName = materialName;
        this.shaderAlpha = alpha;
        this.width = width;
        this.height = height;
        this.texture = texture;
        this.circleWidth = circleWidth;
        this.circleHeight = circleHeight;
        this.circleRadius = circleRadius;
        this.angleRadians = (float) Math.toRadians(angle);
        Log.i("PlanarStickerModel", "mAngle:" + this.angleRadians);

        // A negative X scale mirrors the mesh left to right.
        setScaleX(-1.0f);
        setBackSided(true);
        hasUVs = true;
        hasColors = false;
        this.rotation = rotation;
        Log.i(TAG, " mAngle:" + angle +
                " rotation:" + rotation);

        // In DEBUG the mesh is drawn as opaque white line strips with per-vertex colours instead
        // of texture coordinates.
        if (DEBUG) {
            mDrawingMode = GLES20.GL_LINE_STRIP;
            hasUVs = false;
            hasColors = true;
            setTransparent(false);
            setColor(0xFFFFFF);
        }

    }

    /**
     * Pending texture swaps run first, so a newly requested texture is bound for this same frame.
     */
    @Override
    public void render(Camera camera, Matrix4 rendererViewMatrix, Matrix4 rendererProjectionMatrix, Matrix4 parentMatrix, Material sceneMaterial) {
        runPendingTasks();
        super.render(camera, rendererViewMatrix, rendererProjectionMatrix, parentMatrix, sceneMaterial);
    }

    /**
     * Polls until the queue is empty while holding the lock, so tasks run in the order they were
     * queued, and callers adding tasks wait until the drain ends.
     */
    private void runPendingTasks() {
        synchronized (pendingTasks) {
            Runnable task = pendingTasks.poll();
            while (task != null) {
                task.run();
                task = pendingTasks.poll();
            }
        }
    }

    /**
     * The deferred task clears the material's textures, then stores and attaches the new texture,
     * then marks the previous texture for recycling and removes it from the TextureManager. If
     * addTexture throws, the exception is only printed; the field still holds the new texture and
     * the old one is still removed.
     */
    private void replaceTexture(final ATexture newTexture) {
        addPendingTask(new Runnable() {

            @Override
            public void run() {
                final ATexture oldTexture = texture;
                clearTexture(getMaterial());
                try {
                    texture = newTexture;
                    getMaterial().addTexture(texture);
                } catch (ATexture.TextureException ex) {
                    ex.printStackTrace();
                }
                if (oldTexture != null) {
                    oldTexture.shouldRecycle(true);
                    TextureManager.getInstance()
                            .removeTexture(oldTexture);
                }
            }
        });
    }

    private boolean addPendingTask(Runnable task) {
        synchronized (pendingTasks) {
            return pendingTasks.offer(task);
        }
    }

    /**
     * Builds a grid of (widthSegments + 1) × (heightSegments + 1) vertices centred on the origin
     * and spanning width by height. It fills the grid column by column (v outer, u inner), so a
     * vertex's index is u + v × numVertS.
     */
    private void buildMesh() {
        int numVertices = (widthSegments + 1) * (heightSegments + 1);

        float[] vertices = new float[numVertices * 3];
        float[] normals = new float[numVertices * 3];

        float[] textureCoords = null;
        if (hasUVs)
            textureCoords = new float[numVertices * 2];

        float[] colors = null;
        if (hasColors)
            colors = new float[numVertices * 4];

        int[] indices = new int[widthSegments * heightSegments * 6];

        int i = 0, k = 0;
        for (int v = 0; v <= widthSegments; ++v) {
            for (int u = 0; u <= heightSegments; ++u) {
                float w = (float) v / widthSegments;
                float h = (float) u / heightSegments;
                float x, y;

                // x runs from -width/2 to +width/2; with width 200, v = 0 gives -100, v = 50 gives
                // 0 and v = 100 gives 100. y spans height the same way over heightSegments.
                x = ((float) v / (float) widthSegments - .5f) * this.width;
                y = ((float) u / (float) heightSegments - .5f) * this.height;
                if (axis == Axis.X) {
                    vertices[k] = 0;
                    vertices[k + 1] = x;
                    vertices[k + 2] = y;
                } else if (axis == Axis.Y) {
                    vertices[k] = x;
                    vertices[k + 1] = 0;
                    vertices[k + 2] = y;
                } else if (axis == Axis.Z) {
                    vertices[k] = x;
                    vertices[k + 1] = y;
                    vertices[k + 2] = 0;
                }

                // Each normal is the unit vector along the chosen axis.
                normals[k] = axis == Axis.X ? 1 : 0;
                normals[k + 1] = axis == Axis.Y ? 1 : 0;
                normals[k + 2] = axis == Axis.Z ? 1 : 0;
                k += 3;

                if (hasUVs) {
                    // UVs are flipped on both axes: the first vertex (v = 0, u = 0) gets (1, 1)
                    // and the far corner gets (0, 0).
                    textureCoords[i++] = 1 - w;
                    textureCoords[i++] = 1 - h;
                }
            }
        }
        // Number of vertices in one column, which is the stride between neighbouring columns.
        int numVertS = heightSegments + 1;
        // indices
        int v1, v2, v3, v4;
        i = 0;
        for (int j = 0; j < widthSegments; ++j) {
            for (int l = 0; l < heightSegments; ++l) {
                // v1 and v2 are neighbouring rows in column j, and v3 and v4 are the same rows in
                // column j + 1; for j = 0 and l = 0 that gives 0, 1, 51 and 52.
                v1 = l + j * numVertS;
                v2 = v1 + 1;
                v3 = v1 + numVertS;
                v4 = v2 + numVertS;

                // Two triangles per quad. The Y branch lists each triangle in the opposite order
                // to X and Z, so its winding is reversed.
                if (axis == Axis.X || axis == Axis.Z) {
                    indices[i++] = v3;
                    indices[i++] = v4;
                    indices[i++] = v1;
                    indices[i++] = v4;
                    indices[i++] = v2;
                    indices[i++] = v1;
                } else {
                    indices[i++] = v3;
                    indices[i++] = v1;
                    indices[i++] = v4;
                    indices[i++] = v4;
                    indices[i++] = v1;
                    indices[i++] = v2;
                }
            }
        }

        if (hasColors) {
            // numVertices becomes the length of the colour array, so the loop steps four floats
            // per vertex and sets each vertex to opaque white.
            numVertices *= 4;
            for (i = 0; i < numVertices; i += 4) {
                colors[i] = 1;
                colors[i + 1] = 1;
                colors[i + 2] = 1;
                colors[i + 3] = 1;
            }
        }
        setData(vertices, normals, textureCoords, colors, indices, true);
    }

    /**
     * Left empty: this mesh comes only from buildMesh and is not regenerated here.
     */
    @Override
    protected void updateVertices() {
    }

    @Override
    protected void updateUVs() {
    }

    /**
     * Sets circleWidth and circleHeight to the image size and circleRadius to half its diagonal; a
     * 300 × 400 image gives halves of 150 and 200, so the radius is 250. These fields change at
     * once, while the texture itself only changes on the next render.
     */
    @Override
    public void updateTexture(final Context context, final int resId) {
        int[] imgSize = StickerFactory.getImageOptions(context, resId);
        double half_w = imgSize[0] / 2.0;
        double half_h = imgSize[1] / 2.0;
        float radius = (float) Math.sqrt(half_w * half_w + half_h * half_h);
        // The texture name is built from the current time in milliseconds.
        Texture tex = new Texture("sticker_s_" + System.currentTimeMillis(), BitmapFactory.decodeResource(context.getResources(), resId));
        tex.shouldRecycle(true);

        circleRadius = radius;
        circleWidth = imgSize[0];
        circleHeight = imgSize[1];
        replaceTexture(tex);
    }

    /**
     * Same steps as the resource variant, but the size and bitmap are read from a file path.
     */
    @Override
    public void updateTexture(String texturePath) {
        int[] imgSize = StickerFactory.getImageOptions(texturePath);
        double half_w = imgSize[0] / 2.0;
        double half_h = imgSize[1] / 2.0;
        float radius = (float) Math.sqrt(half_w * half_w + half_h * half_h);
        Texture tex = new Texture("sticker_s_" + System.currentTimeMillis(), BitmapFactory.decodeFile(texturePath));
        tex.shouldRecycle(true);

        circleRadius = radius;
        circleWidth = imgSize[0];
        circleHeight = imgSize[1];
        replaceTexture(tex);
    }

    public ATexture getTexture() {
        return texture;
    }

    public double getAngle() {
        return Math.toDegrees(angleRadians);
    }

    public void setAngle(double angle) {
        this.angleRadians = (float) Math.toRadians(angle);
    }

    /**
     * Angle in degrees of rotationCenter within its x-y plane; the default -X gives atan2(0, -1) =
     * 180. It is sent to the shader as uCenterTheta.
     */
    public float getCenterTheta() {
        return (float) Math.toDegrees(Math.atan2(rotationCenter.y, rotationCenter.x));
    }

    /**
     * Reads the name from the current texture, so a texture must have been set.
     */
    public String getName() {
        return texture.getTextureName();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Matrix4 getPostMatrix() {
        return postMatrix;
    }

    /**
     * Stores a clone, so later edits to the caller's matrix don't reach the shader. getPostMatrix
     * returns the stored instance itself.
     */
    public void setPostMatrix(Matrix4 postMatrix) {
        this.postMatrix = postMatrix.clone();
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    /**
     * Stores a clone in the same way as setPostMatrix.
     */
    public void setPreMatrix(Matrix4 preMatrix) {
        this.preMatrix = preMatrix.clone();
    }

    /**
     * mat is a fixed 180° rotation about X, sent to the shader as uMatrix.
     */
    @Override
    public void initMaterial() {
        if (!materialInitialized) {
            materialInitialized = true;
            final Matrix4 mat = new Matrix4();
            float angle = 180f;
            mat.rotate(Axis.X, angle);

            final VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
            // applyParams pushes the current field values each time it runs, so setters such as
            // setAngle, setRotation or setShaderAlpha take effect without rebuilding the material.
            final FragmentShader fragmentShader = new FragmentShader(R.raw.simple_planar_logo_shader) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    setUniform1f("uWidth", width * 1f);
                    setUniform1f("uHeight", height * 1f);
                    setUniform1f("uCircleWidth", circleWidth * 1f);
                    setUniform1f("uCircleHeight", circleHeight * 1f);
                    setUniform1f("uCircleRadius", circleRadius * 1f);
                    setUniform1f("uRotation", rotation * 1f);
                    setUniform1f("uAngle", angleRadians * 1f);
                    setUniformMatrix4fv("uMatrix", mat.getFloatValues());
                    setUniformMatrix4fv("uPreMatrix", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostMatrix", postMatrix.getFloatValues());
                    setUniform1f("uAlpha", shaderAlpha * 1f);
                    setUniform3fv("uCenter", new float[]{(float) rotationCenter.x, (float) rotationCenter.y, (float) rotationCenter.z});
                    setUniformMatrix4fv("uOffsetMatrix", offsetMatrix.getFloatValues());
                    setUniform1i("uTest", 0);
                    setUniform1f("uCenterTheta", getCenterTheta());
                    setUniform1i("uHorizontalMirrorImage", horizontalMirrorImage ? 1 : 0);
                }
            };
            Log.i(TAG, "mCircleWidth:" + circleWidth + " mCircleHeight:" + circleHeight + " mCircleRadius:" + circleRadius + " mAngle:" + angleRadians);

            final Material m = new Material(vertexShader, fragmentShader);
            vertexShader.setNeedsBuild(false);
            fragmentShader.setNeedsBuild(false);

            m.setColorInfluence(0f);
            m.setColor(0);
            // A failed addTexture is only printed; the material is still set.
            try {
                m.addTexture(texture);
            } catch (ATexture.TextureException ex) {
                ex.printStackTrace();
            }
            setMaterial(m);
        }
    }

    /**
     * In logo mode the render model's pre and post matrices are cloned in before the mesh is
     * built. This replaces any earlier setPreMatrix or setPostMatrix values, but only on the first
     * call.
     */
    @Override
    public void initModel(RenderModel model) {
        if (!modelInitialized) {
            if (logoMode) {
                preMatrix = model.getPreMatrix().clone();
                postMatrix = model.getPostMatrix().clone();
            }
            buildMesh();
            modelInitialized = true;
        }
    }

    public void setShaderAlpha(float alpha) {
        this.shaderAlpha = alpha;
    }

    public float getShaderAlpha() {
        return shaderAlpha;
    }

    @Override
    public boolean isLogoMode() {
        return logoMode;
    }

    /**
     * Stores the centre with its components reordered to (z, x, y), so (1, 2, 3) becomes (3, 1,
     * 2). offsetMatrix is then the rotation that turns +Z onto that vector. When the negated
     * vector equals Z, meaning the stored centre is exactly -Z, an extra 180° turn about Z is
     * added.
     */
    public void setRotationCenter(Vector3 rotationCenter) {
        this.rotationCenter = new Vector3(rotationCenter.z, rotationCenter.x, rotationCenter.y);
        this.offsetMatrix = Quaternion.createFromRotationBetween(Vector3.Z, this.rotationCenter).toRotationMatrix();

        Vector3 center = this.rotationCenter.clone().inverse();
        if (center.equals(Vector3.Z)) {
            offsetMatrix.rotate(Axis.Z, 180);
        }
    }

    /**
     * Sent to the shader as uHorizontalMirrorImage, 1 for true and 0 for false.
     */
    public void setHorizontalMirrorImage(boolean isHorizontalMirrorImage) {
        this.horizontalMirrorImage = isHorizontalMirrorImage;
    }

    public boolean isHorizontalMirrorImage() {
        return horizontalMirrorImage;
    }
}
