/*
 * Builds a latitude–longitude sphere mesh and works out, for each vertex, where its direction
 * falls in each of two fisheye lens images, giving one texture-coordinate set per lens.
 * buildGeometry fills positions, unit normals and triangle indices. computeUVs then runs
 * fillLensUVs twice: once for lens 1 with no extra rotation, giving the primary set, and once for
 * lens 0 turned 180° about Z, giving rightTexCoords. The pre and post matrices and the lens mode
 * are read only while UVs are computed. Changing them has no effect until updateUVs recomputes
 * both sets and uploads them through uploadTexCoords.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.opengl.GLES20;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

/**
 * 鱼眼专用球面
 */
public class FishEyeSphere extends SegmentedGeometry {

    private FishEyeMode lensMode;
    private final float pi = (float) Math.PI;
    private int longitudeSegments;
    private int latitudeSegments;
    private float radius;

    private boolean generateUVs;
    private boolean hasColors;
    private Matrix4 postMatrix;
    private Matrix4 preMatrix;
    public static float maxU = Float.MIN_VALUE;
    public static float minU = Float.MAX_VALUE;

    public FishEyeSphere(float radius, int longitudeSegments, int latitudeSegments, FishEyeMode mode, Matrix4 preM, Matrix4 postM) {
        this(radius, longitudeSegments, latitudeSegments, true, false, mode, preM, postM);
    }

    public FishEyeSphere(float radius, int longitudeSegments, int latitudeSegments, boolean generateUV, boolean generateColors, FishEyeMode mode, Matrix4 preM, Matrix4 postM) {
        super(longitudeSegments, latitudeSegments);
        this.lensMode = mode;

        this.preMatrix = preM;
        this.postMatrix = postM;
        this.radius = radius;
        this.longitudeSegments = longitudeSegments;
        this.latitudeSegments = latitudeSegments;
        this.generateUVs = generateUV;
        this.hasColors = generateColors;

        // In debug mode the sphere is drawn as an opaque white line strip with no texture
        // coordinates, so rUvs stays null and the second coordinate set is never assigned here.
        if (DEBUG) {
            mDrawingMode = GLES20.GL_LINE_STRIP;
            generateUVs = false;
            hasColors = true;
            setTransparent(false);
            setColor(0xffffff);
        }
        buildGeometry();
    }

