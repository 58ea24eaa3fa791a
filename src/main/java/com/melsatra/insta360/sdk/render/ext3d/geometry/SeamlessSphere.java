/*
 * Builds a latitude–longitude sphere whose vertices carry texture coordinates into two fisheye
 * lens images, plus a pair of blend weights in blendAlphas. createUVs chooses between two paths.
 * When SeamlessWorker can be used, createSeamlessUVs turns each direction into equirectangular u,v
 * and looks up both lenses' coordinates and the left weight. Otherwise fillLensUVs projects
 * through each lens model and derives weights from the angle off the lens axis. uvToVector goes
 * the other way, from a lens-image point back to a sphere position; lens mode and matrices affect
 * UVs only when updateUVs runs.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.render.util.BlendCurve;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import java.util.Stack;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

/**
 * 无缝拼接球体，可根据鱼眼模式和镜头参数自动拼接
 */
public class SeamlessSphere extends SegmentedGeometry {

    private FishEyeMode lensMode;
    private final float pi = (float)Math.PI;

    private float radius;

    private boolean generateUVs;
    private boolean hasColors;
    private Matrix4 postMatrix;
    private Matrix4 preMatrix;

    public SeamlessSphere(float radius, int longitudeSegments, int latitudeSegments, FishEyeMode mode, Matrix4 preM, Matrix4 postM) {
        this(radius, longitudeSegments, latitudeSegments, true, false, mode, preM, postM);
    }

    public SeamlessSphere(float radius, int longitudeSegments, int latitudeSegments, boolean generateUV, boolean generateColors, FishEyeMode mode, Matrix4 preM, Matrix4 postM) {
        super(longitudeSegments, latitudeSegments);
        this.lensMode = mode;

        this.preMatrix = preM;
        this.postMatrix = postM;
        this.radius = radius;
        this.generateUVs = generateUV;
        this.hasColors = generateColors;

        if (DEBUG) {
            mDrawingMode = GLES20.GL_LINE_STRIP;
            generateUVs = false;
            hasColors = true;
            setTransparent(false);
            setColor(0xffffff);
        }
        buildGeometry();
    }

    /**
     * Gives the distance in pixels from the lens center to the normalized point; for example,
     * origin width 2000, u = 0.75 and centerX 1000 give px = 500.
     */
    private double pixelRadius(float u, float v, IFishEyeLens lens) {
        float px = lens.getOriginWidth() * u;
        float py = lens.getOriginHeight() * v;

        px -= lens.getCenterX();
        py -= lens.getCenterY();

        return Math.sqrt(px * px + py * py);
    }

    /**
     * Inverts the lens projection by bisection over angles in degrees from 0 to half the field of
     * view. It looks for an angle whose mapped radius, scaled to centerR as in fillLensUVs, is
     * within 1e-4 of sR, and the comparison assumes map grows with angle. When nothing matches,
     * for instance when sR is larger than centerR, the bounds cross and 0 is returned.
     */
    private double findAngle(IFishEyeLens lens,double sR){
        double left = 0;
        double right = lens.getFieldOfView() / 2;
        double mid = 0;

        while (left <= right) {
            mid = (left + right) / 2.0;

            //地图投影得到半径
            double mapR = lens.map(mid) / lens.map(lens.getFieldOfView() / 2)*lens.getCenterR();

            if(Math.abs(mapR-sR)<1e-4) {
                return mid;
            }

            if(mapR<sR) {
                // The 1e-8 nudges shrink the interval even when mid equals one of its ends, so the
                // loop ends.
                left = mid+1e-8;
            }else {
                right = mid-1e-8;
            }

        }

        return 0;
    }

