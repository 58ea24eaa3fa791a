/*
 * Draws the texture onto one transparent Plane of width by height using the planar fragment
 * shader, with one image material and one video material. Each draw pushes the current texture
 * matrix, the plane size, a fixed 180-degree Z rotation, preMatrix, postMatrix and rotationVector
 * as uniforms. Callers therefore change the output by changing those fields rather than by
 * rebuilding materials. The one- and two-argument constructors reach the parent's height
 * constructor, while the others take an explicit size plus a screen camera or a viewport camera.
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

public class PlanarModel extends PlanarRenderModel {

    /**
     * Defaults to negative X and is sent as uVector on every draw.
     */
    Vector3 rotationVector = Vector3.NEG_X;

    public PlanarModel(String textureId, float width, float height, int screenWidth, int screenHeight) {
        super(textureId, width, height, screenWidth, screenHeight);
    }

    public PlanarModel(String textureId, float width, float height, double viewportX, double viewportY, double viewportWidth, double viewportHeight) {
        super(textureId, width, height, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    /**
     * Uses 2 as the count; the parent's height constructor explains how that int is taken.
     */
    public PlanarModel(String textureId) {
        this(textureId, 2);
    }

    public PlanarModel(String textureId, int textureCount) {
        super(textureId, textureCount);
    }

    @Override
    public void initMaterial(String textureId, ISource source) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        final Matrix4 rotMatrix = new Matrix4();
        rotMatrix.rotate(Vector3.Z, 180);

        VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
        String imageFragmentShaderString = RawShaderLoader.fetch(R.raw.planar_image_fragment_shader);
        FragmentShader imageFragmentShader = new FragmentShader(imageFragmentShaderString) {
            @Override
            public void applyParams() {
                super.applyParams();
                // Without a current texture the call is skipped, and the uniform keeps whatever
                // value the program last held.
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture).getFloatValues());
                }
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniformMatrix4fv("uRotMat", rotMatrix.getFloatValues());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniform3fv("uVector", new float[]{(float) rotationVector.x, (float) rotationVector.y, (float) rotationVector.z});
                setUniform1i("uTest", 0);
            }
        };


        // The video variant is derived from the same text and gets an identical parameter list,
        // including the texture-matrix check.
        String videoFragmentShaderString = ShaderConverter.toVideoShader(imageFragmentShaderString);
        FragmentShader videoFragmentShader = new FragmentShader(videoFragmentShaderString) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture).getFloatValues());
                }
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniformMatrix4fv("uRotMat", rotMatrix.getFloatValues());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniform3fv("uVector", new float[]{(float) rotationVector.x, (float) rotationVector.y, (float) rotationVector.z});
                setUniform1i("uTest", 0);
            }
        };


        // The loaded shader text is used as is instead of being assembled by the library.
        vertexShader.setNeedsBuild(false);
        imageFragmentShader.setNeedsBuild(false);
        videoFragmentShader.setNeedsBuild(false);

        Material material = new Material(vertexShader, imageFragmentShader);
        material.setColorInfluence(0);
        imageMaterials[0] = material;

        material = new Material(vertexShader, videoFragmentShader);
        material.setColorInfluence(0);
        videoMaterials[0] = material;
    }

    @Override
    public void initModel(ISource source) {
        holders = new Object3D[1];
        // A single 100 by 50 segment grid; the transparency and the double- and back-sided flags
        // are read from the model at this point.
        holders[0] = new Plane(width, height, 100, 50);
        holders[0].setTransparent(true);
        addChildByTag("plane", holders[0]);
        holders[0].setDoubleSided(mDoubleSided);
        holders[0].setBackSided(mBackSided);
    }

    /**
     * Keeps the caller's Vector3 object itself, so later changes to its x, y or z show up on the
     * next draw; a null here makes applyParams throw when it reads x.
     */
    public void setRotationVector(Vector3 vector) {
        rotationVector = vector;
    }
}
