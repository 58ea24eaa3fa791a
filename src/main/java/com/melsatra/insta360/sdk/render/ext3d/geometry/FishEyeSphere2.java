/*
 * Builds a flat grid mesh for dual-fisheye playback and, for every grid vertex, computes a texture
 * coordinate into each of two lens images plus a pair of blend weights. Each vertex (y, x) is
 * turned into a unit-sphere direction and rotated. It is then either projected through a lens
 * model in computeLensUvs or looked up in SeamlessWorker's maps in createSeamlessUvs, depending on
 * SeamlessWorker.canUseSeamless(). Results go into the inherited leftTexCoords, rightTexCoords and
 * blendAlphas arrays. buildMesh uploads them once, and updateUVs recomputes and re-uploads them
 * when the base class finds its dirty flag set.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.util.Log;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.render.util.BlendCurve;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.math.vector.Vector3.Axis;

/**
 * 双鱼眼球面网格, 生成顶点、左右贴图坐标和混合alpha值
 */
public class FishEyeSphere2 extends SegmentedGeometry {

    private final float PI = 3.1415927f;

    private static String className = FishEyeSphere2.class.getName();

    protected float width;
    protected float height;
    protected int lodLevel;

    private Vector3.Axis axis;
    private boolean generateUvs;
    private boolean hasColors;
    private Matrix4 leftRotation;
    private Matrix4 rightRotation;
    private FishEyeMode fishEyeMode;

    public FishEyeSphere2(FishEyeMode fishEyeMode, float radius, int segmentsW, int segmentsH,
                          Matrix4 leftRotation, Matrix4 rightRotation) {
        super(segmentsW, segmentsH);
        this.leftRotation = leftRotation;
        this.rightRotation = rightRotation;
        this.fishEyeMode = fishEyeMode;
        // The grid is twice as wide as high, e.g. radius 1 gives x in [-1, 1] and y in [-0.5,
        // 0.5].
        this.width = radius * 2.0f;
        this.height = radius;
        // axis is only ever set to Z, so buildMesh always puts vertices in the z = 0 plane with +Z
        // normals and uses the X/Z winding.
        this.axis = Axis.Z;
        this.generateUvs = true;
        this.hasColors = false;
        this.lodLevel = 1;
        // Must come after the assignments above, because createUvs inside buildMesh reads the
        // rotations and fishEyeMode.
        buildMesh();
    }

    /**
     * @param blendWidth 重叠区域
     * @param angle 该点纬度
     */
    private float computeBlend(float blendWidth, float angle) {
        // Converts the latitude to degrees and ramps from 1 to 0 across a band of blendWidth
        // degrees centred on 90°. With blendWidth 10, 85° gives (5 + 90 - 85) / 10 = 1, 90° gives
        // 0.5 and 95° gives 0. Values outside the band are clamped before BlendCurve shapes the
        // ramp.
        float result = (float) ((blendWidth / 2.0 + 90 - (angle / Math.PI * 180)) / blendWidth);
        result = Math.min(1.0f, Math.max(0.0f, result));
        result = BlendCurve.apply(result);
        return result;
    }