    /**
     * Besides the u,v pairs, when needBlend is set it writes this lens's weight and its complement
     * into blendAlphas for each vertex, in the same ring order. uvs and blendAlphas therefore each
     * need two floats per vertex.
     */
    private void fillLensUVs(Matrix4 mat, IFishEyeLens lens, float[] uvs, boolean needBlend) {
        Matrix4 mm = new Matrix4();
        mm.rotate(Vector3.Y,-90);
        mm.rotate(Vector3.Y, -lens.getPitchAngle());
        mm.rotate(Vector3.Z, -lens.getYawAngle());
        mm.rotate(Vector3.X, -lens.getRollAngle());

        int index = 0;
        int skyAlphaIndex = 0;
        for (int latitude = 0; latitude <= heightSegments; latitude++) {

            double angle = (double) latitude / heightSegments * pi;

            double sintheta = Math.sin(angle);
            double costheta = Math.cos(angle);

            for (int longitude = 0; longitude <= widthSegments; longitude++) {

                double angle2 = (double) longitude / widthSegments * (2 * pi);

                double sinphi = Math.sin(angle2);
                double cosphi = Math.cos(angle2);

                //vertex
                double x0 = sintheta * cosphi;
                double z0 = sintheta * sinphi;
                double y0 = costheta;

                Vector3 position = new Vector3(x0,z0,y0);

                // 依次应用前置、后置、镜头间和镜头姿态旋转
                preMatrix.rotateVector(position);
                postMatrix.rotateVector(position);
                mat.rotateVector(position);
                mm.rotateVector(position);

                // At this point mapR is the angle from +Z in radians, which is what blendAlpha
                // expects; it is converted to degrees and passed through lens.map only afterwards.
                double mapR = Math.atan2(Math.sqrt(position.x * position.x + position.y * position.y), position.z);

                if (needBlend) {

                    float alpha = blendAlpha(lens.getBlendWidth(),(float)mapR);
                    blendAlphas[skyAlphaIndex++] = alpha;
                    blendAlphas[skyAlphaIndex++] = 1-alpha;
                }

                double theta = Math.atan2(position.y,position.x);

                // Dividing by the mapped half field of view puts the field-of-view edge exactly
                // centerR pixels from the lens center.
                double mapMaxR = lens.map(lens.getFieldOfView()/2);

                mapR = mapR / Math.PI * 180;
                mapR = lens.map(mapR);

                mapR = mapR / mapMaxR * lens.getCenterR();

                double x = mapR * Math.cos(theta);
                double y = mapR * Math.sin(theta);

                x = x + lens.getCenterX();
                y = y + lens.getCenterY();

                uvs[index++] = (float) x / lens.getOriginWidth();
                uvs[index++] = (float) y / lens.getOriginHeight();

            }
        }
    }

    /**
     * edge is a width in degrees and theta an angle in radians, and the ramp is centered on 90°.
     * With edge 10, the result is 1 at 85°, 0.5 at 90° and 0 at 95°; it is clamped to 0..1 before
     * BlendCurve shapes it.
     */
    private float blendAlpha(float edge,float theta) {
        //边界是1
        float res = (edge / 2.0f + 90.0f - (float) (theta / Math.PI * 180)) / edge;

        res = Math.min(1,res);
        res = Math.max(0,res);
        return BlendCurve.apply(res);
    }

    /**
     * Picks the lens whose image center is nearest in pixels to the point; on a tie the lower
     * index wins, and with no lenses the result is -1.
     */
    private int findLensIndex(float u,float v) {
        double rrr = Double.MAX_VALUE;
        int findI = -1;
        for (int i = 0; i < lensMode.getLensCount();i++) {
            IFishEyeLens l = lensMode.getLens(i);
            double pixelR = pixelRadius(u, v, l);
            if (pixelR < rrr) {
                rrr = pixelR;
                findI = i;
            }
        }
        return findI;
    }

    private void buildGeometry() {

        // Each ring repeats its first vertex at longitude 2π. Rows beside the poles add one
        // triangle per quad and the other rows add two, so indicesNum assumes heightSegments of at
        // least 2.
        int vertexNum = (widthSegments + 1) * (heightSegments + 1);
        int indicesNum = widthSegments * 2 * (heightSegments - 1) * 3;

        float[] vertices = new float[vertexNum * 3];
        float[] normals = new float[vertexNum * 3];
        int[] indices = new int[indicesNum];

        float[] colors = null;

        int position = 0;
        int quadsIndex = 0;

        float sc = 1.0f/radius;

        for (int latitude = 0; latitude <= heightSegments; latitude++) {

            float angle = (pi * latitude / heightSegments);

            float sintheta = (float)Math.sin(angle);
            float costheta= (float)Math.cos(angle);

            float y0 = -radius * costheta;
            float h = radius * sintheta;

            for (int longitude = 0; longitude <= widthSegments; longitude++) {

                float angle2 = (2 * pi * longitude / widthSegments);

                float sinphi = (float)Math.sin(angle2);
                float cosphi = (float)Math.cos(angle2);

                float x0 = h * cosphi;
                float z0 = h * sinphi;

                //vertex
                normals[position] = x0 * sc;
                vertices[position++] = x0;

                normals[position] = -y0 * sc;
                vertices[position++] = -y0;

                normals[position] = z0 * sc;
                vertices[position++] = z0;

                if (longitude > 0 && latitude > 0) {

                    int aV1 = (widthSegments + 1) * latitude + longitude;
                    int bV1 = (widthSegments + 1) * latitude + longitude - 1;
                    int cV1 = (widthSegments + 1) * (latitude - 1) + longitude - 1;
                    int dV1 = (widthSegments + 1) * (latitude - 1) + longitude;

                    // On the last ring a and b coincide at the bottom pole, so only a-c-d is
                    // emitted; on the first ring c and d share the top pole, so only a-b-c is
                    // emitted.
                    if (latitude == heightSegments) {
                        indices[quadsIndex++] = aV1;
                        indices[quadsIndex++] = cV1;
                        indices[quadsIndex++] = dV1;
                    } else if (latitude ==1 ) {
                        indices[quadsIndex++] = aV1;
                        indices[quadsIndex++] = bV1;
                        indices[quadsIndex++] = cV1;
                    } else {
                        indices[quadsIndex++] = aV1;
                        indices[quadsIndex++] = bV1;
                        indices[quadsIndex++] = cV1;

                        indices[quadsIndex++] = aV1;
                        indices[quadsIndex++] = cV1;
                        indices[quadsIndex++] = dV1;
                    }
                }
            }
        }

        // createUVs fills the inherited leftTexCoords in place, so it must run before setData
        // passes that array on.
        if (generateUVs) {
            createUVs();
        }

        if (hasColors) {
            int colorNum = vertexNum * 4;
            colors = new float[colorNum];
            for (int i = 0; i < colorNum; i += 4) {
                colors[i] = 1;
                colors[i + 1] = 1;
                colors[i + 2] = 1;
                colors[i + 3] = 1;
            }
        }

        setData(vertices, normals, leftTexCoords, colors, indices, true);
        createBuffers();
    }

