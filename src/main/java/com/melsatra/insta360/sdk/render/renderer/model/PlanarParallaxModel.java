/*
 * Stacks one FishEyeStitchPlane per lens of the source's FishEyeMode vertically and gives each
 * lens its own image and video material built from the parallax stitch shader. Unlike the other
 * planar models, the uniforms are set once through UniformParamMaterial when the materials are
 * built, not recomputed per draw, so the plane size captured then stays fixed. initModel must run
 * before initMaterial because the sizes come from holders[0]. updateModel later swaps each plane's
 * lens in place.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeStitchPlane;
import com.melsatra.insta360.sdk.render.ext3d.shader.UniformParamMaterial;
import com.melsatra.insta360.sdk.render.util.CameraUtils;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.RawShaderLoader;

public class PlanarParallaxModel extends PlanarRenderModel {

    public PlanarParallaxModel(String textureId) {
        this(textureId, 2);
    }

    public PlanarParallaxModel(String textureId, int textureCount) {
        super(textureId, textureCount);

        // Replaces the camera the parent built with a square one, width by width; for example, a
        // count of 2 becomes height 2, width 4 and a 4 by 4 camera. The five-argument constructor
        // keeps the parent's camera.
        camera = CameraUtils.createScreenCamera(textureId, (int) width, (int) width);
    }

    public PlanarParallaxModel(String textureId, float width, float height, int screenWidth, int screenHeight) {
        super(textureId, width, height, screenWidth, screenHeight);
    }

    @Override
    public void initMaterial(String textureId, ISource source) {
        FishEyeMode fishEyeMode = source.getTextureVO();

        // The array sizes follow the lens count, matching the holders that initModel creates from
        // the same mode.
        imageMaterials = new Material[fishEyeMode.getLensCount()];
        videoMaterials = new Material[fishEyeMode.getLensCount()];
        for (int i = 0; i < fishEyeMode.getLensCount(); i++) {
            VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
            String imageFragmentShaderString = RawShaderLoader.fetch(R.raw.stitch_parallax_plane_image_fragment_shader);
            UniformParamMaterial imageFragmentShader = new UniformParamMaterial(imageFragmentShaderString);


            String videoFragmentShaderString = ShaderConverter.toVideoShader(imageFragmentShaderString);
            UniformParamMaterial videoFragmentShader = new UniformParamMaterial(videoFragmentShaderString);

            vertexShader.setNeedsBuild(false);
            imageFragmentShader.setNeedsBuild(false);
            videoFragmentShader.setNeedsBuild(false);

            // Every lens takes its size from holders[0], read once here; uClipAngle is a fixed
            // 200.
            imageFragmentShader.setUniform("uWidth", ((FishEyeStitchPlane) holders[0]).getWidth());
            imageFragmentShader.setUniform("uHeight", ((FishEyeStitchPlane) holders[0]).getHeight());
            imageFragmentShader.setUniform("uClipAngle", 200f);

            // One rotation instance, -90 degrees about Y, is handed to both shaders of this lens.
            Matrix4 matrix4 = new Matrix4();
            matrix4.rotate(Vector3.Y, -90);
            imageFragmentShader.setUniform("uRotMat", matrix4);

            videoFragmentShader.setUniform("uWidth", ((FishEyeStitchPlane) holders[0]).getWidth());
            videoFragmentShader.setUniform("uHeight", ((FishEyeStitchPlane) holders[0]).getHeight());
            videoFragmentShader.setUniform("uClipAngle", 200f);

            videoFragmentShader.setUniform("uRotMat", matrix4);

            // Colour influence 0 leaves the colour to the fragment shader; both materials share
            // this lens's vertex shader.
            Material material = new Material(vertexShader, imageFragmentShader);
            material.setColorInfluence(0);
            imageMaterials[i] = material;

            material = new Material(vertexShader, videoFragmentShader);
            material.setColorInfluence(0);
            videoMaterials[i] = material;
        }
    }

    @Override
    public void initModel(ISource source) {
        FishEyeMode fishEyeMode = source.getTextureVO();
        holders = new Object3D[fishEyeMode.getLensCount()];
        for (int i = 0; i < fishEyeMode.getLensCount(); i++) {
            // Each plane gets its own lens description and the model height, with 100 and 50 as
            // fixed arguments.
            holders[i] = new FishEyeStitchPlane(fishEyeMode.getLens(i), height, 100, 50);
            holders[i].setTransparent(true);
            addChildByTag("plane", holders[i]);
            // Offsets the planes by one height per lens, starting at minus half a height: with
            // height 2 and two lenses they sit at y -1 and 1.
            holders[i].setY(height * i - height / 2.0f);
            holders[i].setDoubleSided(mDoubleSided);
            holders[i].setBackSided(mBackSided);
        }
    }

    @Override
    public void updateModel(ISource source) {
        super.updateModel(source);
        if (source != null) {
            // The loop length comes from holders, which initModel sized from the lens count at
            // that time, so lens i of the new source replaces the lens on plane i; holders must
            // already exist.
            for (int i = 0; i < holders.length; i++) {
                ((FishEyeStitchPlane) holders[i]).setLens(source.getTextureVO().getLens(i));
            }
        }
    }
}