    /**
     * 一个小半球的uv点生成算法
     * @param FEMRotate 如果生成的是fishEyeM的uv坐标, 需要矩阵旋转
     * @param lens 鱼眼镜头模型
     * @param coords 需要设置的uv坐标数组
     * @param computeALpha 是否算alpha值
     */
    private void computeLensUvs(Matrix4 FEMRotate, IFishEyeLens lens, float[] coords, boolean computeALpha){

        // 镜头姿态旋转
        Matrix4 auxRotationMatrix = new Matrix4();
        // The lens pose is composed as a fixed -90° about Y, then the negated pitch, yaw and roll;
        // latitude below is measured from +Z after this rotation.
        auxRotationMatrix.rotate(Vector3.Y, -90);
        auxRotationMatrix.rotate(Vector3.Y, -lens.getPitchAngle());
        auxRotationMatrix.rotate(Vector3.Z, -lens.getYawAngle());
        auxRotationMatrix.rotate(Vector3.X, -lens.getRollAngle());

        int pointIndex = 0;
        int alphaIndex = 0;

        // Same y-outer, x-inner order as buildMesh, so output entry k belongs to grid vertex k;
        // both indices advance by two per point.
        for (int y = 0; y <= widthSegments; y++) {
            for (int x = 0; x <= heightSegments; x++) {
                // x gives the polar angle from 0 to π, with dz = -cos placing x = 0 at the -Z
                // pole, and y gives the azimuth from 2π down to 0.
                double FEMTheta = PI * ((double) x / heightSegments);  // 0到180度
                double FEMZethay = 2 * PI * ((1. - (double) y / widthSegments)); // 三维xy

                double dz = -Math.cos(FEMTheta);
                double t = Math.sin(FEMTheta);
                double dx = t * Math.cos(FEMZethay);
                double dy = t * Math.sin(FEMZethay);
                Vector3 transedPos = new Vector3(dx, dy, dz);

                // Both stitching rotations are applied to every point, in this order, before the
                // per-call rotation and the lens pose.
                leftRotation.rotateVector(transedPos);
                rightRotation.rotateVector(transedPos);
                FEMRotate.rotateVector(transedPos); // 旋转后的点
                auxRotationMatrix.rotateVector(transedPos);

                double pointLatitude = Math.atan2(Math.sqrt(transedPos.x * transedPos.x + transedPos.y * transedPos.y), transedPos.z); // 纬度, 0到π

                // Only the left-lens pass asks for alpha; otherwise the right pass would overwrite
                // the same blendAlphas slots.
                if(computeALpha){
                    float alpha = computeBlend(lens.getBlendWidth(), (float) pointLatitude);
                    blendAlphas[alphaIndex++] = alpha;
                    blendAlphas[alphaIndex++] = 1 - alpha;
                }

                // Longitude is taken before the clamp below, so the clamp changes only the radius.
                // With blendWidth 10 the cap is 105°.
                double pointLongitude = Math.atan2(transedPos.y, transedPos.x); // 经度
                pointLatitude = Math.min(pointLatitude, Math.toRadians((lens.getBlendWidth() + 180.0f) / 2 + 10)); // 限制在 (180 + 重叠宽度) / 2 + 10 度以内

                // The mapped latitude is scaled so that half the field of view lands getCenterR()
                // pixels from the image centre, then placed around that centre at the point's
                // longitude.
                double r = lens.map(180 * (pointLatitude / Math.PI)) / lens.map(lens.getFieldOfView() / 2) // 到了这里,就是个圆了
                        * lens.getCenterR();
                double v = r * Math.sin(pointLongitude) + lens.getCenterY();                      // y分量 center是中点
                double u = r * Math.cos(pointLongitude) + lens.getCenterX();                      // x分量

                coords[pointIndex++] = (float) u / lens.getOriginWidth();                                // 归一化
                coords[pointIndex++] = (float) v / lens.getOriginHeight();                               // 归一化
            }
        }
    }

