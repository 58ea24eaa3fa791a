/*
 * Builds a flat grid mesh whose texture coordinates map each vertex into a single fisheye lens
 * image. It uses the same sphere-direction and lens-projection steps as the dual-lens sphere, but
 * with no stitching rotations, blending or latitude cap. The constructor sends all data once
 * through setData. setLens later recomputes every array, but overwrites only the
 * texture-coordinate and vertex buffers in place, so it relies on that first upload.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.opengl.GLES20;

import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.math.vector.Vector3.Axis;

/**
 * 单个鱼眼镜头的拼接平面网格
 */
public class FishEyeStitchPlane extends Object3D {

    /** Draws the plane as coloured lines instead of the texture. */
    private static final boolean DEBUG = false;
    private final float PI = 3.1415927f;
    private IFishEyeLens lens;
    protected float width;
    protected float height;
    protected int widthSegments;
    protected int heightSegments;
    protected int mode;

    private Vector3.Axis axis;
    private boolean generateTexCoords;
    private boolean generateColors;

    public FishEyeStitchPlane(IFishEyeLens lens, float height, int widthSegments, int heightSegments) {
        // The defaults are the Z axis, texture coordinates and colours on, and mode 1.
        this(lens, height, widthSegments, heightSegments, Vector3.Axis.Z, true, true, 1, false);
    }

    public FishEyeStitchPlane(IFishEyeLens lens, float height, int widthSegments, int heightSegments, Axis axis,
                              boolean generateTextureCoords, boolean generateColors, int mode, boolean isFront) {
        super();

        this.lens = lens;
        // The plane is twice as wide as it is high, e.g. height 1 on the Z axis gives x in [-1, 1]
        // and y in [-0.5, 0.5].
        this.width = height * 2;
        this.height = height;
        this.widthSegments = widthSegments;
        this.heightSegments = heightSegments;
        this.axis = axis;
        this.generateTexCoords = generateTextureCoords;
        this.generateColors = generateColors;
        this.mode = mode;

        // With DEBUG on, the mesh is drawn as a line strip with per-vertex colours instead of
        // texture coordinates.
        if (DEBUG) {
            mDrawingMode = GLES20.GL_LINE_STRIP;
            this.generateTexCoords = false;
            this.generateColors = true;
            setTransparent(false);
            setColor(0x00ffffff);
        }

        buildGeometry(false);
    }

