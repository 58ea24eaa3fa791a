/*
 * Tiles three identical flat planes in a row, each width by height, and gives each plane its own
 * pair of image and video materials built from the planar fragment shader. Both constructors make
 * width twice height, so with height 1 the planes sit at x -2, 0 and 2. Shader uniforms are pushed
 * on each draw from the model's current width, height, preMatrix and postMatrix.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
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

public class PlanarLoopModel extends PlanarRenderModel {

    /**
     * Grid resolution handed to each Plane: 100 by 50 unless the four-argument constructor
     * overrides it.
     */
    protected int segmentsWidth = 100;
    protected int segmentsHeight = 50;

    public PlanarLoopModel(String textureId, float height, int segmentsWidth, int segmentsHeight) {
        super(textureId, height);
        this.segmentsWidth = segmentsWidth;
        this.segmentsHeight = segmentsHeight;
    }

    public PlanarLoopModel(String textureId, float height) {
        super(textureId, height);
    }

    @Override
    public void initMaterial(String textureId, ISource source) {
        imageMaterials = new Material[3];
        videoMaterials = new Material[3];

        // Built three times so that each plane has separate material objects, though all use the
        // same shader source and the same 180-degree Z rotation.
        for (int i = 0; i < 3; i++) {
            final Matrix4 rotMatrix = new Matrix4();
            rotMatrix.rotate(Vector3.Z, 180);

            VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
            String imageFragmentShaderString = RawShaderLoader.fetch(R.raw.planar_image_fragment_shader);
            // Reads width, height and the matrices from the model at draw time, so later changes
            // to these fields reach the shader without rebuilding the material.
            FragmentShader imageFragmentShader = new FragmentShader(imageFragmentShaderString) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    setUniform1f("uWidth", width);
                    setUniform1f("uHeight", height);
                    setUniformMatrix4fv("uRotMat", rotMatrix.getFloatValues());
                    setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                }
            };


            // The video shader is derived from the same text and receives an identical parameter
            // list.
            String videoFragmentShaderString = ShaderConverter.toVideoShader(imageFragmentShaderString);
            FragmentShader videoFragmentShader = new FragmentShader(videoFragmentShaderString) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    setUniform1f("uWidth", width);
                    setUniform1f("uHeight", height);
                    setUniformMatrix4fv("uRotMat", rotMatrix.getFloatValues());
                    setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                }
            };


            // The raw shader text is used as loaded rather than generated by the library.
            vertexShader.setNeedsBuild(false);
            imageFragmentShader.setNeedsBuild(false);
            videoFragmentShader.setNeedsBuild(false);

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
        // Always three planes; unlike initMaterial in the stitch models, this does not read the
        // source, and all three children share the tag "plane".
        holders = new Object3D[3];
        for (int i = 0; i < holders.length; i++) {
            holders[i] = new Plane(width, height, segmentsWidth, segmentsHeight);
            // Three planes side by side, the middle one centred at the origin
            holders[i].setX((i - 1) * width);
            addChildByTag("plane", holders[i]);
        }
    }
}