    private void buildMesh() {
        int vertexOffset;
        // For example, 64 x 32 segments give 65 x 33 = 2145 vertices and 64 x 32 x 6 = 12288
        // indices.
        int numVertices = (widthSegments + 1) * (heightSegments + 1);
        int numIndices = widthSegments * heightSegments * 6;

        float[] vertices = new float[3 * numVertices];
        float[] normals = new float[3 * numVertices];
        int[] indices = new int[numIndices];

        /*
		 * Vertices, normals, colors.
		 */

        vertexOffset = 0;

        for (int y = 0; y <= widthSegments; y++) {
            for (int x = 0; x <= heightSegments; x++) {
                float u = ((float) y / widthSegments - .5f) * width;
                float v = ((float) x / heightSegments - .5f) * height;

                if (axis == Axis.X) {
                    vertices[vertexOffset + 0] = 0.0f;
                    vertices[vertexOffset + 1] = u;
                    vertices[vertexOffset + 2] = v;
                } else if (axis == Axis.Y) {
                    vertices[vertexOffset + 0] = u;
                    vertices[vertexOffset + 1] = 0.0f;
                    vertices[vertexOffset + 2] = v;
                } else if (axis == Axis.Z) {
                    vertices[vertexOffset + 0] = u;
                    vertices[vertexOffset + 1] = v;
                    vertices[vertexOffset + 2] = 0.0f;
                }

                normals[vertexOffset + 0] = (axis == Axis.X) ? 1 : 0;
                normals[vertexOffset + 1] = (axis == Axis.Y) ? 1 : 0;
                normals[vertexOffset + 2] = (axis == Axis.Z) ? 1 : 0;

                vertexOffset += 3;
            }
        }

        /*
		 * UVs.
		 */
        if (generateUvs) {
            // Must run before setData, which takes leftTexCoords directly, and before
            // createBuffers, which reads the right coordinates and alphas.
            createUvs();
        }

        /*
		 * Indices.
		 */

        int indexOffset;
        int vertexIndex0, vertexIndex1, vertexIndex2, vertexIndex3;

        vertexOffset = 0;
        indexOffset = 0;

        // Cell (y, x) uses vertex k = y·(heightSegments + 1) + x, its neighbour k + 1, and the
        // matching pair in the next column. For example, heightSegments 2 gives cells 0,1,3,4 and
        // 1,2,4,5.
        for (int y = 0; y < widthSegments; y++) {
            for (int x = 0; x < heightSegments; x++) {
                vertexIndex0 = vertexOffset;
                vertexIndex1 = vertexIndex0 + 1;
                vertexIndex2 = vertexOffset + heightSegments + 1;
                vertexIndex3 = vertexIndex2 + 1;

                if (axis == Axis.X || axis == Axis.Z) {
                    indices[indexOffset + 0] = vertexIndex2;
                    indices[indexOffset + 1] = vertexIndex3;
                    indices[indexOffset + 2] = vertexIndex0;
                    indices[indexOffset + 3] = vertexIndex3;
                    indices[indexOffset + 4] = vertexIndex1;
                    indices[indexOffset + 5] = vertexIndex0;
                } else {
                    indices[indexOffset + 0] = vertexIndex2;
                    indices[indexOffset + 1] = vertexIndex0;
                    indices[indexOffset + 2] = vertexIndex3;
                    indices[indexOffset + 3] = vertexIndex3;
                    indices[indexOffset + 4] = vertexIndex0;
                    indices[indexOffset + 5] = vertexIndex1;
                }

                indexOffset += 6;
                vertexOffset += 1;
            }

            // Skip last vertex of row because we already created a face with it.
            vertexOffset += 1;
        }

        /*
		 * Colors.
		 */

        float[] colors = null;

        // hasColors is always false here, so colors stays null.
        if (hasColors) {
            colors = new float[numVertices * 4];

            int numColors = colors.length;
            for (int i = 0; i < numColors; i += 4) {
                colors[i] = colors[i + 1] = colors[i + 2] = colors[i + 3] = 1.0f;
            }
        }

        /*
		 * Creation.
		 */

        setData(vertices, normals, leftTexCoords, colors, indices, true);
        // Registers the right-lens coordinates and alphas as extra GL buffers beside the geometry
        // set above, and passes their handles to any listener.
        createBuffers();
    }

    private void createUvs() {
        Log.i("xym", "createUVs begin");
        if (!SeamlessWorker.getInstance().canUseSeamless()) { // 不能用无缝
            Log.i("xym", "use normal method createUVs");
            // Lens index 1 feeds the left coordinates and the alphas; index 0 feeds the right
            // coordinates.
            IFishEyeLens lens = fishEyeMode.getLens(1);
            computeLensUvs(new Matrix4(), lens, leftTexCoords, true);

            lens = fishEyeMode.getLens(0);
            // 右半球 z轴旋转180
            Matrix4 auxRotationMatrix = new Matrix4();
            auxRotationMatrix.rotate(Axis.Z, 180);
            computeLensUvs(auxRotationMatrix, lens, rightTexCoords, false);
        } else { // 这里处理无缝
            Log.i("xym", "use seamless method createUVs");
            long start = System.currentTimeMillis();
            createSeamlessUvs();
            Log.i("SeamlessWorker ", "create uv:" + (System.currentTimeMillis() - start) + " MS");
        }
    }

