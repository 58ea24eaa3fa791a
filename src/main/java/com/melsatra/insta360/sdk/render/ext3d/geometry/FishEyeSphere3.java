/*
 * Builds a flat rectangular grid mesh, 2·radius wide and radius high, lying in the plane
 * perpendicular to the chosen axis. Each grid vertex also stands for a direction on a unit sphere,
 * and that direction is projected into two fisheye lens images to give it two sets of texture
 * coordinates. The constructor stores the matrices and lens mode, then buildGeometry lays out
 * vertices, normals, optional UVs, triangle indices and optional colors. Later, updateUVs
 * recomputes both UV sets with the current matrices and mode and writes them into the existing
 * buffers.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public class FishEyeSphere3 extends SegmentedGeometry {

    /**
     * Float-precision pi, so the angles t and p in computeLensUVs carry float rounding before
     * being widened to double.
     */
    private final float PI = (float) Math.PI;

    private Matrix4 rotationMatrix;
    private Matrix4 offsetMatrix;
    private FishEyeMode fishEyeMode;
    protected float width, height;
    protected int widthSegments, heightSegments;
    private Vector3.Axis axis;
    private boolean hasSecondLens;
    private boolean withColors;
    protected int drawMode;

    public FishEyeSphere3(FishEyeMode fishEyeMode, float radius, int widthSegments, int heightSegments, Matrix4 rotationMatrix, Matrix4 offsetMatrix) {
        // Defaults are the Z axis, a second lens, no vertex colors and drawMode 1.
        this(fishEyeMode, radius, widthSegments, heightSegments, Vector3.Axis.Z, true, false, 1, rotationMatrix, offsetMatrix);
    }

    public FishEyeSphere3(FishEyeMode fishEyeMode, float radius, int widthSegments, int heightSegments, Vector3.Axis axis, boolean hasSecondLens, boolean withColors, int drawMode, Matrix4 rotationMatrix, Matrix4 offsetMatrix) {
        super(widthSegments, heightSegments);
        this.rotationMatrix = rotationMatrix;
        this.offsetMatrix = offsetMatrix;
        this.fishEyeMode = fishEyeMode;
        this.width = radius * 2;
        this.height = radius;
        this.widthSegments = widthSegments;
        this.heightSegments = heightSegments;
        this.axis = axis;
        this.hasSecondLens = hasSecondLens;
        this.withColors = withColors;
        this.drawMode = drawMode;

        // Runs before buildGeometry, so the forced single-lens, colored setup is what gets built.
        if (DEBUG) {
            mDrawingMode = 3;
            this.hasSecondLens = false;
            this.withColors = true;
            setTransparent(false);
            setColor(0xffffff);
        }

        // Must come last because it reads every field set above.
        buildGeometry();
    }

    /**
     * Walks the grid in the same column-major order as the vertex loop, so the UV for vertex (i,
     * j) lands at index (i·(heightSegments+1)+j)·2. The array must hold at least that many floats.
     */
    private void computeLensUVs(Matrix4 matrix, IFishEyeLens lens, float[] textureCoordinates) {
        // Undoes the lens mounting: a fixed −90° about Y, then the negated pitch, yaw and roll.
        final Matrix4 rotation = new Matrix4();
        rotation.rotate(Vector3.Y, -90);
        rotation.rotate(Vector3.Y, -lens.getPitchAngle());
        rotation.rotate(Vector3.Z, -lens.getYawAngle());
        rotation.rotate(Vector3.X, -lens.getRollAngle());

        int index = 0;
        for (int i = 0; i <= widthSegments; i++) {
            for (int j = 0; j <= heightSegments; j++) {
                // With heightSegments = 4, j = 0 gives t = 0 and z = −1, while j = 4 gives t = π
                // and z = 1. Likewise i = 0 gives p = 2π and i = widthSegments gives p = 0, so
                // longitude decreases across the columns.
                double t = (double) j / heightSegments * PI;
                double z = -Math.cos(t);
                double tempXY = Math.sin(t);
                double p = (1D - (double) i / widthSegments) * (2 * PI);
                double x = Math.cos(p) * tempXY;
                double y = Math.sin(p) * tempXY;
                Vector3 v = new Vector3(x, y, z);

                // 按旋转矩阵进行旋转
                rotationMatrix.rotateVector(v);

                // 额外计算偏移量
                offsetMatrix.rotateVector(v);

                matrix.rotateVector(v);
                rotation.rotateVector(v);

                // Angle between the rotated direction and the lens axis (+Z), from 0 to π.
                double theta = Math.atan2(Math.sqrt(v.x * v.x + v.y * v.y), v.z);

                // 限制最大角度
                double beta = Math.min(theta, Math.toRadians((lens.getBlendWidth() + 180.0f) / 2.f + 10.f));
                double fi = Math.atan2(v.y, v.x);

                // lens.map takes degrees. Dividing by the mapped half field of view makes a
                // direction at exactly half the FOV land at radius centerR from the lens center.
                beta = lens.map(beta / Math.PI * 180);
                beta = beta / lens.map(lens.getFieldOfView() / 2);

                double r = beta * lens.getCenterR();
                double lx = r * Math.cos(fi) + lens.getCenterX();
                double ly = r * Math.sin(fi) + lens.getCenterY();
                // Dividing by the source image size turns pixel positions into normalized texture
                // coordinates.
                textureCoordinates[index++] = (float) lx / lens.getOriginWidth();
                textureCoordinates[index++] = (float) ly / lens.getOriginHeight();
            }
        }
    }

    /**
     * Lens 1 fills the first array with no extra turn; lens 0 fills the second after an extra 180°
     * about Z, so each lens covers the opposite half of the sphere.
     */
    private void fillLensUVs(float[] firstLensUVs, float[] secondLensUVs) {
        IFishEyeLens lens = fishEyeMode.getLens(1);
        computeLensUVs(new Matrix4(), lens, firstLensUVs);

        IFishEyeLens lens2 = fishEyeMode.getLens(0);
        Matrix4 rotationMatrix2 = new Matrix4();
        rotationMatrix2.rotate(Vector3.Axis.Z, 180);
        computeLensUVs(rotationMatrix2, lens2, secondLensUVs);
    }

    private void buildGeometry() {
        // 顶点数
        int vertexCount = (widthSegments + 1) * (heightSegments + 1);
        // 顶点
        float[] vertices = new float[vertexCount * 3];
        // 纹理坐标
        float[] textureCoordinates;
        float[] secondTextureCoordinates;
        float[] normals = new float[vertexCount * 3];
        // 颜色
        float[] colors;


        int offset;
        // 生成顶点
        for (int i = 0, offset1 = 0; i <= widthSegments; i++) {
            for (int j = 0; j <= heightSegments; j++, offset1 += 3) {
                float x = (float) i / widthSegments - 0.5F;
                x *= width;
                float y = (float) j / heightSegments - 0.5F;
                y *= height;
                // An axis other than X, Y or Z leaves the position at zero.
                if (axis == Vector3.Axis.X) {
                    vertices[offset1] = 0;
                    vertices[offset1 + 1] = x;
                    vertices[offset1 + 2] = y;
                } else if (axis == Vector3.Axis.Y) {
                    vertices[offset1] = x;
                    vertices[offset1 + 1] = 0;
                    vertices[offset1 + 2] = y;
                } else if (axis == Vector3.Axis.Z) {
                    vertices[offset1] = x;
                    vertices[offset1 + 1] = y;
                    vertices[offset1 + 2] = 0;
                }

                // The normal is the unit vector along the chosen axis.
                normals[offset1] = axis == Vector3.Axis.X ? 1 : 0;
                normals[offset1 + 1] = axis == Vector3.Axis.Y ? 1 : 0;
                normals[offset1 + 2] = axis == Vector3.Axis.Z ? 1 : 0;
            }
        }

        // 计算双鱼眼UV

        if (hasSecondLens) {
            // Without a second lens no texture coordinates are produced at all.
            textureCoordinates = new float[vertexCount * 2];
            secondTextureCoordinates = new float[vertexCount * 2];
            fillLensUVs(textureCoordinates, secondTextureCoordinates);
        } else {
            textureCoordinates = null;
            secondTextureCoordinates = null;
        }

        // 计算顶点数据索引
        offset = (heightSegments + 1);
        // Each grid cell becomes two triangles, so it needs six indices.
        int indexCount = 0, indices[] = new int[widthSegments * heightSegments * 6];
        for (int i = 0; i < widthSegments; i++) {
            for (int j = 0; j < heightSegments; j++) {
                // i0 and i1 are neighbours along j in column i, and i2 and i3 are the same rows in
                // column i + 1. With offset 5, cell (0, 0) gives 0, 1, 5 and 6.
                int i0 = i * offset + j;
                int i1 = i0 + 1;

                int i2 = (i + 1) * offset + j;
                int i3 = i2 + 1;

                // The Y-axis branch lists the same two triangles in the opposite vertex order,
                // which flips their winding.
                if (axis == Vector3.Axis.X || axis == Vector3.Axis.Z) {
                    indices[indexCount++] = i2;
                    indices[indexCount++] = i3;
                    indices[indexCount++] = i0;

                    indices[indexCount++] = i3;
                    indices[indexCount++] = i1;
                    indices[indexCount++] = i0;
                } else {
                    indices[indexCount++] = i2;
                    indices[indexCount++] = i0;
                    indices[indexCount++] = i3;

                    indices[indexCount++] = i3;
                    indices[indexCount++] = i0;
                    indices[indexCount++] = i1;
                }
            }
        }

        // All vertices are colored white
        if (withColors) {
            // Four floats per vertex, in RGBA order.
            colors = new float[vertexCount * 4];

            for (int i = 0, l = colors.length; i < l; i += 4) {
                colors[i] = 1.0f;
                colors[i + 1] = 1.0f;
                colors[i + 2] = 1.0f;
                colors[i + 3] = 1.0f;

            }
        } else {
            colors = null;
        }

        // The first lens's UVs go in as the primary texture coordinates.
        setData(vertices, normals, textureCoordinates, colors, indices, true);
        // The second lens's coordinates go into the second texture coordinate buffer.
        if (secondTextureCoordinates != null) {
            // Buffers are created again so the second UV set gets its own buffer; this only
            // happens when a second lens was built.
            rightTexCoords = secondTextureCoordinates;
            createBuffers();
        }
    }

    public void setFishEyeMode(FishEyeMode fishEyeMode) {
        // 镜头改变
        if (this.fishEyeMode != null && fishEyeMode != null && !this.fishEyeMode.equals(fishEyeMode)) {
            this.fishEyeMode = fishEyeMode;
            // Flags the UVs as stale; updateUVs is what rebuilds them.
            setUVsDirty(true);
        }
    }

    /**
     * Only stored; it takes effect the next time the UVs are computed.
     */
    public void setRotationMatrix(Matrix4 rotationMatrix) {
        this.rotationMatrix = rotationMatrix;
    }

    /**
     * Copies each array into a direct, native-order float buffer (4 bytes per float) and
     * overwrites the existing texture buffers starting at offset 0.
     */
    public void updateTexCoordBuffers(float[] firstLensUVs, float[] secondLensUVs) {
        final ByteBuffer vb1 = ByteBuffer.allocateDirect(firstLensUVs.length * 4);
        vb1.order(ByteOrder.nativeOrder());
        FloatBuffer textureCoordBuffer = vb1.asFloatBuffer();
        textureCoordBuffer.put(firstLensUVs);
        mGeometry.changeBufferData(mGeometry.getTexCoordBufferInfo(), textureCoordBuffer, 0);

        final ByteBuffer vb2 = ByteBuffer.allocateDirect(secondLensUVs.length * 4);
        vb2.order(ByteOrder.nativeOrder());
        FloatBuffer textureCoordBuffer2 = vb2.asFloatBuffer();
        textureCoordBuffer2.put(secondLensUVs);
        mGeometry.changeBufferData(rightTexCoordBuffer, textureCoordBuffer2, 0);
    }

    /**
     * Returns freshly computed UVs, with [0] from lens 1 and [1] from lens 0, each holding two
     * floats per vertex.
     */
    public float[][] getLensUVs() {
        int size = (heightSegments + 1) * (widthSegments + 1) * 2;
        final float[] firstLensUVs = new float[size];
        final float[] secondLensUVs = new float[size];
        fillLensUVs(firstLensUVs, secondLensUVs);
        return new float[][]{firstLensUVs, secondLensUVs};
    }

    public float getWidth() {
        return width;
    }

    public void setOffsetMatrix(Matrix4 offsetMatrix) {
        this.offsetMatrix = offsetMatrix;
    }

    public float getHeight() {
        return height;
    }

    @Override
    protected void updateUVs() {
        final float[][] lensUVs = getLensUVs();
        updateTexCoordBuffers(lensUVs[0], lensUVs[1]);
    }
}