    /**
     * Both paths fill leftTexCoords, rightTexCoords and blendAlphas in place. In the fallback path
     * mat is identity for lens 1 and is rotated 180° about Z before lens 0, and only the lens 1
     * pass writes blend weights.
     */
    private  void createUVs(){
        Log.i("xym","createUVs begin");
        if(!SeamlessWorker.getInstance().canUseSeamless()) {
            Log.i("xym","use normal method createUVs");
            IFishEyeLens lens = lensMode.getLens(1);

            Matrix4 mat = new Matrix4();
            fillLensUVs(mat,lens,leftTexCoords,true);

            IFishEyeLens rLens = lensMode.getLens(0);

            mat.rotate(Vector3.Axis.Z, 180);

            fillLensUVs(mat,rLens,rightTexCoords, false);
        }else {
            Log.i("xym","use seamless method createUVs");
            long startTime = System.currentTimeMillis();
            createSeamlessUVs();
            long endTime = System.currentTimeMillis();
            Log.i("SeamlessWorker", " create uv:" + (endTime - startTime) + " MS");
        }
    }

    /**
     * Only the pre and post rotations are applied here; the per-lens placement comes from
     * SeamlessWorker's maps, which take equirectangular u,v.
     */
    private void createSeamlessUVs() {
        int index = 0;
        int rIndex = 0;

        int aIndex = 0;

        for (int latitude = 0; latitude <= heightSegments; latitude++) {

            double angle = (double) latitude / heightSegments * pi;

            double sintheta = Math.sin(angle);
            double costheta = Math.cos(angle);

            for (int longitude = 0; longitude <= widthSegments; longitude++) {

                double angle2 = (double) longitude / widthSegments * (2 * pi);

                double sinphi = Math.sin(angle2);
                double cosphi = Math.cos(angle2);

                //vertex
                double x0 = sintheta * cosphi;
                double z0 = sintheta * sinphi;
                double y0 = costheta;

                Vector3 position = new Vector3(x0,z0,y0);

                // 应用前置、后置旋转
                preMatrix.rotateVector(position);
                postMatrix.rotateVector(position);

                double mapR = Math.atan2(Math.sqrt(position.x * position.x + position.y * position.y), position.z);

                double theta = Math.atan2(position.y, position.x);

                // u is the azimuth wrapped into 0..2π, scaled to 0..1 and mirrored; v is the angle
                // from +Z divided by π. For example, theta = -π/2 wraps to 3π/2, giving 0.75 and
                // then u = 0.25, and an angle of π/2 gives v = 0.5.
                float u = (float) ((theta + 2 * pi) % (2 * pi));
                u /= 2 * pi;
                u = 1-u;
                float v = (float) ((mapR + pi) % pi);
                v /= pi;

                float[] lUv = SeamlessWorker.getInstance().leftMap(u, v);

                leftTexCoords[index++] = lUv[0];
                leftTexCoords[index++] = lUv[1];

                float[] rUv = SeamlessWorker.getInstance().rightMap(u, v);

                rightTexCoords[rIndex++] = rUv[0];
                rightTexCoords[rIndex++] = rUv[1];

                // Only the first component of the left alpha lookup is used, and the right lens
                // gets its complement.
                float rawAlpha = SeamlessWorker.getInstance().leftAlphaMap(u,v)[0];
                rawAlpha = BlendCurve.apply(rawAlpha);

                blendAlphas[aIndex++] = rawAlpha;
                blendAlphas[aIndex++] = 1-rawAlpha;

            }
        }
    }