    /**
     * Applies only the two stitching rotations, with no lens pose, then turns the direction into
     * sphere coordinates. sphereU runs from 1 down to 0 with longitude and sphereV from 0 to 1
     * with latitude; e.g. longitude π/2 and latitude π/2 give (0.75, 0.5).
     */
    private void createSeamlessUvs(){
        int pointIndex1 = 0;
        int pointIndex2 = 0;
        int alphaIndex = 0;
        for (int y = 0; y <= widthSegments; y++) {
            for (int x = 0; x <= heightSegments; x++) {
                double FEMTheta = PI * ((double) x / heightSegments); // 0到180度
                double FEMZethay = 2 * PI * ((1. - (double) y / widthSegments)); // 三维xy

                double dz = -Math.cos(FEMTheta);
                double t = Math.sin(FEMTheta);
                double dx = t * Math.cos(FEMZethay);
                double dy = t * Math.sin(FEMZethay);
                Vector3 transedPos = new Vector3(dx, dy, dz);

                leftRotation.rotateVector(transedPos);
                rightRotation.rotateVector(transedPos);

                double pointLatitude = Math.atan2(Math.sqrt(transedPos.x * transedPos.x +
                        transedPos.y * transedPos.y), transedPos.z); // 纬度, 0到π
                double pointLongitude = Math.atan2(transedPos.y, transedPos.x); // 经度

                // atan2 returns (-π, π]; adding 2π and taking the remainder gives [0, 2π), so -π/2
                // becomes 3π/2.
                pointLongitude = (pointLongitude + 2 * PI) % (2 * PI);
                pointLatitude = (pointLatitude + PI) % PI;

                float sphereU = 1.0f - (float) pointLongitude / (2 * PI);        // 渲染的uv
                float sphereV = (float) pointLatitude / PI;                       // 渲染的uv

                float[] texCoord1 = SeamlessWorker.getInstance().leftMap(sphereU, sphereV);
                leftTexCoords[pointIndex1++] = texCoord1[0];
                leftTexCoords[pointIndex1++] = texCoord1[1];

                float[] texCoord2 = SeamlessWorker.getInstance().rightMap(sphereU, sphereV);
                rightTexCoords[pointIndex2++] = texCoord2[0];
                rightTexCoords[pointIndex2++] = texCoord2[1];

                // Only the first element of the alpha map's result is used; it is curved and
                // stored as a pair just as in the lens path.
                float alpha = SeamlessWorker.getInstance().leftAlphaMap(sphereU, sphereV)[0];
                alpha = BlendCurve.apply(alpha);
                blendAlphas[alphaIndex++] = alpha;
                blendAlphas[alphaIndex++] = 1 - alpha;
            }
        }
    }

    public void setFishEyeMode(FishEyeMode fishEyeMode){
        // The mode is replaced only when both the old and new values are non-null and differ.
        // Nothing is recomputed here, so the new lenses apply on the next createUvs, e.g. after
        // setUVsDirty(true).
        if(null != this.fishEyeMode && null != fishEyeMode && !this.fishEyeMode.equals(fishEyeMode)) {
            this.fishEyeMode = fishEyeMode;
        }
    }

    /**
     * Both rotation setters only store the matrix; createUvs reads it on its next run.
     */
    public void setLeftRotation(Matrix4 rotation) {
        leftRotation = rotation;
    }
    public void setRightRotation(Matrix4 rotation) {
        rightRotation = rotation;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected void updateUVs() {
        // Called from SegmentedGeometry.render when the dirty flag is set: refills all three
        // arrays, then overwrites their GL buffers in place.
        createUvs();
        updateBuffers();
    }

}
