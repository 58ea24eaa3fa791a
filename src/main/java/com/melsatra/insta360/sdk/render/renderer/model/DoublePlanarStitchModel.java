/*
 * Renders the source through a single FishEyeSphere3 mesh with a stitching fragment shader,
 * keeping one image material and one video material. initModel builds the mesh from the source's
 * FishEyeMode and must run before initMaterial, which casts holders[0] and reads its size on every
 * draw. The shaders push preMatrix and postMatrix as uniforms each time they are applied.
 * setPreMatrix and setPostMatrix also hand the new matrix to the mesh and flag its UVs dirty, so
 * both the shader path and the geometry path see the latest rotation.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere3;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.RawShaderLoader;

public class DoublePlanarStitchModel extends PlanarRenderModel {

    /**
     * The one-argument form passes 2 as the count and then turns preMatrix 90 degrees about Z; the
     * two-argument form skips that rotation.
     */
    public DoublePlanarStitchModel(String textureId) {
        this(textureId, 2);
        preMatrix.rotate(Vector3.Axis.Z, 90);
    }

    public DoublePlanarStitchModel(String textureId, int textureCount) {
        super(textureId, textureCount);
    }

    @Override
    public void initMaterial(String textureId, ISource source) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        // This cast needs initModel to have filled holders first; the sphere is captured so that
        // its current width and height are read at each draw.
        final FishEyeSphere3 sphere3 = (FishEyeSphere3) holders[0];
        final Matrix4 rotMatrix = new Matrix4();
        rotMatrix.rotate(Vector3.Y, -90);

        VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
        String imageFragmentShaderString = RawShaderLoader.fetch(R.raw.stitch_plane_image_fragment_shader);
        // applyParams runs whenever the material is applied for drawing, so these uniforms carry
        // the latest sphere size and matrices rather than values fixed here; uBlendAngle stays 0
        // for this model.
        FragmentShader imageFragmentShader = new FragmentShader(imageFragmentShaderString) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uWidth", sphere3.getWidth());
                setUniform1f("uHeight", sphere3.getHeight());
                setUniform1f("uBlendAngle", 0);
                setUniformMatrix4fv("uRotMat", rotMatrix.getFloatValues());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
            }
        };


        // The video shader text is derived from the image shader text, so it gets the same uniform
        // names and the same parameter set below.
        String videoFragmentShaderString = ShaderConverter.toVideoShader(imageFragmentShaderString);
        FragmentShader videoFragmentShader = new FragmentShader(videoFragmentShaderString) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uWidth", sphere3.getWidth());
                setUniform1f("uHeight", sphere3.getHeight());
                setUniform1f("uBlendAngle", 0);
                setUniformMatrix4fv("uRotMat", rotMatrix.getFloatValues());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
            }
        };


        // Marks the shaders as already written, so the library uses the loaded source as given
        // instead of assembling its own.
        vertexShader.setNeedsBuild(false);
        imageFragmentShader.setNeedsBuild(false);
        videoFragmentShader.setNeedsBuild(false);

        // Both materials share one vertex shader object; colour influence 0 leaves the colour to
        // what the fragment shader samples.
        Material material = new Material(vertexShader, imageFragmentShader);
        material.setColorInfluence(0);
        imageMaterials[0] = material;

        material = new Material(vertexShader, videoFragmentShader);
        material.setColorInfluence(0);
        videoMaterials[0] = material;
    }

    @Override
    public void initModel(ISource source) {
        FishEyeMode fishEyeMode = source.getTextureVO();
        holders = new FishEyeSphere3[1];
        // 100 and 50 sit in the segment-count positions, and the sphere is handed the same
        // preMatrix and postMatrix objects that the shaders read.
        holders[0] = new FishEyeSphere3(fishEyeMode, height, 100, 50, preMatrix, postMatrix);
        holders[0].setTransparent(true);
        addChildByTag("plane", holders[0]);
        holders[0].setDoubleSided(mDoubleSided);
        holders[0].setBackSided(mBackSided);
    }

    @Override
    public void setPostMatrix(Matrix4 matrix4) {
        super.setPostMatrix(matrix4);
        // holders is null until initModel runs, so an earlier call skips the mesh update;
        // afterwards the sphere gets the offset matrix and its UVs are marked dirty.
        if (holders != null) {
            FishEyeSphere3 sphere3 = ((FishEyeSphere3) holders[0]);
            sphere3.setOffsetMatrix(matrix4);
            sphere3.setUVsDirty(true);
        }
    }

    @Override
    public void setPreMatrix(Matrix4 matrix4) {
        super.setPreMatrix(matrix4);
        // Same flow as setPostMatrix, but the matrix becomes the sphere's rotation matrix.
        if (holders != null) {
            FishEyeSphere3 sphere3 = ((FishEyeSphere3) holders[0]);
            sphere3.setRotationMatrix(matrix4);
            sphere3.setUVsDirty(true);
        }
    }

    @Override
    public void updateModel(ISource source) {
        super.updateModel(source);
        // Only the source is checked here, so holders[0] must already exist; the sphere takes the
        // source's current FishEyeMode.
        if (source != null) {
            ((FishEyeSphere3) holders[0]).setFishEyeMode(source.getTextureVO());
        }
    }
}