    /**
     * 点击屏幕对应到球体上交点
     * @param x 点击屏幕x坐标（像素）
     * @param y 点击屏幕y坐标（像素）
     * @param viewport 渲染区域的数据
     * @return 交点集
     */
    public synchronized Stack<Vector3> unprojectScreen(double x, double y, int[] viewport){
        // Returns null before a mesh exists or when there is no viewport; otherwise the stack
        // holds the hits in the order the intersection returns them, and it is empty when there
        // are none. The click position is divided by viewport[2] and viewport[3], the width and
        // height in the OpenGL viewport layout.
        if (mGeometry == null || mGeometry.getNumVertices() <= 0 || viewport == null) {
            return null;
        }
        org.rajawali3d.math.d ray = org.rajawali3d.math.d.a(x / viewport[2], y / viewport[3], mVPMatrix);
        Stack<Vector3> vecStack = new Stack<>();
        Vector3 vec3Array[] = org.rajawali3d.math.d.a(ray,this.getPosition(),this.radius);
        if (vec3Array != null) {
            for (Vector3 currVec3 : vec3Array) {
                vecStack.add(currVec3);
            }
        }
        return vecStack;
    }

    /**
     * 鱼眼纹理坐标对应到球体上的3d空间位置
     * @return 球体上的3d空间位置，找不到镜头时为null
     */
    public Vector3 uvToVector(float u, float v) {
        Vector3 ret = null;
        Log.i("fffff","uv:"+u+";"+v);
        // -1 means the current mode has no lenses.
        int index = findLensIndex(u, v);
        if (index == -1) {
            return ret;
        }

        IFishEyeLens lens = lensMode.getLens(index);

        double r = pixelRadius(u, v, lens);
        Log.i("fffff","radius:"+r);

        double dx = u * lens.getOriginWidth() - lens.getCenterX();
        double dy = v * lens.getOriginHeight() - lens.getCenterY();

        double theta = Math.atan2(dy, dx);
        Log.i("sssssss"," theta:"+theta);

        // findAngle returns degrees; a radius it cannot match yields 0, which places the point on
        // the lens axis.
        double phi = findAngle(lens, r);
        phi = Math.toRadians(phi);
        Log.i("sssssss","phi:"+phi+" r:"+r);

        // Places the point at the sphere radius, with phi measured from +Z and theta as the
        // azimuth, mirroring the forward projection in fillLensUVs.
        float z = radius * (float) Math.cos(phi);

        float sr = radius * (float) Math.sin(phi);
        float x = sr * (float) Math.cos(theta);
        float y = sr * (float) Math.sin(theta);

        ret = new Vector3(x, y, z);
        Log.i("sssssss"," x:"+x+" y :"+y+" z:"+z);

        // Rebuilds the lens-pose rotation used in fillLensUVs and applies its inverse. The pre and
        // post matrices are not undone, so the result is in the frame reached after those two
        // rotations.
        Matrix4 lens_mat = new Matrix4();

        lens_mat.rotate(Vector3.Y,-90);
        lens_mat.rotate(Vector3.Y, -lens.getPitchAngle());
        lens_mat.rotate(Vector3.Z, -lens.getYawAngle());
        lens_mat.rotate(Vector3.X, -lens.getRollAngle());

        lens_mat.inverse();
        lens_mat.rotateVector(ret);

        // Lens 0 was projected with an extra 180° turn about Z, so that turn is inverted; for any
        // other lens mat stays identity.
        Matrix4 mat = new Matrix4();
        if (index == 0) {
            mat.rotate(Vector3.Axis.Z, 180);
        }
        mat.inverse();
        mat.rotateVector(ret);
        return ret;
    }

    /**
     * @param mode 要展示的全景图模型类型
     */
    public void setLensMode(FishEyeMode mode){
        // A null mode is ignored. Nothing is marked for recomputation, so new lenses appear only
        // after updateUVs.
        if (mode != null) {
            this.lensMode = mode;
        }
    }

    /**
     * As with setLensMode, these matrices change the UVs only on the next updateUVs.
     */
    public void setPreMatrix(Matrix4 m){
        this.preMatrix = m;
    }

    public void setPostMatrix(Matrix4 m) {
        this.postMatrix = m;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected void updateUVs() {
        // Recomputes coordinates and weights in the inherited arrays, then updateBuffers pushes
        // them; positions and indices stay as built.
        createUVs();
        updateBuffers();
    }
}
