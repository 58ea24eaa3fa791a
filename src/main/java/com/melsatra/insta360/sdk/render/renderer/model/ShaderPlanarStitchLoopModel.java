/*
 * Draws a planar stitch as three side-by-side planes, each with a material whose fragment shader
 * reads a two-lens fish-eye mode as uniforms on every draw. initModel and updateModel read the
 * fish-eye mode and derive per-lens offset rotations and mapping parameters through
 * computeOffsets. initMaterial builds image and video shader variants that read those fields, plus
 * width, height and the pre/post matrices, at draw time. Because the shaders read fields rather
 * than copies, a later updateModel changes what the existing materials upload without rebuilding
 * them. Lens 1 feeds the "left" uniforms and lens 0 the "right" ones.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.util.RawShaderLoader;

public class ShaderPlanarStitchLoopModel extends PlanarRenderModel {
    /**
     * Null until computeOffsets runs; the shaders read these fields on every draw.
     */
    private Matrix4 leftOffsetMatrix = null;
    private Matrix4 rightOffsetMatrix = null;
    private double[] mapParams = null;
    private float[] mapParamsFloat = null;
    private FishEyeMode fishEyeMode;

    public ShaderPlanarStitchLoopModel(String materialTag, float layerCount) {
        super(materialTag, layerCount);
    }

    @Override
    public void initModel(ISource renderSource) {
        fishEyeMode = renderSource.getTextureVO();

        computeOffsets();

        // Three holders, so initMaterial creates three image and three video materials.
        holders = new Object3D[3];

        for (int i = 0; i < holders.length; ++i) {
            holders[i] = new Plane(width, height, DEFAULT_SEGMENTS_W, DEFAULT_SEGMENTS_H);
            holders[i].setTransparent(true);
            addChildByTag("plane." + i, holders[i]);
            holders[i].setBackSided(mBackSided);
            // With width w the planes sit at x = -w, 0 and w, side by side with the middle one
            // centred.
            holders[i].setX((i - 1) * width);
            holders[i].setDoubleSided(mDoubleSided);
        }

    }

    private void computeOffsets() {
        // Rotations are applied in a fixed order (a base -90 about Y, then minus pitch about Y,
        // minus yaw about Z, minus roll about X); reordering them gives a different matrix because
        // rotations do not commute.
        leftOffsetMatrix = new Matrix4();
        // Lens 1 supplies the left offset, matching the left uniforms in the shaders.
        IFishEyeLens leftLens = fishEyeMode.getLens(1);
        // offset by pitch
        leftOffsetMatrix.rotate(Vector3.Y, -90.0);
        leftOffsetMatrix.rotate(Vector3.Y, -leftLens.getPitchAngle());
        // offset by yaw
        leftOffsetMatrix.rotate(Vector3.Z, -leftLens.getYawAngle());
        // offset by roll
        leftOffsetMatrix.rotate(Vector3.X, -leftLens.getRollAngle());

        rightOffsetMatrix = new Matrix4();
        IFishEyeLens rightLens = fishEyeMode.getLens(0);
        // offset by pitch
        rightOffsetMatrix.rotate(Vector3.Y, -90.0);
        rightOffsetMatrix.rotate(Vector3.Y, -rightLens.getPitchAngle());
        // offset by yaw
        rightOffsetMatrix.rotate(Vector3.Z, -rightLens.getYawAngle());
        // offset by roll
        rightOffsetMatrix.rotate(Vector3.X, -rightLens.getRollAngle());
        // Mapping parameters come from lens 0 only and need at least 5 entries: indices 0 to 3 go
        // up as one vec4 and index 4 goes up as a separate float.
        mapParams = fishEyeMode.getLens(0).getMapParams();

        // Four floats make setUniform4fv send exactly one vec4 (length / 4 = 1).
        mapParamsFloat = new float[]{(float) mapParams[0], (float) mapParams[1], (float) mapParams[2], (float) mapParams[3]};
    }

    @Override
    public void initMaterial(String materialTag, ISource renderSource) {
        renderSource.getTextureVO();
        imageMaterials = new Material[holders.length];
        videoMaterials = new Material[holders.length];

        for (int i = 0; i < holders.length; ++i) {
            // This value is captured once when the material is built, so unlike the fields, a
            // later updateModel does not change uBlendAngle.
            float leftyaw = fishEyeMode.getLens(0).getBlendWidth();
            // Shader stuff
            Matrix4 leftRotationMatrix = new Matrix4();

            // The left rotation stays identity and the right one is a fixed 180 about Z; both are
            // captured locals and never change after build.
            Matrix4 rightRotationMatrix = new Matrix4();
            rightRotationMatrix.rotate(Vector3.Z, 180.0);

            // Each holder gets its own shader objects built the same way, so all three planes
            // receive identical uniforms and differ only in plane position.
            VertexShader vertexShader = new VertexShader(R.raw.stitch_plane_image_vertex_shader_with_uv_blend);

            String fs = RawShaderLoader.fetch(R.raw.stitch_plane_image_fragment_shader_with_uv_blend);
            FragmentShader targetShader = new FragmentShader(fs) {
                @Override
                public void applyParams() {
                    super.applyParams();

                    if (curTexture != null) {
                        setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture).getFloatValues());
                    }

                    // width and height are read on each draw, as are preMatrix and postMatrix
                    // below, so setPreMatrix and setPostMatrix take effect on the next frame.
                    setUniform1f("uWidth", width);
                    setUniform1f("uHeight", height);
                    setUniform1f("uBlendAngle", leftyaw);
                    setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());

                    setUniformMatrix4fv("uLeftRotMat", leftRotationMatrix.getFloatValues());
                    setUniformMatrix4fv("uLeftOffsetMatrix", leftOffsetMatrix.getFloatValues());
                    setUniform1f("uLeftCircleCenterX", fishEyeMode.getLens(1).getCenterX());
                    setUniform1f("uLeftCircleCenterY", fishEyeMode.getLens(1).getCenterY());
                    setUniform1f("uLeftCircleRadius", fishEyeMode.getLens(1).getCenterR());
                    setUniform1f("uLeftFov", fishEyeMode.getLens(1).getFieldOfView());

                    setUniformMatrix4fv("uRightRotMat", rightRotationMatrix.getFloatValues());
                    setUniformMatrix4fv("uRightOffsetMatrix", rightOffsetMatrix.getFloatValues());
                    setUniform1f("uRightCircleCenterX", fishEyeMode.getLens(0).getCenterX());
                    setUniform1f("uRightCircleCenterY", fishEyeMode.getLens(0).getCenterY());
                    setUniform1f("uRightCircleRadius", fishEyeMode.getLens(0).getCenterR());
                    setUniform1f("uRightFov", fishEyeMode.getLens(0).getFieldOfView());
                    setUniform1f("uOriginWidth", fishEyeMode.getLens(0).getOriginWidth());
                    setUniform1f("uOriginHeight", fishEyeMode.getLens(0).getOriginHeight());

                    setUniform4fv("uMapParams", mapParamsFloat);
                    setUniform1f("uMapParams4", (float) mapParams[4]);
                }
            };
            String glesShader = ShaderConverter.convert(fs);
            // Same uniforms as the image variant in a different order; order is irrelevant because
            // each is set by name.
            FragmentShader videoGLESShader = new FragmentShader(glesShader) {
                @Override
                public void applyParams() {
                    super.applyParams();

                    if (curTexture != null) {
                        setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture).getFloatValues());
                    }
                    setUniform1f("uWidth", width);
                    setUniform1f("uHeight", height);
                    setUniform1f("uBlendAngle", leftyaw);

                    setUniformMatrix4fv("uLeftRotMat", leftRotationMatrix.getFloatValues());
                    setUniformMatrix4fv("uRightRotMat", rightRotationMatrix.getFloatValues());

                    setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());

                    setUniformMatrix4fv("uLeftOffsetMatrix", leftOffsetMatrix.getFloatValues());
                    setUniform1f("uLeftCircleCenterX", fishEyeMode.getLens(1).getCenterX());
                    setUniform1f("uLeftCircleCenterY", fishEyeMode.getLens(1).getCenterY());
                    setUniform1f("uLeftCircleRadius", fishEyeMode.getLens(1).getCenterR());
                    setUniform1f("uLeftFov", fishEyeMode.getLens(1).getFieldOfView());

                    setUniformMatrix4fv("uRightOffsetMatrix", rightOffsetMatrix.getFloatValues());
                    setUniform1f("uRightCircleCenterX", fishEyeMode.getLens(0).getCenterX());
                    setUniform1f("uRightCircleCenterY", fishEyeMode.getLens(0).getCenterY());
                    setUniform1f("uRightCircleRadius", fishEyeMode.getLens(0).getCenterR());
                    setUniform1f("uRightFov", fishEyeMode.getLens(0).getFieldOfView());
                    setUniform1f("uOriginWidth", fishEyeMode.getLens(0).getOriginWidth());
                    setUniform1f("uOriginHeight", fishEyeMode.getLens(0).getOriginHeight());

                    setUniform4fv("uMapParams", mapParamsFloat);
                    setUniform1f("uMapParams4", (float) mapParams[4]);
                }
            };

            vertexShader.setNeedsBuild(false);
            targetShader.setNeedsBuild(false);
            videoGLESShader.setNeedsBuild(false);

            Material targetMat = new Material(vertexShader, targetShader);
            targetMat.setColorInfluence(0);
            imageMaterials[i] = targetMat;

            Material videoMat = new Material(vertexShader, videoGLESShader);
            videoMat.setColorInfluence(0);
            videoMaterials[i] = videoMat;
        }
    }

    @Override
    public void updateModel(ISource renderSource) {
        // If super runs initModel here, computeOffsets has already run once, and the lines below
        // recompute it from the same source.
        super.updateModel(renderSource);
        fishEyeMode = renderSource.getTextureVO();

        // The existing materials pick up the new matrices and parameters because their applyParams
        // read these fields.
        computeOffsets();
    }
}