    private void buildGeometry() {

        // Each ring repeats its first vertex at longitude 2π, hence longitudeSegments + 1 per
        // ring. The index count assumes latitudeSegments of at least 2: the rows beside the poles
        // add one triangle per quad and every other row adds two. For example, 4 longitude and 3
        // latitude segments give 4 + 8 + 4 = 16 triangles, or 48 indices.
        int vertexNum = (longitudeSegments + 1) * (latitudeSegments + 1);
        int indicesNum = longitudeSegments * 2 * (latitudeSegments - 1) * 3;

        float[] vertices = new float[vertexNum * 3];
        float[] normals = new float[vertexNum * 3];
        int[] indices = new int[indicesNum];

        float[] colors = null;
        float[] lUvs = null;
        float[] rUvs = null;

        int position = 0;
        int quadsIndex = 0;

        float sc = 1.0f/radius;

        for (int latitude = 0; latitude <= latitudeSegments; latitude++) {

            float angle = (pi * latitude / latitudeSegments);

            float sintheta = (float) Math.sin(angle);
            float costheta = (float) Math.cos(angle);

            // y0 is negated when stored, so latitude 0 sits at +radius on Y and the last latitude
            // sits at -radius; multiplying by sc = 1/radius makes each normal the unit outward
            // direction.
            float y0 = -radius * costheta;
            float h = radius * sintheta;

            for (int longitude = 0; longitude <= longitudeSegments; longitude++) {

                float angle2 = (2 * pi * longitude / longitudeSegments);

                float sinphi= (float) Math.sin(angle2);
                float cosphi = (float) Math.cos(angle2);

                float x0 = h * cosphi;
                float z0 = h * sinphi;

                //vertex
                normals[position] = x0 * sc;
                vertices[position++] = x0;

                normals[position] = -y0 * sc;
                vertices[position++] = -y0;

                normals[position] = z0 * sc;
                vertices[position++] = z0;

                // a and b are this ring's vertices at this longitude and the previous one; c and d
                // are the same two longitudes one ring up.
                if (longitude > 0 && latitude > 0) {

                    int aV1 = (longitudeSegments + 1) * latitude + longitude;
                    int bV1 = (longitudeSegments + 1) * latitude + longitude - 1;
                    int cV1 = (longitudeSegments + 1) * (latitude - 1) + longitude - 1;
                    int dV1 = (longitudeSegments + 1) * (latitude - 1) + longitude;

                    // On the last ring every vertex is the bottom pole, so a and b coincide and
                    // only a-c-d has area; on the first ring c and d share the top pole, so only
                    // a-b-c is kept.
                    if (latitude == latitudeSegments) {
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

        if (generateUVs) {
            int uvNum = (latitudeSegments + 1) * (longitudeSegments + 1) * 2;
            lUvs = new float[uvNum];
            rUvs = new float[uvNum];
            computeUVs(lUvs,rUvs);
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
        setData(vertices, normals, lUvs, colors, indices, true);
        // The right lens's coordinates go into the second texture coordinate buffer.
        if (rUvs != null) {
            rightTexCoords = rUvs;
            createBuffers();
        }
    }

    /**
     * Writes one u,v pair per vertex in the mesh's ring-by-ring order, so uvs must hold
     * (latitudeSegments+1)*(longitudeSegments+1)*2 floats. mm is a fixed -90° turn about Y
     * followed by the negated pitch, yaw and roll of the lens.
     */
    private void fillLensUVs(Matrix4 mat,IFishEyeLens lens,float[] uvs){
        Matrix4 mm = new Matrix4();
        mm.rotate(Vector3.Y,-90);

        mm.rotate(Vector3.Y, -lens.getPitchAngle());
        mm.rotate(Vector3.Z, -lens.getYawAngle());
        mm.rotate(Vector3.X, -lens.getRollAngle());

        int index = 0;

        for (int latitude = 0; latitude <= latitudeSegments; latitude++) {

            double angle = (double) latitude / latitudeSegments * pi;

            double sintheta = Math.sin(angle);
            double costheta = Math.cos(angle);

            for (int longitude = 0; longitude <= longitudeSegments; longitude++) {

                double angle2 = (double) longitude / longitudeSegments * (2 * pi);

                double sinphi = Math.sin(angle2);
                double cosphi = Math.cos(angle2);

                //vertex
                double x0 = sintheta * cosphi;
                double z0 = sintheta * sinphi;
                double y0 = costheta;

                // The polar axis of this unit direction is Z, not the Y used for the mesh
                // positions.
                Vector3 position = new Vector3(x0,z0,y0);

                // 依次应用前置、后置、镜头间和镜头姿态旋转
                preMatrix.rotateVector(position);
                postMatrix.rotateVector(position);
                mat.rotateVector(position);
                mm.rotateVector(position);

                // r is the angle in radians between the rotated direction and +Z, from 0 to π;
                // theta is its azimuth around Z.
                double r = Math.atan2(Math.sqrt(position.x*position.x+position.y*position.y),position.z);
                double theta = Math.atan2(position.y,position.x);

                // lens.map takes degrees. Dividing by the mapped half field of view puts a
                // direction at the field-of-view edge exactly centerR pixels from the image
                // center: with a 200° lens, r = 100° gives mapR = centerR.
                double mapR = lens.map(r/Math.PI*180);
                double mapMaxR = lens.map(lens.getFieldOfView()/2);

                mapR = mapR/mapMaxR*lens.getCenterR();

                double x = mapR * Math.cos(theta);
                double y = mapR * Math.sin(theta);

                x = x+lens.getCenterX();
                y = y+lens.getCenterY();

                uvs[index++] = (float) x / lens.getOriginWidth();
                uvs[index++] = (float) y / lens.getOriginHeight();

            }
        }
    }

    /**
     * Order matters here: mat is still identity for the first call and is rotated 180° about Z
     * only afterwards.
     */
    private void computeUVs(float[] lUvs, float[] rUvs) {
        IFishEyeLens lens = lensMode.getLens(1);
        Matrix4 mat = new Matrix4();
        fillLensUVs(mat,lens,lUvs);

        IFishEyeLens rLens = lensMode.getLens(0);

        mat.rotate(Vector3.Axis.Z, 180);

        fillLensUVs(mat,rLens,rUvs);
    }

    /**
     * Each array is copied into a direct native-order buffer at 4 bytes per float and written over
     * its GPU-side buffer from offset 0.
     */
    protected void uploadTexCoords(float[] uvs,float[] rUvs){

        FloatBuffer peerBuff = ByteBuffer.allocateDirect(uvs.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        peerBuff.put(uvs);
        mGeometry.changeBufferData(mGeometry.getTexCoordBufferInfo(), peerBuff, 0);

        FloatBuffer peerBuffR = ByteBuffer.allocateDirect(rUvs.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        peerBuffR.put(rUvs);
        mGeometry.changeBufferData(rightTexCoordBuffer, peerBuffR, 0);
    }

    /**
     * Neither setter marks the UVs dirty; a new matrix takes effect the next time updateUVs runs.
     */
    public void setPostMatrix(Matrix4 m) {
        this.postMatrix = m;
    }

    public void setPreMatrix(Matrix4 m){
        this.preMatrix = m;
    }

    /**
     * A null mode is ignored and the current lenses are kept.
     */
    public void updateLens(FishEyeMode mode) {
        if (mode != null) {
            this.lensMode = mode;
            setUVsDirty(true);
        }
    }

    @Override
    protected void updateUVs() {

        // Recomputes both coordinate sets into fresh arrays and replaces the uploaded data;
        // positions and indices are left as built.
        int uvNum = (latitudeSegments + 1) * (longitudeSegments + 1) * 2;
        float[] lUvs = new float[uvNum];
        float[] rUvs = new float[uvNum];
        computeUVs(lUvs, rUvs);
        uploadTexCoords(lUvs,rUvs);
    }

}