    /**
     * When false, everything goes to setData. When true, the same arrays are computed, but only
     * the existing texture-coordinate and vertex buffers are overwritten.
     */
    private void buildGeometry(boolean onlyModifyTex) {
        int numberOfVertices = (widthSegments + 1) * (heightSegments + 1);
        int numberOfIndices = widthSegments * heightSegments * 6;

        float[] vertices = new float[3 * numberOfVertices];
        float[] textureCoordinates = null;
        if (generateTexCoords)
            textureCoordinates = new float[2 * numberOfVertices];
        float[] normals = new float[3 * numberOfVertices];
        float[] colors = null;
        if (generateColors)
            colors = new float[4 * numberOfVertices];
        int[] indices = new int[numberOfIndices];

        int verticesCount = 0;
        int ii = 0;

        Insta360Log.i("FishEyeStitchPlane", "lens=" + lens.toString() + ";" + axis);

        // Vertex k = y·(heightSegments + 1) + x; the texture coordinates and indices below rely on
        // this same order.
        for (int y = 0; y <= widthSegments; y++) {
            for (int x = 0; x <= heightSegments; x++) {
                float u = ((float) y / widthSegments - .5f) * width;
                float v = ((float) x / heightSegments - .5f) * height;

                if (this.axis == Vector3.Axis.X) {
                    vertices[verticesCount + 0] = 0.0f;
                    vertices[verticesCount + 1] = u;
                    vertices[verticesCount + 2] = v;
                }

                else if (this.axis == Vector3.Axis.Y) {
                    vertices[verticesCount + 0] = u;
                    vertices[verticesCount + 1] = 0.0f;
                    vertices[verticesCount + 2] = v;
                }

                else if (this.axis == Vector3.Axis.Z) {
                    vertices[verticesCount + 0] = u;
                    vertices[verticesCount + 1] = v;
                    vertices[verticesCount + 2] = 0.0f;
                }


                // The lens pose is composed as a fixed -90° about Y, then the negated pitch, yaw
                // and roll, and is the same for every vertex.
                if (generateTexCoords) {
                    // 镜头姿态旋转
                    Matrix4 rotationMatrix = new Matrix4();
                    rotationMatrix.rotate(Vector3.Y, -90.0);
                    rotationMatrix.rotate(Vector3.Y, -lens.getPitchAngle());
                    rotationMatrix.rotate(Vector3.Z, -lens.getYawAngle());
                    rotationMatrix.rotate(Vector3.X, -lens.getRollAngle());

                    // x gives the polar angle from 0 to π, with x = 0 at the -Z pole, and y gives
                    // the azimuth from 2π down to 0.
                    double FEMTheta = PI * ((double) x / heightSegments);  // 0到180度
                    double FEMZethay = 2 * PI * ((1. - (double) y / widthSegments)); // 三维xy

                    double dz = -Math.cos(FEMTheta);
                    double t = Math.sin(FEMTheta);
                    double dx = t * Math.cos(FEMZethay);
                    double dy = t * Math.sin(FEMZethay);
                    Vector3 transedPos = new Vector3(dx, dy, dz);

                    rotationMatrix.rotateVector(transedPos); // 旋转后的点

                    double pointLatitude = Math.atan2(Math.sqrt(transedPos.x * transedPos.x + transedPos.y * transedPos.y), transedPos.z); // 纬度, 0到π
                    double pointLongitude = Math.atan2(transedPos.y, transedPos.x); // 经度

                    // The mapped latitude is scaled so that half the field of view lands
                    // getCenterR() pixels from the lens centre in the source image.
                    double r = lens.map(180 * (pointLatitude / Math.PI)) / lens.map(lens.getFieldOfView() / 2) // 到了这里,就是个圆了
                            * lens.getCenterR();
                    double texY = r * Math.sin(pointLongitude) + lens.getCenterY();                      // y分量 center是中点
                    double texX = r * Math.cos(pointLongitude) + lens.getCenterX();                      // x分量

                    textureCoordinates[ii++] = (float) texX / lens.getOriginWidth();                                // 归一化
                    textureCoordinates[ii++] = (float) texY / lens.getOriginHeight();                               // 归一化
                }


                normals[verticesCount + 0] = (this.axis == Vector3.Axis.X ? 1 : 0);
                normals[verticesCount + 1] = (this.axis == Vector3.Axis.Y ? 1 : 0);
                normals[verticesCount + 2] = (this.axis == Vector3.Axis.Z ? 1 : 0);

                verticesCount += 3;
            }
        }

        int i1, i2, i3, i4;
        int off1 = 0;
        ii = 0;

        // Each column's last vertex starts no cell, so off1 skips it. For example, with
        // heightSegments 3, column 0's cells start at 0, 1 and 2, then off1 jumps to 4.
        for (int y = 0; y < widthSegments; y++) {
            for (int x = 0; x < heightSegments; x++) {
                i1 = off1;
                i2 = i1 + 1;
                i3 = off1 + heightSegments + 1;
                i4 = i3 + 1;

                // X and Z use the triangles (i3, i4, i1) and (i4, i2, i1); Y lists the same
                // corners in the opposite winding.
                if (this.axis == Vector3.Axis.X || this.axis == Vector3.Axis.Z) { // 顶点顺逆时针
                    indices[ii++] = i3;
                    indices[ii++] = i4;
                    indices[ii++] = i1;
                    indices[ii++] = i4;
                    indices[ii++] = i2;
                    indices[ii++] = i1;
                } else {
                    indices[ii++] = i3;
                    indices[ii++] = i1;
                    indices[ii++] = i4;
                    indices[ii++] = i4;
                    indices[ii++] = i1;
                    indices[ii++] = i2;
                }

                off1 += 1;
            }
            off1 += 1;
        }

        // Every channel is set to 1, so each vertex is opaque white.
        if (generateColors) {
            int numColors = numberOfVertices * 4;
            for (int i = 0; i < numColors; i += 4) {
                colors[i] = colors[i + 1] = colors[i + 2] = colors[i + 3] = 1;
            }
        }

        // Indices, normals and colours are left as first uploaded by setData.
        if (onlyModifyTex) {
            if (generateTexCoords) {
                FloatBuffer texBuffer = ByteBuffer
                        .allocateDirect(textureCoordinates.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                texBuffer.put(textureCoordinates);

                mGeometry.changeBufferData(
                        mGeometry.getTexCoordBufferInfo(), texBuffer, 0);
            }

            // Despite its name, normBuffer carries the vertex positions, written into the vertex
            // buffer from offset 0.
            FloatBuffer normBuffer = ByteBuffer
                    .allocateDirect(vertices.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            normBuffer.put(vertices);
            mGeometry
                    .changeBufferData(mGeometry.getVertexBufferInfo(),
                            normBuffer, 0);
        } else {
            setData(vertices, normals, textureCoordinates, colors, indices, true);
        }

    }

    public float getWidth() {
        return this.width;
    }

    public void setLens(IFishEyeLens lens) {
        // Only a non-null lens that differs from the current one triggers a rebuild; equal or null
        // input changes nothing.
        if(null != this.lens && null != lens && !this.lens.equals(lens)) {
            this.lens = lens;
            buildGeometry(true);
        }
    }
    public float getHeight() {
        return this.height;
    }
}
