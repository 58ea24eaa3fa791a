/*
 * Lays three FishEyeSphere3 stitch meshes side by side, all built from the same FishEyeMode and
 * sharing the model's preMatrix and postMatrix, and gives each mesh its own image and video
 * material. initModel has to run first, because initMaterial casts holders[i] and reads each
 * mesh's size on every draw. The matrix setters forward new matrices to every mesh and flag their
 * UVs dirty. updateModel hands every mesh the source's current FishEyeMode. Unlike the single-mesh
 * stitch model, the shaders blend using the first lens's blend width.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere3;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.RawShaderLoader;

public class PlanarStitchLoopModel extends PlanarRenderModel {

    /**
     * Segment counts for each sphere: 100 by 50 unless the four-argument constructor sets them.
     */
    protected int segmentsWidth = 100;
    protected int segmentsHeight = 50;

    public PlanarStitchLoopModel(String textureId, float height, int segmentsWidth, int segmentsHeight) {
        super(textureId, height);
        this.segmentsWidth = segmentsWidth;
        this.segmentsHeight = segmentsHeight;
    }

    public PlanarStitchLoopModel(String textureId, float height) {
        super(textureId, height);
    }

    @Override
    public void initMaterial(String textureId, ISource source) {
        FishEyeMode fishEyeMode = source.getTextureVO();

        imageMaterials = new Material[3];
        videoMaterials = new Material[3];

        for (int i = 0; i < 3; i++) {
            // Each material pair is bound to the mesh at the same index, and that mesh's width and
            // height are read on every draw.
            final FishEyeSphere3 sphere3 = (FishEyeSphere3) holders[i];
            // Captured once from lens 0 when the materials are built, so a later updateModel that
            // changes the mode leaves this blend width unchanged.
            final float blendAngle = fishEyeMode.getLens(0).getBlendWidth();
            final Matrix4 rotMatrix = new Matrix4();
            rotMatrix.rotate(Vector3.Y, -90);

            VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
            String imageFragmentShaderString = RawShaderLoader.fetch(R.raw.stitch_plane_image_fragment_shader);
            // Uniforms are pushed each time the material is applied, picking up the current
            // preMatrix and postMatrix fields.
            FragmentShader imageFragmentShader = new FragmentShader(imageFragmentShaderString) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    setUniform1f("uWidth", sphere3.getWidth());
                    setUniform1f("uHeight", sphere3.getHeight());
                    setUniform1f("uBlendAngle", blendAngle);
                    setUniformMatrix4fv("uRotMat", rotMatrix.getFloatValues());
                    setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                }
            };


            // The video shader gets the same uniform set; its text is derived from the image
            // shader's text.
            String videoFragmentShaderString = ShaderConverter.toVideoShader(imageFragmentShaderString);
            FragmentShader videoFragmentShader = new FragmentShader(videoFragmentShaderString) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    setUniform1f("uWidth", sphere3.getWidth());
                    setUniform1f("uHeight", sphere3.getHeight());
                    setUniform1f("uBlendAngle", blendAngle);
                    setUniformMatrix4fv("uRotMat", rotMatrix.getFloatValues());
                    setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                }
            };


            // The loaded shader text is used as is, not assembled by the library.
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
        FishEyeMode fishEyeMode = source.getTextureVO();

        holders = new Object3D[3];
        for (int i = 0; i < holders.length; i++) {
            // Every mesh gets the same FishEyeMode and the same matrix objects; with height 1,
            // width is 2 and the meshes sit at x -2, 0 and 2.
            holders[i] = new FishEyeSphere3(fishEyeMode, height, segmentsWidth, segmentsHeight, preMatrix, postMatrix);
            // Three planes side by side, the middle one centred at the origin
            holders[i].setX((i - 1) * width);
            // Tags carry the index, plane.0 to plane.2, unlike the shared tag in the plain loop
            // model.
            addChildByTag("plane." + i, holders[i]);
        }
    }

    @Override
    public void setPostMatrix(Matrix4 matrix4) {
        super.setPostMatrix(matrix4);
        // Returns quietly before initModel; after it, each mesh gets the offset matrix and then
        // has its UVs marked dirty.
        if (holders == null) {
            return;
        }
        for (Object3D holder : holders) {
            if (holder != null) {
                ((FishEyeSphere3) holder).setOffsetMatrix(matrix4);
            }
            if (holder != null) {
                ((FishEyeSphere3) holder).setUVsDirty(true);
            }
        }
    }

    @Override
    public void setPreMatrix(Matrix4 matrix4) {
        super.setPreMatrix(matrix4);
        // Same flow as setPostMatrix, but the matrix becomes each mesh's rotation matrix.
        if (holders == null) {
            return;
        }
        for (Object3D holder : holders) {
            if (holder != null) {
                ((FishEyeSphere3) holder).setRotationMatrix(matrix4);
            }
            if (holder != null) {
                ((FishEyeSphere3) holder).setUVsDirty(true);
            }
        }
    }

    @Override
    public void updateModel(ISource source) {
        super.updateModel(source);
        // Skips when there is no source or no meshes yet; each existing mesh takes the new mode,
        // while blendAngle keeps its initMaterial value.
        if (source == null || holders == null) {
            return;
        }
        for (Object3D holder : holders) {
            if (holder != null) {
                ((FishEyeSphere3) holder).setFishEyeMode(source.getTextureVO());
            }
        }
    }
}
