/*
 * Builds a two-sphere 3D stitch model in which each fish-eye sphere gets its own image and video
 * material, plus logo planes on its sides. initModel creates the two spheres, rotated about Z by
 * 90 and 270 degrees. initMaterial then reads those spheres, so it must run after initModel. It
 * hangs two logo planes on each sphere and builds one pair of stitch shaders per sphere, tagged
 * with that sphere's index and its lens blend width. updateModel pushes a new fish-eye mode into
 * both spheres.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere;
import com.melsatra.insta360.sdk.render.ext3d.shader.UniformParamMaterial;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.util.RawShaderLoader;

public class SphericalParallaxStitchModel extends SphericalRenderModel {

    /**
     * A value of -1 means no custom logo was given, and initMaterial then falls back to
     * R.raw.logo2.
     */
    private int logoResource = -1;

    public SphericalParallaxStitchModel(String name) {
        super(name);
    }

    public SphericalParallaxStitchModel(String name, int logoResource) {
        super(name);
        this.logoResource = logoResource;
    }

    /**
     * Makes a square plane of side size with 4 by 4 segments, turned ry degrees about Y and placed
     * at (x, y, z). Double-sided and transparent settings let the logo's alpha show from either
     * side.
     */
    private Plane createLogoPlane(float size, float x, float y, float z, Material material, float ry) {
        Plane plane = new Plane(size, size, 4, 4);
        plane.setDoubleSided(true);
        plane.setRotY(ry);
        plane.setX(x);
        plane.setY(y);
        plane.setZ(z);
        plane.setTransparent(true);
        plane.setMaterial(material);
        return plane;
    }

    @Override
    public void initMaterial(String shaderPrefix, ISource source) {
        Texture logoTexture = new Texture("logo", logoResource == -1 ? R.raw.logo2 : logoResource);
        Material logoMaterial = new Material();
        logoMaterial.setColor(0);
        {
            try {
                // If adding the texture throws, the exception is dropped and the material is still
                // used for the planes below.
                logoMaterial.addTexture(logoTexture);
            } catch (Exception e) {
            }
        }

        // Each sphere gets two planes 440 units wide (0.55 × 800), at x = -800 and x = +800, y 15,
        // z 165. They are turned -90 and 90 degrees about Y, and all four share one material.
        holders[0].addChild(createLogoPlane(0.55f * 800, -800, 15, 165, logoMaterial, -90));
        holders[0].addChild(createLogoPlane(0.55f * 800, 800, 15, 165, logoMaterial, 90));
        holders[1].addChild(createLogoPlane(0.55f * 800, -800, 15, 165, logoMaterial, -90));
        holders[1].addChild(createLogoPlane(0.55f * 800, 800, 15, 165, logoMaterial, 90));

        FishEyeMode fishEyeMode = source.getTextureVO();
        imageMaterials = new Material[holders.length];
        videoMaterials = new Material[holders.length];

        Insta360Log.i("TAG", "init material");
        for (int n = 0; n < holders.length; n++) {
            // The sphere index is wrapped by the lens count. With two lenses, sphere n uses lens
            // n; with a single lens, both spheres use lens 0.
            IFishEyeLens lens = fishEyeMode.getLens(n % fishEyeMode.getLensCount());
            VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);

            String imageFragStr = RawShaderLoader.fetch(R.raw.stitch_3d_image_fragment_shader);
            UniformParamMaterial imageFragShader = new UniformParamMaterial(imageFragStr);
            // The video shader is derived from the image shader text, so both keep the same
            // stitching logic and uniform names.
            String videoFragStr = ShaderConverter.toVideoShader(imageFragStr);
            UniformParamMaterial videoFragShader = new UniformParamMaterial(videoFragStr);

            // With needsBuild false the shader sources are used as written instead of being
            // assembled by the material's shader builder.
            vertexShader.setNeedsBuild(false);
            imageFragShader.setNeedsBuild(false);
            videoFragShader.setNeedsBuild(false);

            imageFragShader.setUniform("uBlendAngle", lens.getBlendWidth());
            // uIndex is 0 or 1 and lets the shared shader source tell which sphere it is drawing.
            imageFragShader.setUniform("uIndex", n);
            videoFragShader.setUniform("uBlendAngle", lens.getBlendWidth());
            videoFragShader.setUniform("uIndex", n);

            // The image and video materials share one vertex shader instance. Color influence 0
            // makes the output come from textures alone.
            Material imageMaterial = new Material(vertexShader, imageFragShader);
            imageMaterial.setColorInfluence(0);
            imageMaterials[n] = imageMaterial;

            Material videoMaterial = new Material(vertexShader, videoFragShader);
            videoMaterial.setColorInfluence(0);
            videoMaterials[n] = videoMaterial;
        }
    }

    @Override
    public void initModel(ISource source) {
        FishEyeMode fishEyeMode = source.getTextureVO();

        // Both spheres are built with the same arguments except their Z rotation, so they sit 180
        // degrees apart. setScaleX(-1) mirrors each along X.
        holders = new FishEyeSphere[2];

        Matrix4 matrix = new Matrix4();
        matrix.rotate(Vector3.Axis.Z, 90);
        FishEyeSphere sphere = new FishEyeSphere(800, 100, 50, fishEyeMode, matrix, postMatrix);
        sphere.setTransparent(true);
        sphere.setScaleX(-1);
        holders[0] = sphere;
        addChildByName("sphere." + 0, holders[0]);

        matrix = new Matrix4();
        matrix.rotate(Vector3.Axis.Z, 270);
        sphere = new FishEyeSphere(800, 100, 50, fishEyeMode, matrix, postMatrix);
        sphere.setTransparent(true);
        sphere.setScaleX(-1);
        holders[1] = sphere;
        addChildByName("sphere." + 1, holders[1]);

    }

    @Override
    public boolean is3DModel() {
        return true;
    }

    @Override
    public void updateModel(ISource source) {
        // The holders are cast to FishEyeSphere, which initModel guarantees. A null source leaves
        // the lens data unchanged.
        super.updateModel(source);

        if (source != null) {
            ((FishEyeSphere) holders[0]).updateLens(source.getTextureVO());
            ((FishEyeSphere) holders[1]).updateLens(source.getTextureVO());
        }
    }

}
