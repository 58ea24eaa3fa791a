/*
 * Stereo panorama model with two spheres, each with an image and a video material built from the
 * same panoramic fragment shader. The materials differ only in an "index" uniform of 0 or 1, set
 * once when they are built. is3DModel reports the model as 3D.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.shader.UniformParamMaterial;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.util.RawShaderLoader;

public class SphericalPanoParallaxModel extends SphericalRenderModel {

    public SphericalPanoParallaxModel(String name) {
        super(name);
    }

    @Override
    public void initMaterial(String fileName, ISource source) {
        imageMaterials = new Material[2];
        videoMaterials = new Material[2];

        // 无参数用自定义uniform即可
        VertexShader vertexShader;
        // Each pass creates its own vertex shader and reloads the source, so the two indices never
        // share shader objects and each keeps its own fixed index uniform.
        for (int i = 0; i < 2; i++) {
            vertexShader = new VertexShader(R.raw.simple_vertex_shader);
            // 生成image使用的material
            String shader = RawShaderLoader.fetch(R.raw.pano_3d_image_fragment_shader);
            UniformParamMaterial imageFragmentShader = new UniformParamMaterial(shader);

            // 生成video使用的material
            String videoCompatibleShader = ShaderConverter.toVideoShader(shader);
            UniformParamMaterial videoFragmentShader = new UniformParamMaterial(videoCompatibleShader);

            vertexShader.setNeedsBuild(false);
            imageFragmentShader.setNeedsBuild(false);
            videoFragmentShader.setNeedsBuild(false);
            // The index is the loop counter, so materials at position i carry index i in both
            // arrays.
            imageFragmentShader.setUniform("index", i);
            videoFragmentShader.setUniform("index", i);
            Material material;
            material = new Material(vertexShader, imageFragmentShader);
            // 不应该受到灯光影响
            material.setColorInfluence(0);
            imageMaterials[i] = material;
    
            material = new Material(vertexShader, videoFragmentShader);
            // 不应该受到灯光影响
            material.setColorInfluence(0);
            videoMaterials[i] = material;        
        }
    }

    @Override
    public void initModel(ISource source) {
        holders = new Object3D[2];
        // Uses the same radius, segment counts and X flip as the single-sphere model, but without
        // its 90° Y turn or the back/double-sided settings.
        holders[0] = new Sphere(800.0f, 100, 50);
        holders[0].setScaleX(-1);
        holders[0].setTransparent(true);
        // Children are added by name, "sphere.0" and "sphere.1", matching their positions in
        // holders.
        addChildByName("sphere.0", holders[0]);

        holders[1] = new Sphere(800.0f, 100, 50);
        holders[1].setScaleX(-1);
        holders[1].setTransparent(true);
        addChildByName("sphere.1", holders[1]);
    }

    @Override
    public boolean is3DModel() {
        // Always true for this model.
        return true;
    }
}
