/*
 * Draws a dual-fisheye frame as a flat stitched plane, with the lens warping and seam blending
 * done in the fragment shader. initModel stores the source's lens description, derives per-lens
 * offset matrices and map parameters from it, and builds one subdivided plane. initMaterial builds
 * one image and one video material; on every draw their applyParams push those derived values,
 * each lens's circle, field of view and origin size, and the parent's pre/post matrices as
 * uniforms. Lens 1 feeds the "left" uniforms and lens 0 the "right" ones. initMaterial reads
 * textureVO at once, so initModel must have run first.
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

public class ShaderPlanarStitchModel extends PlanarRenderModel {
    /**
     * Lens description from the last source passed to initModel or updateModel. It is null before
     * then, and runPendingTasks, initMaterial and both applyParams bodies dereference it.
     */
    private FishEyeMode textureVO;

    public ShaderPlanarStitchModel(String name) {
        // Passes a pipeNum of 2 to the parent when none is given.
        this(name, 2);
    }

    public ShaderPlanarStitchModel(String name, int pipeNum) {
        super(name, pipeNum);
    }

    /**
     * Rebuilds both offset matrices from a fresh identity on each call, so repeated updates
     * replace the rotations instead of stacking on them. Each matrix gets a -90° turn about Y,
     * then undoes the lens's pitch about Y, its yaw about Z and its roll about X, in that order;
     * rotations don't commute, so reordering these calls changes the result.
     */
    private void runPendingTasks() {
        leftOffsetMatrix = new Matrix4();
        IFishEyeLens lens = textureVO.getLens(1);
        leftOffsetMatrix.rotate(Vector3.Y, -90);
        leftOffsetMatrix.rotate(Vector3.Y, -lens.getPitchAngle());
        leftOffsetMatrix.rotate(Vector3.Z, -lens.getYawAngle());
        leftOffsetMatrix.rotate(Vector3.X, -lens.getRollAngle());

        rightOffsetMatrix = new Matrix4();
        lens = textureVO.getLens(0);
        rightOffsetMatrix.rotate(Vector3.Y, -90);
        rightOffsetMatrix.rotate(Vector3.Y, -lens.getPitchAngle());
        rightOffsetMatrix.rotate(Vector3.Z, -lens.getYawAngle());
        rightOffsetMatrix.rotate(Vector3.X, -lens.getRollAngle());

        // Map parameters come from lens 0 only. The first four go into a float array for the vec4
        // uniform and the fifth is sent on its own as uMapParams4, so getMapParams must return at
        // least five values.
        mapParams = textureVO.getLens(0).getMapParams();
        floatMapParams = new float[] {(float) mapParams[0], (float) mapParams[1], (float) mapParams[2], (float) mapParams[3],};
    }

    /**
     * Filled by runPendingTasks and read by both shaders on each draw; they stay null until
     * initModel has run.
     */
    private Matrix4 leftOffsetMatrix = null;
    private Matrix4 rightOffsetMatrix = null;
    private double[] mapParams = null;
    private float[] floatMapParams = null;

    @Override
    public void initMaterial(String fileName, ISource source) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];
        // The blend width is captured once, when the materials are built. Later updateModel calls
        // refresh the offset matrices and lens circles that applyParams reads, but not this value.
        float blendWidth = textureVO.getLens(0).getBlendWidth();
        // The left rotation stays identity while the right one is a fixed 180° turn about Z.
        // Neither changes after the materials are built.
        Matrix4 leftRotMat = new Matrix4();
        Matrix4 rightRotMat = new Matrix4();
        rightRotMat.rotate(Vector3.Z, 180d);
        VertexShader vertexShader = new VertexShader(
                R.raw.stitch_plane_image_vertex_shader_with_uv_blend);
        // 生成image使用的material
        String shader = RawShaderLoader.fetch(R.raw.stitch_plane_image_fragment_shader_with_uv_blend);
        // applyParams runs each time the material is drawn. It sends the texture matrix only when
        // a texture is bound. Every other uniform is read fresh from the model's fields, so
        // changes to width, height or the pre/post matrices take effect without rebuilding the
        // material.
        FragmentShader imageFragmentShader = new FragmentShader(shader) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture)
                            .getFloatValues());
                }
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniform1f("uBlendAngle", blendWidth);
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uLeftRotMat", leftRotMat.getFloatValues());
                setUniformMatrix4fv("uLeftOffsetMatrix", leftOffsetMatrix.getFloatValues());
                setUniform1f("uLeftCircleCenterX", textureVO.getLens(1).getCenterX());
                setUniform1f("uLeftCircleCenterY", textureVO.getLens(1).getCenterY());
                setUniform1f("uLeftCircleRadius", textureVO.getLens(1).getCenterR());
                setUniform1f("uLeftFov", textureVO.getLens(1).getFieldOfView());
                setUniformMatrix4fv("uRightRotMat", rightRotMat.getFloatValues());
                setUniformMatrix4fv("uRightOffsetMatrix", rightOffsetMatrix.getFloatValues());
                setUniform1f("uRightCircleCenterX", textureVO.getLens(0).getCenterX());
                setUniform1f("uRightCircleCenterY", textureVO.getLens(0).getCenterY());
                setUniform1f("uRightCircleRadius", textureVO.getLens(0).getCenterR());
                setUniform1f("uRightFov", textureVO.getLens(0).getFieldOfView());
                setUniform1f("uOriginWidth", textureVO.getLens(0).getOriginWidth());
                setUniform1f("uOriginHeight", textureVO.getLens(0).getOriginHeight());
                setUniform4fv("uMapParams", floatMapParams);
                setUniform1f("uMapParams4", (float) mapParams[4]);
            }
        };

        // 生成video使用的material
        String videoCompatibleShader = ShaderConverter.toVideoShader(shader);
        // The video shader is converted from the same image source, so it declares the same
        // uniforms. Its applyParams sets the same set in a different order, which does not change
        // what reaches the GPU.
        FragmentShader videoFragmentShader = new FragmentShader(videoCompatibleShader) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture)
                            .getFloatValues());
                }
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniform1f("uBlendAngle", blendWidth);
                setUniformMatrix4fv("uLeftRotMat", leftRotMat.getFloatValues());
                setUniformMatrix4fv("uRightRotMat", rightRotMat.getFloatValues());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uLeftOffsetMatrix", leftOffsetMatrix.getFloatValues());
                setUniform1f("uLeftCircleCenterX", textureVO.getLens(1).getCenterX());
                setUniform1f("uLeftCircleCenterY", textureVO.getLens(1).getCenterY());
                setUniform1f("uLeftCircleRadius", textureVO.getLens(1).getCenterR());
                setUniform1f("uLeftFov", textureVO.getLens(1).getFieldOfView());
                setUniformMatrix4fv("uRightOffsetMatrix", rightOffsetMatrix.getFloatValues());
                setUniform1f("uRightCircleCenterX", textureVO.getLens(0).getCenterX());
                setUniform1f("uRightCircleCenterY", textureVO.getLens(0).getCenterY());
                setUniform1f("uRightCircleRadius", textureVO.getLens(0).getCenterR());
                setUniform1f("uRightFov", textureVO.getLens(0).getFieldOfView());
                setUniform1f("uOriginWidth", textureVO.getLens(0).getOriginWidth());
                setUniform1f("uOriginHeight", textureVO.getLens(0).getOriginHeight());
                setUniform4fv("uMapParams", floatMapParams);
                setUniform1f("uMapParams4", (float) mapParams[4]);
            }
        };

        // The shaders come from full raw sources, so Rajawali is told not to generate its own
        // shader code for them.
        vertexShader.setNeedsBuild(false);
        imageFragmentShader.setNeedsBuild(false);
        videoFragmentShader.setNeedsBuild(false);
        Material material;
        // Both materials share one vertex shader. A colour influence of 0 leaves only the texture
        // in the output.
        material = new Material(vertexShader, imageFragmentShader);
        material.setColorInfluence(0);
        imageMaterials[0] = material;

        material = new Material(vertexShader, videoFragmentShader);
        material.setColorInfluence(0);
        videoMaterials[0] = material;
    }

    @Override
    public void initModel(ISource source) {
        textureVO = source.getTextureVO();
        // textureVO has to be assigned before this call, because runPendingTasks reads both lenses
        // from it.
        runPendingTasks();
        holders = new Object3D[1];
        // The plane matches the model's width and height and is split into 100 by 50 segments,
        // giving the fragment shader a finely interpolated surface.
        holders[0] = new Plane(width, height, 100, 50);
        holders[0].setTransparent(true);
        addChildByTag("plane", holders[0]);
        // 也支持正反面
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);
    }

    @Override
    public void updateModel(ISource source) {
        // Lets the parent update first, then replaces the lens data and recomputes the offset
        // matrices and map parameters for the new source.
        super.updateModel(source);
        this.textureVO = source.getTextureVO();
        runPendingTasks();
    }
}
