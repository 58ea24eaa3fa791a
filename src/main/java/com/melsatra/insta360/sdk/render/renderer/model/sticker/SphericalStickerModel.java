/*
 * Builds a textured spherical cap (a patch of a sphere around one pole, spanning a half-angle) and
 * maps a flat image onto it radially from the image centre, so the picture sits on the sphere as a
 * sticker. initModel copies the render model's matrices and calls rebuildGeometry once. Later
 * angle changes clamp the angle, raise the vertex and UV dirty flags, and are rebuilt through
 * updateVertices and updateUVs. Touch handling selects the sticker on a short tap, drags its
 * rotation centre while selected, and turns two-finger moves into zoom or twist. Texture swaps are
 * queued and only applied at the start of the next render call.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;

import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Stack;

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

public class SphericalStickerModel extends StickerObject3D implements ISticker, ITouchArea {

    private static final String TAG = SphericalStickerModel.class.getSimpleName();
    /**
     * Float approximation of pi, used for slice counts and texture angles; buildMesh uses Math.PI
     * instead.
     */
    private final float PI = 3.1415927f;
    protected String materialName;
    /**
     * Two floats (u, v) per mesh vertex, in the same row order as buildMesh; a new array replaces
     * it on every allocateTexCoords call.
     */
    protected float[] texCoords;
    private float radius;
    /**
     * Number of steps around the pole; it also sets the number of rings (slices) through the
     * formula in rebuildGeometry.
     */
    private int segmentsW;

    private ATexture texture;
    private int textureWidth;
    private int textureHeight;

    /**
     * Distance in texture pixels that the cap rim maps to from the image centre; with the image's
     * own half diagonal, the image corners land exactly on the rim.
     */
    private float halfDiagonal;
    private boolean texCoordsEnabled = true;
    private boolean colorEnabled = false;
    /**
     * Half-angle of the cap from its pole; setAngle clamps it to [minAngle, maxAngle] degrees, but
     * the constructor stores the given value unclamped.
     */
    private float angleRadians;
    private float rotation;
    private float maxAngle = 60.0f;
    private float minAngle = 5.0f;
    /**
     * Set by setAngle because the ring count may change; tells updateVertices to resize and
     * rebuild the index buffer as well.
     */
    private boolean indicesDirty = false;
    private boolean materialInitialized = false;
    private boolean modelInitialized = false;
    /**
     * Replaced by clones in initModel; their inverses orient the mesh in logo mode.
     */
    private Matrix4 preMatrix = new Matrix4();
    private Matrix4 postMatrix = new Matrix4();

    /**
     * Null until the first move after a pointer goes down or up decides between zoom and rotation.
     */
    private MultiMode multiMode;        // 多点触控方式
    private double lastSpan;            // 上一次两指间距
    private double lastSlope;           // 上一次两指连线的斜率
    private long touchDownTime;
    private double[] touchDownPoint;
    private double[] screenCenter;

    private State state;

    /**
     * Counts rendered frames up to 10 after material setup or a texture swap, and is passed to the
     * shader as uFrameCounter.
     */
    private int frameCounter = 0;
    private float shaderAlpha = 1.0f;
    protected boolean logoMode = false;
    /**
     * Guarded by its own monitor; filled by postTask from any thread and drained in render.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    /**
     * Direction the sticker is centred on; the default +Y matches the pole of the mesh built by
     * buildMesh outside logo mode.
     */
    protected Vector3 rotationCenter = Vector3.Y.clone();   // hot point
    protected boolean horizontalMirrorImage = false;
    protected OnTouchAreaListener listener;

    /**
     * The angle argument is in degrees. With DEBUG on, the cap is drawn as white line strips
     * without texture coordinates.
     */
    public SphericalStickerModel(String materialName, float radius, int segmentsW, int textureWidth,
                                 int textureHeight, float halfDiagonal, double angle, float rotation,
                                 float shaderAlpha, ATexture texture, boolean logoMode) {
        super();
        state = State.NORMAL;
        this.logoMode = logoMode;
        this.materialName = materialName;
        this.radius = radius;
        this.segmentsW = segmentsW;

        this.texture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.halfDiagonal = halfDiagonal;

        this.shaderAlpha = shaderAlpha;
        this.angleRadians = (float) Math.toRadians(angle);
        this.rotation = rotation;

        Log.i(TAG, "mSegmentsW:" + segmentsW + " mAngle:" + angle
                + " rotation:" + rotation + " :" + hashCode());
        if (DEBUG) {
            mDrawingMode = GLES20.GL_LINE_STRIP;
            texCoordsEnabled = false;
            colorEnabled = true;
            setTransparent(false);
            setColor(0xffffff);
        }
    }

    /**
     * Euclidean distance from the primary pointer to (x, y); if reading the pointer throws, both
     * offsets stay 0 and the result is 0.
     */
    private double distanceFromPoint(MotionEvent ev, double x, double y) {
        double xx = 0.0;
        double yy = 0.0;
        try {
            xx = ev.getX() - x;
            yy = ev.getY() - y;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return Math.sqrt(xx * xx + yy * yy);
    }


    /**
     * Shoelace formula on x and y only, ignoring z. Example: a=(0,0), b=(2,0), c=(0,2) gives 4
     * before halving, so the area is 2.
     */
    private static double triangleArea(Vector3 a, Vector3 b, Vector3 c) {
        double area = a.x * b.y + b.x * c.y + c.x * a.y - b.x * a.y - c.x * b.y - a.x * c.y;
        return Math.abs(area / 2.0f);
    }

    /**
     * Walks the same ring/segment grid as buildMesh. The texture radius grows linearly with the
     * polar angle, and the direction is the ring point's azimuth, so the pole maps to the image
     * centre and the rim maps to a circle of radius halfDiagonal. Example: a 160x120 image
     * (halfDiagonal 100), phi at half the cap angle, theta 0: r=50, px=130, py=60, giving (0.8125,
     * 0.5).
     */
    private void computeTexCoords(int slices) {
        int index = 0;
        for (int i = 0; i <= slices; i++) {
            double phi = (((double) i) / slices) * angleRadians;
            double y = Math.cos(phi);
            double z = Math.sin(phi);

            for (int j = 0; j <= segmentsW; j++) {
                double theta = (((double) j) / segmentsW) * (2 * PI);
                double x = z * Math.cos(theta);
                double yy = z * Math.sin(theta);
                Vector3 vertex = new Vector3(x, yy, y);
                double rad;
                // In logo mode the image is turned through the UVs by rotation plus 90 degrees,
                // instead of through the object's orientation.
                if (logoMode) {
                    rad = Math.atan2(vertex.y, vertex.x) - Math.toRadians(rotation + 90);
                } else {
                    rad = Math.atan2(vertex.y, vertex.x);
                }

                double r = phi / angleRadians * halfDiagonal;
                double px = r * Math.cos(rad) + textureWidth / 2.0;
                double py = r * Math.sin(rad) + textureHeight / 2.0;
                texCoords[index++] = (float) px / textureWidth;
                texCoords[index++] = (float) py / textureHeight;
            }
        }
    }

    /**
     * size must be at least 2*(slices+1)*(segmentsW+1), or computeTexCoords writes past the end of
     * the array.
     */
    private void allocateTexCoords(int slices, int size) {
        texCoords = new float[size];
        computeTexCoords(slices);
    }

    // 将球面面片拆分成三角形
    private void buildMesh(int slices, float[] vertices, float[] normals, int[] indices) {
        int numTriangles = 0;
        int numVertices = 0;

        float inverseRadius = 1f / radius;
        Matrix4 inverseLatitude = new Matrix4();
        inverseLatitude.rotate(Vector3.Axis.Y, 180);
        inverseLatitude = inverseLatitude.inverse();

        Matrix4 modelMatrixInverse = preMatrix.clone().inverse();
        Matrix4 objectMatrixInverse = postMatrix.clone().inverse();
        for (int i = 0; i <= slices; i++) {
            float phi = (angleRadians * i) / slices;
            float y0 = radius * (float) Math.cos(phi);
            float z0 = radius * (float) Math.sin(phi);
            for (int j = 0; j <= segmentsW; j++) {
                float theta = ((float) Math.PI * 2 * j) / segmentsW;
                float x0 = z0 * (float) Math.cos(theta);
                float z = z0 * (float) Math.sin(theta);

                Vector3 pos = new Vector3(x0, z, y0);
                inverseLatitude.rotateVector(pos);
                // Logo mode undoes the render model's post and pre rotations, so the cap stays
                // fixed relative to the view instead of following the model.
                if (logoMode) {
                    objectMatrixInverse.rotateVector(pos);
                    modelMatrixInverse.rotateVector(pos);
                }
                normals[numVertices] = (float) pos.x * inverseRadius;
                vertices[numVertices++] = (float) pos.x;
                normals[numVertices] = (float) pos.z * inverseRadius;
                vertices[numVertices++] = (float) -pos.z;
                normals[numVertices] = (float) pos.y * inverseRadius;
                vertices[numVertices++] = (float) pos.y;

                // Row 0 and column 0 have no previous row or column, so quads start at i=1, j=1,
                // with p0..p3 as the four corners of the cell.
                if (j == 0 || i == 0) {
                    continue;
                }
                int curLongitude = segmentsW + 1;
                int p0 = i * curLongitude + j;
                int p1 = i * curLongitude + j - 1;
                int p2 = (i - 1) * curLongitude + j - 1;
                int p3 = (i - 1) * curLongitude + j;

                // Checked before i == 1, so with a single slice the pole row still gets two
                // triangles and fills the index array exactly.
                if (i == slices) {
                    indices[numTriangles] = p0;
                    indices[numTriangles + 1] = p1;
                    indices[numTriangles + 2] = p2;

                    indices[numTriangles + 3] = p0;
                    indices[numTriangles + 4] = p2;
                    indices[numTriangles + 5] = p3;
                    numTriangles += 6;
                } else if (i == 1) {
                    indices[numTriangles] = p0;
                    indices[numTriangles + 1] = p1;
                    indices[numTriangles + 2] = p2;
                    numTriangles += 3;
                } else {
                    indices[numTriangles] = p0;
                    indices[numTriangles + 1] = p1;
                    indices[numTriangles + 2] = p2;

                    indices[numTriangles + 3] = p0;
                    indices[numTriangles + 4] = p2;
                    indices[numTriangles + 5] = p3;
                    numTriangles += 6;
                }
            }
        }
    }

    /**
     * Scales the current angle by the ratio of finger spans. Example: angle 30, lastSpan 200, span
     * 300 gives 45. The value is capped at 180 here and then clamped again by setAngle. Storing
     * lastSpan makes each move relative to the previous one.
     */
    private void zoomByPinch(MotionEvent event) {
        double span = pinchSpan(event);
        double angle = span / lastSpan * getAngle();
        if (angle > 180) {
            angle = 180;
        }
        setAngleAndUpdate(angle);
        lastSpan = span;
    }

    /**
     * Runs inside render. The new texture is attached before the old one is marked for recycling
     * and removed from the TextureManager. The UVs are then recomputed from the width, height and
     * halfDiagonal that updateTexture already set, and the shader frame count restarts.
     */
    private void applyTexture(ATexture newTexture) {
        postTask(new Runnable() {
            @Override
            public void run() {
                ATexture preTexture = texture;
                clearTexture(getMaterial());
                try {
                    texture = newTexture;
                    getMaterial().addTexture(texture);
                } catch (ATexture.TextureException evt) {
                    evt.printStackTrace();
                }
                if (preTexture != null) {
                    preTexture.shouldRecycle(true);
                    TextureManager.getInstance().removeTexture(preTexture);
                }
                updateUVs();
                frameCounter = 0;
            }
        });
    }

    /**
     * LinkedList.offer always accepts, so this returns true.
     */
    private boolean postTask(Runnable task) {
        synchronized (pendingTasks) {
            return pendingTasks.offer(task);
        }
    }

    /**
     * Tasks run while the lock is held, so postTask on another thread waits until the queue is
     * empty. A task posted from inside a task runs in the same pass.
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
     * Turns the change in the angle of the finger line into degrees. atan limits each angle to
     * (-90, 90), so crossing vertical gives jumps near 180 (e.g. 89 to -89 is -178). Changes over
     * 120 are dropped, but lastSlope is still updated.
     */
    private void rotateByTwoFingers(MotionEvent event) {
        double slope = pinchSlope(event);                   // 斜率
        double delta = Math.toDegrees(Math.atan(slope)) - Math.toDegrees(Math.atan(lastSlope));
        if (Math.abs(delta) <= 120) {
            setRotationAndUpdate((float) (delta + getRotation()));
        }
        lastSlope = slope;
    }

    /**
     * Distance between pointers 0 and 1; on an exception the offsets stay 0 and the result is 0.
     */
    private double pinchSpan(MotionEvent event) {
        double xx = 0.0;
        double yy = 0.0;
        try {
            xx = event.getX(0) - event.getX(1);
            yy = event.getY(0) - event.getY(1);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return Math.sqrt(xx * xx + yy * yy);
    }

    /**
     * Float division, so vertically aligned fingers give an infinite slope (atan gives 90 degrees)
     * rather than an exception.
     */
    private float pinchSlope(MotionEvent event) {
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        return (y2 - y1) / (x2 - x1);
    }

    /**
     * p counts as inside when the four triangles from p to the edges ab, ac, bd and cd add up to
     * the quadrilateral's area within 1 square unit. So a and d are opposite corners, and only x
     * and y are used.
     */
    public static boolean pInQuadrangle(Vector3 a, Vector3 b, Vector3 c, Vector3 d, Vector3 p) {
        double dTriangle = triangleArea(a, b, p)
                + triangleArea(a, c, p)
                + triangleArea(b, d, p)
                + triangleArea(c, d, p);
        double dQuadrangle = triangleArea(a, b, c)
                + triangleArea(b, c, d);
        Log.i("uuuu", "dTriangle:" + dTriangle + " dQuadrangle:" + dQuadrangle);
        return Math.abs(dTriangle - dQuadrangle) < 1;
    }

    protected void rebuildGeometry() {
        // Chooses rings so the latitude step is about equal to the longitude step 2pi/segmentsW.
        // Example: 60 degrees and segmentsW 36 give 6 slices, 7*37=259 vertices and 6*2*36*3=1296
        // indices.
        int slices = Math.max(1, (int) ((angleRadians / PI) * segmentsW / 2));
        int numVertices = (slices + 1) * (segmentsW + 1);
        int numIndices = (slices * 2) * segmentsW * 3;
        float[] vertices = new float[numVertices * 3];
        float[] normals = new float[numVertices * 3];
        int[] indices = new int[numIndices];
        buildMesh(slices, vertices, normals, indices);

        // When texture coordinates are disabled, texCoords is passed as is, null unless set
        // earlier.
        if (texCoordsEnabled) {
            allocateTexCoords(slices, numVertices * 2);
        }
        float[] colors = null;
        if (colorEnabled) {
            colors = new float[numVertices * 4];
            for (int i = 0; i < colors.length; i += 4) {
                colors[i] = 1.0f;
                colors[i + 1] = 1.0f;
                colors[i + 2] = 1.0f;
                colors[i + 3] = 1.0f;
            }
        }
        // Texture coordinates use stream draw because updateUVs rewrites them on every texture or
        // angle change.
        setData(vertices, GLES20.GL_STATIC_DRAW,
                normals, GLES20.GL_STATIC_DRAW,
                texCoords, GLES20.GL_STREAM_DRAW,
                colors, GLES20.GL_STATIC_DRAW,
                indices, GLES20.GL_STATIC_DRAW, true);
    }


    /**
     * Takes degrees and clamps them. Example: with the bounds 5 and 60, an input of 75 stores 60
     * and 2 stores 5. The dirty flag is raised in every branch.
     */
    protected void setAngle(double angle) {
        Log.i("SphericalSticker", "angle:" + angle);
        if (angle >= minAngle && angle <= maxAngle) {
            angleRadians = (float) Math.toRadians(angle);
            indicesDirty = true;
        } else if (angle < minAngle) {
            angleRadians = (float) Math.toRadians(minAngle);
            indicesDirty = true;
        } else {
            angleRadians = (float) Math.toRadians(maxAngle);
            indicesDirty = true;
        }
    }

    @Override
    public boolean contains(int[] screenSize, float x, float y, Vector3 position) {
        try {
            return tryContains(screenSize, x, y, position);
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Logo stickers are never hit. Otherwise the point hits when its angle from the centre, as
     * returned by getCenterPointAngle, is within the cap angle times sqrt(2)/2 (e.g. 40 gives
     * about 28.28).
     */
    private boolean tryContains(int[] screenSize, float x, float y, Vector3 position) {
        if (logoMode) {
            return false;
        }
        double angle = getCenterPointAngle(position);

        // 1/2对角线的角度
        double diagonalAngle = getAngle() * Math.sqrt(2) / 2.0f;
        return angle <= diagonalAngle;
    }

    public double getAngle() {
        return Math.toDegrees(angleRadians);
    }

    /**
     * Azimuth of the rotation centre in the XZ plane, in degrees, measured from +X toward +Z.
     */
    public float getCenterTheta() {
        return (float) Math.toDegrees(Math.atan2(rotationCenter.z, rotationCenter.x));
    }

    public Matrix4 getPostMatrix() {
        return postMatrix;
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    public float getRotation() {
        return rotation;
    }

    public float getShaderAlpha() {
        return shaderAlpha;
    }

    @Override
    public ATexture getTexture() {
        return texture;
    }

    @Override
    public void initMaterial() {
        if (!materialInitialized) {
            frameCounter = 0;
            materialInitialized = true;
            VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
            FragmentShader fragmentShader = new FragmentShader(R.raw.simple_logo_shader) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    setUniform1i("uFrameCounter", frameCounter);
                    setUniform1f("uAlpha", shaderAlpha);
                    setUniform1i("uHorizontalMirrorImage", horizontalMirrorImage ? 1 : 0);
                    setUniform1i("uTest",0);
                }
            };

            Material material = new Material(vertexShader, fragmentShader);
            vertexShader.setNeedsBuild(false);
            fragmentShader.setNeedsBuild(false);

            // With zero colour influence, the texture alone decides the output colour.
            material.setColorInfluence(0f);
            material.setColor(0);
            try {
                material.addTexture(texture);
            } catch (ATexture.TextureException evt) {
                evt.printStackTrace();
            }
            setMaterial(material);
        }
    }

    @Override
    public void initModel(RenderModel renderModel) {
        if (!modelInitialized) {
            preMatrix = renderModel.getPreMatrix().clone();
            postMatrix = renderModel.getPostMatrix().clone();
            // 这里构造顶点坐标
            Log.i("vec", "mAngle:" + angleRadians);
            rebuildGeometry();
            modelInitialized = true;
        }
    }

    public boolean isHorizontalMirrorImage() {
        return horizontalMirrorImage;
    }

    @Override
    public boolean isLogoMode() {
        return logoMode;
    }

    @Override
    public synchronized Stack<Vector3> object3DToScreenRect(int[] screenSize, float rotation) {
        if (logoMode) {
            return null;
        }
        return super.object3DToScreenRect(screenSize, rotation);
    }

    @Override
    public boolean onAreaMultiTouched(MotionEvent event) {
        if (state == State.NORMAL) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = pinchSpan(event);
                lastSlope = pinchSlope(event);
                multiMode = null;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                multiMode = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiMode == null) {// 手势判断
                    double changeSpanRatio = pinchSpan(event) / lastSpan;
                    double changeSlopeRatio = Math.toDegrees(Math.atan(pinchSlope(event)))
                            / Math.toDegrees(Math.atan(lastSlope));
                    // 值越偏离1，变化越大，而且是正数
                    if (Math.abs(changeSpanRatio - 1) > Math.abs(changeSlopeRatio - 1)) {
                        multiMode = MultiMode.ZOOM;
                        zoomByPinch(event);
                    } else {
                        multiMode = MultiMode.ROTATION;
                        rotateByTwoFingers(event);
                    }
                } else {
                    if (multiMode == MultiMode.ZOOM) {// 手势缩放
                        zoomByPinch(event);
                    } else { // 手势旋转
                        rotateByTwoFingers(event);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public int onAreaTouched(MotionEvent event, RenderModel renderModel, int[] screenSize) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starts a drag: records the sticker's screen centre and the finger position,
                // which the move branch offsets.
                if (state == State.PRESSED) {
                    if (listener != null) {
                        listener.onAreaTouch(this);
                    }
                    Stack<Vector3> screenRect = object3DToScreenRect(screenSize, rotation);
                    screenCenter = getScreenRectCenterPoint(screenRect);
                    touchDownPoint = new double[]{event.getX(), event.getY()};
                } else if (state == State.NORMAL) {
                    touchDownTime = System.currentTimeMillis();
                    touchDownPoint = new double[]{event.getX(), event.getY()};
                    return 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == State.PRESSED) {
                    if (screenCenter != null) {
                        // Moves the screen centre by the finger offset, unprojects it, converts
                        // the second result into a parent-local unit vector, and makes it the new
                        // rotation centre.
                        double deltaX = event.getX() - touchDownPoint[0];
                        double deltaY = event.getY() - touchDownPoint[1];
                        Stack<Vector3> positions = renderModel.screenPointTo3D(screenCenter[0] + deltaX,
                                screenCenter[1] + deltaY, screenSize);
                        if (positions != null && positions.size() == 2) {
                            Vector3 position = positions.get(1);
                            position = position.clone();
                            transformVector(position);
                            if (deltaX != 0 || deltaY != 0) {
                                setRotationCenter(position);
                            }
                            calculateModelMatrix(getParentMatrix());
                            if (listener != null) {
                                listener.onChangeRotationCenter(this, position);
                            }
                        }
                    }
                    break;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a short tap without movement selects the sticker
                    if (System.currentTimeMillis() - touchDownTime < 300 &&
                            distanceFromPoint(event, touchDownPoint[0], touchDownPoint[1]) < 10) {
                        Stack<Vector3> positions = renderModel.screenPointTo3D(event.getX(), event.getY(), screenSize);
                        if (positions != null && positions.size() > 0
                                && contains(screenSize, event.getX(), event.getY(),
                                positions.size() == 2 ? positions.get(1) : null)) {
                            state = State.PRESSED;

                            if (listener != null) {
                                listener.onAreaTouch(this);
                                listener.onSelected(this);
                            }
                            return 2;
                        }
                    }
                }
                return 2;
            default:
                break;
        }
        return 1;
    }

    @Override
    public void render(Camera camera, Matrix4 modelViewMatrix, Matrix4 projectionMatrix,
                       Matrix4 vpMatrix, Material m) {
        // Queued texture swaps are applied before drawing, so the frame uses the new texture and
        // UVs together.
        runPendingTasks();

        if (frameCounter < 10) {
            frameCounter++;
        }
        super.render(camera, modelViewMatrix, projectionMatrix, vpMatrix, m);
    }

    public synchronized void setAngleAndUpdate(double angle) {
        // The listener gets the clamped angle in degrees. Both dirty flags are raised because the
        // ring count and positions change vertices and texture coordinates.
        setAngle(angle);
        if (listener != null) {
            listener.onChangeAngle(this, Math.toDegrees(angleRadians));
        }
        setVerticesDirty(true);
        setUVsDirty(true);
    }

    public void setHorizontalMirrorImage(boolean horizontalMirrorImage) {
        this.horizontalMirrorImage = horizontalMirrorImage;
    }

    public void setMaxAngle(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    public void setMinAngle(float minAngle) {
        this.minAngle = minAngle;
    }

    public void setOnTouchAreaListener(OnTouchAreaListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        this.postMatrix = postMatrix;
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        this.preMatrix = preMatrix;
    }

    public void setRotationAndUpdate(float rotation) {
        // Java % keeps the sign: -30 gives 330 and 400 gives 40, but -400 gives -40.
        this.rotation = (rotation + 360) % 360;
        if (listener != null) {
            listener.onChangeRotation(this, this.rotation);
        }
        // Logo stickers turn through their UVs; others through the orientation rebuilt by
        // setRotationCenter.
        if (logoMode) {
            setUVsDirty(true);
        } else {
            setRotationCenter(rotationCenter);
        }
    }

    /**
     * Stores a copy. Logo mode rotates +Y onto the centre and then turns 90 degrees about Y.
     * Otherwise the centre is rotated onto Y and twisted about it by -rotation - 90 + azimuth,
     * with the 90 dropped when the centre is exactly +Y or -Y. Example: centre (1,0,0) and
     * rotation 30 give a twist of -120.
     */
    public void setRotationCenter(Vector3 rotationCenter) {
        this.rotationCenter = rotationCenter.clone();
        if (logoMode) {
            Quaternion newOrientation = Quaternion.createFromRotationBetween(Vector3.Y, this.rotationCenter);
            newOrientation.multiplyLeft(new Quaternion().fromAngleAxis(Vector3.Y, 90));
            setOrientation(newOrientation);
        } else {
            Quaternion newOrientation =
                    Quaternion.createFromRotationBetween(this.rotationCenter, Vector3.Y);
            float rotateAngle = this.rotationCenter.x == 0 && this.rotationCenter.z == 0
                    && Math.abs(this.rotationCenter.y) == 1 ? 0 : 90; // 如果旋转热点在南北极时，另做处理
            newOrientation.multiply(new Quaternion().fromAngleAxis(this.rotationCenter,
                    -rotation - rotateAngle + getCenterTheta()));
            setOrientation(newOrientation);
        }
    }

    public void setSelected() {
        this.state = State.PRESSED;
    }

    public void setShaderAlpha(float shaderAlpha) {
        this.shaderAlpha = shaderAlpha;
    }

    @Override
    public void setUnselected() {
        this.state = State.NORMAL;
    }

    /**
     * Changes the argument in place and returns it: rotates it by the inverse parent matrix and
     * normalises it. With no parent matrix it is returned unchanged.
     */
    public Vector3 transformVector(Vector3 wordPosition) {
        Log.i("xym", "cccc:" + getParentMatrix());
        if (getParentMatrix() != null) {
            getParentMatrix().clone().inverse().rotateVector(wordPosition);
            wordPosition.normalize();
        }
        return wordPosition;
    }

    @Override
    public void updateTexture(Context context, int drawableId) {
        // options[0] and options[1] serve as width and height. Example: 200x100 gives a half
        // diagonal of sqrt(10000+2500), about 111.8.
        int[] options = StickerFactory.getImageOptions(context, drawableId);
        float halfDiagonal = (float) (Math.sqrt((options[0] / 2.0) * (options[0] / 2.0)
                + (options[1] / 2.0) * (options[1] / 2.0)));
        Texture loader = new Texture("sticker_s_" + System.currentTimeMillis(),
                BitmapFactory.decodeResource(context.getResources(), drawableId));
        loader.shouldRecycle(true);

        // The size fields change at once, while the texture itself is swapped only at the next
        // render.
        this.halfDiagonal = halfDiagonal;
        this.textureWidth = options[0];
        this.textureHeight = options[1];
        applyTexture(loader);
    }

    @Override
    public void updateTexture(String path) {
        int[] options = StickerFactory.getImageOptions(path);
        float halfDiagonal = (float) (Math.sqrt((options[0] / 2.0) * (options[0] / 2.0)
                + (options[1] / 2.0) * (options[1] / 2.0)));
        Texture loader = new Texture("sticker_s_" + System.currentTimeMillis(),
                BitmapFactory.decodeFile(path));
        loader.shouldRecycle(true);

        this.halfDiagonal = halfDiagonal;
        textureWidth = options[0];
        textureHeight = options[1];
        applyTexture(loader);
    }

    @Override
    protected void updateUVs() {
        // Must use the same slice formula as rebuildGeometry and updateVertices, or the UV count
        // no longer matches the vertex count. Float.SIZE >> 3 is 4 bytes per float.
        int slices = Math.max(1, (int) (angleRadians / PI * segmentsW / 2));
        allocateTexCoords(slices, (slices + 1) * (segmentsW + 1) * 2);
        FloatBuffer uvBuffer = ByteBuffer
                .allocateDirect(texCoords.length * Float.SIZE >> 3)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        uvBuffer.put(texCoords);
        mGeometry.changeBufferData(mGeometry.getTexCoordBufferInfo(), uvBuffer, 0, true);
    }

    @Override
    public void updateVertices() {
        int slices = Math.max(1, (int) (angleRadians / PI * segmentsW / 2));
        int numVertices = (slices + 1) * (segmentsW + 1);
        int numIndices = (slices * 2) * segmentsW * 3;
        float[] vertices = new float[numVertices * 3];
        float[] normals = new float[numVertices * 3];
        int[] indices = new int[numIndices];
        buildMesh(slices, vertices, normals, indices);

        FloatBuffer vBuffer = ByteBuffer
                .allocateDirect(vertices.length * Float.SIZE >> 3)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vBuffer.put(vertices).position(0);
        // A clamp that did not change the buffer size still takes the index-rebuild path, because
        // setAngle always raises indicesDirty.
        if (!indicesDirty) {
            mGeometry.changeBufferData(mGeometry.getVertexBufferInfo(), vBuffer, 0);
        } else {
            mGeometry.changeBufferData(mGeometry.getVertexBufferInfo(), vBuffer, 0, true);
            mGeometry.setVertices(vertices, true);

            IntBuffer iBuffer = ByteBuffer
                    .allocateDirect(indices.length * Integer.SIZE >> 3)
                    .order(ByteOrder.nativeOrder())
                    .asIntBuffer();
            iBuffer.put(indices).position(0);
            mGeometry.changeBufferData(mGeometry.getIndexBufferInfo(), iBuffer, 0, true);
            mGeometry.setIndices(indices, true);
            indicesDirty = false;
        }
    }

    /**
     * Two-finger gesture locked in by the first move in onAreaMultiTouched.
     */
    private enum MultiMode {
        ZOOM,
        ROTATION
    }

    /**
     * NORMAL waits for a tap; PRESSED allows dragging and two-finger gestures.
     */
    public enum State {
        NORMAL,
        PRESSED
    }

    /**
     * Called from the touch handlers and the update setters, on whatever thread delivers those
     * calls.
     */
    public interface OnTouchAreaListener {
        void onAreaTouch(ITouchArea model);

        void onSelected(ITouchArea model);

        void onChangeAngle(ITouchArea model, double angle);

        void onChangeRotation(ITouchArea model, double rotation);

        void onChangeRotationCenter(ITouchArea model, Vector3 rotationCenter);
    }
}
