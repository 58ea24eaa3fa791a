/*
 * Draws a fisheye source on a single FishEyeSphere3 mesh built from the lens data and the parent's
 * pre/post matrices, using a plain vertex shader and a stitching fragment shader. Here the lens
 * geometry lives in the mesh object, and the materials only get fixed width and blend-angle
 * uniforms. initMaterial casts holders[0] to read its width, so initModel must have run first.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere3;
import com.melsatra.insta360.sdk.render.ext3d.shader.UniformParamMaterial;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.util.RawShaderLoader;

public class SinglePlanarStitchModel extends PlanarRenderModel {

    public SinglePlanarStitchModel(String name) {
        this(name, 2);
    }

    public SinglePlanarStitchModel(String name, int pipeNum) {
        super(name, pipeNum);
    }

    @Override
    public void initMaterial(String fileName, ISource source) {
        FishEyeMode tvo = source.getTextureVO();
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);

        // 生成image使用的material
        String shader = RawShaderLoader.fetch(R.raw.stitch_single_plane_image_fragment_shader);
        UniformParamMaterial imageFragmentShader = new UniformParamMaterial(shader);

        // 生成video使用的material
        String videoCompatibleShader = ShaderConverter.toVideoShader(shader);
        UniformParamMaterial videoFragmentShader = new UniformParamMaterial(videoCompatibleShader);

        vertexShader.setNeedsBuild(false);
        imageFragmentShader.setNeedsBuild(false);
        videoFragmentShader.setNeedsBuild(false);
        // Width and blend angle are set once here. updateModel only swaps the mesh's fish-eye
        // mode, so these uniforms keep the values taken from the first source.
        imageFragmentShader.setUniform("uWidth", ((FishEyeSphere3) holders[0]).getWidth());
        imageFragmentShader.setUniform("uBlendAngle", tvo.getLens(0).getBlendWidth());
        videoFragmentShader.setUniform("uWidth", ((FishEyeSphere3) holders[0]).getWidth());
        videoFragmentShader.setUniform("uBlendAngle", tvo.getLens(0).getBlendWidth());
        Material material;
        material = new Material(vertexShader, imageFragmentShader);
        material.setColorInfluence(0);
        imageMaterials[0] = material;

        material = new Material(vertexShader, videoFragmentShader);
        material.setColorInfluence(0);
        videoMaterials[0] = material;
    }

    @Override
    public void initModel(ISource source) {
        FishEyeMode tvo = source.getTextureVO();
        // The holder array is typed FishEyeSphere3 so the casts in initMaterial and updateModel
        // hold.
        holders = new FishEyeSphere3[1];
        // Only the model height and a 100 by 50 segment count are passed; the width read back
        // through getWidth comes from FishEyeSphere3 itself.
        FishEyeSphere3 plane = new FishEyeSphere3(tvo, height, 100, 50, preMatrix, postMatrix);
        Insta360Log.i("PlanarStitchModel", "plane:" + plane.getWidth() + ";" + plane
                .getHeight());
        plane.setTransparent(true);
        holders[0] = plane;
        addChildByTag("plane", plane);
    }

    @Override
    public void updateModel(ISource source) {
        super.updateModel(source);
        // A null source skips the mesh update and keeps the previous mode, but super.updateModel
        // still receives it.
        if (source != null) {
            ((FishEyeSphere3) holders[0]).setFishEyeMode(source.getTextureVO());
        }
    }
}
