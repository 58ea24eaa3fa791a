/*
 * Renders the source on a single seamless sphere, stitched by a dual-UV alpha-blend shader.
 * initModel builds the sphere and, for image sources, feeds SeamlessWorker the width, height and
 * offset from the AR metadata along with the image. initMaterial registers its vertex shader as
 * the sphere's listener, so initModel must run first. Matrix changes and updateModel push into the
 * sphere and mark its UVs dirty, and the sphere also answers screen-to-3D and UV-to-3D lookups.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.geometry.SeamlessSphere;
import com.melsatra.insta360.sdk.render.ext3d.shader.SecondTextureMaterial;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.RawShaderLoader;

public class SphericalStitchModel extends SphericalRenderModel {

    /**
     * A typed copy of holders[0], so SeamlessSphere methods can be called without casts. It is
     * null until initModel runs, which the matrix setters and screenPointTo3D check for.
     */
    private SeamlessSphere sphere;

    public SphericalStitchModel(String name) {
        super(name);
    }

    public Object3D getSphere() {
        return sphere;
    }

    @Override
    public void initMaterial(String shaderPrefix, ISource source) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        // This vertex shader is built by the material system and also receives sphere callbacks as
        // its listener. That call fails if initModel has not yet set sphere.
        VertexShader vertexShader = new SecondTextureMaterial();
        vertexShader.setNeedsBuild(true);
        sphere.setListener((SecondTextureMaterial) vertexShader);

        String imageFragStr = RawShaderLoader.fetch(R.raw.dual_uv_alpha_blend_fragment_shader);
        // On every parameter upload, this shader sends the current texture's matrix as
        // uTextureMatrix. The upload is skipped while no texture is current.
        FragmentShader imageFragShader = new FragmentShader(imageFragStr) {
            @Override
            public void applyParams() {
                super.applyParams();

                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture).getFloatValues());
                }
            }
        };

        // The video variant is generated from the image shader text and overrides applyParams the
        // same way.
        String videoFragStr = ShaderConverter.toVideoShader(imageFragStr);
        FragmentShader videoFragShader = new FragmentShader(videoFragStr) {
            @Override
            public void applyParams() {
                super.applyParams();

                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture).getFloatValues());
                }
            }
        };

        imageFragShader.setNeedsBuild(false);
        videoFragShader.setNeedsBuild(false);

        // Both materials share the single listener vertex shader, so sphere callbacks reach it
        // whichever material is active.
        Material imageMaterial = new Material(vertexShader, imageFragShader);
        Material videoMaterial = new Material(vertexShader, videoFragShader);
        imageMaterial.setColorInfluence(0);
        videoMaterial.setColorInfluence(0);

        imageMaterials[0] = imageMaterial;
        videoMaterials[0] = videoMaterial;
    }

    @Override
    public void initModel(ISource source) {
        FishEyeMode fishEyeMode = source.getTextureVO();

        holders = new SeamlessSphere[1];

        // Only image sources set up SeamlessWorker, and the metadata is looked up by the source
        // data's string form. Any Throwable, including a failed ImageSource cast, is printed and
        // ignored, so the sphere is still built.
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            try {
                int originalWidth = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType()).getWidth();
                int originalHeight = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType()).getHeight();
                String offset = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType()).getOffset();
                SeamlessWorker.getInstance().init(originalWidth, originalHeight, offset);
                ImageSource imageSource = (ImageSource) source;
                SeamlessWorker.getInstance().setImageSource(imageSource);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Unlike the identity-matrix case, the sphere is built with the model's current pre and
        // post matrices. It is mirrored in X and turned 90 degrees about Y.
        SeamlessSphere sphere = new SeamlessSphere(800, 100, 50, fishEyeMode, preMatrix, postMatrix);
        sphere.setScaleX(-1);
        sphere.setTransparent(true);
        sphere.rotate(Vector3.Axis.Y, 90);
        holders[0] = sphere;
        addChildByName("sphere", holders[0]);
        this.sphere = sphere;
        // Applies the double-sided and back-sided flags held by the base model.
        sphere.setDoubleSided(mDoubleSided);
        sphere.setBackSided(mBackSided);
    }

    @Override
    public synchronized Stack<Vector3> screenPointTo3D(double x, double y, int[] viewport) {
        // Returns null before initModel has created the sphere.
        return sphere != null ? sphere.unprojectScreen(x, y, viewport) : null;
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);

        if (sphere != null) {
            sphere.setPostMatrix(postMatrix);
            // Flagging the UVs dirty makes the sphere recompute them with the new matrix.
            sphere.setUVsDirty(true);
        }
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);

        if (sphere != null) {
            sphere.setPreMatrix(preMatrix);
            sphere.setUVsDirty(true);
        }
    }

    @Override
    public void updateModel(ISource source) {
        super.updateModel(source);

        if (source != null) {
            if (source.getType() == SOURCE_TYPE.IMAGE) {
                try {
                    int originalWidth = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType()).getWidth();
                    int originalHeight = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType()).getHeight();
                    String offset = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType()).getOffset();
                    // Later image sources call reinit rather than init on the shared
                    // SeamlessWorker, with the new metadata.
                    SeamlessWorker.getInstance().reinit(originalWidth, originalHeight, offset);
                    ImageSource imageSource = (ImageSource) source;
                    SeamlessWorker.getInstance().setImageSource(imageSource);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Unlike the matrix setters, this has no null check, so updateModel with a non-null
            // source requires initModel to have run.
            sphere.setLensMode(source.getTextureVO());
            sphere.setUVsDirty(true);
        }
    }

    @Override
    public synchronized Vector3 uvTo3DPosition(float u, float v) {
        Vector3 point = sphere.uvToVector(u, v);
        // Undo the post and pre rotations applied to the sphere
        postMatrix.clone().inverse().rotateVector(point);
        // Each matrix is cloned before inverse(), which changes the matrix it is called on, so the
        // model's own pre and post matrices stay intact.
        preMatrix.clone().inverse().rotateVector(point);
        // Swaps y and z in the result: for example, a point (1, 2, 3) is returned as (1, 3, 2).
        return new Vector3(point.x, point.z, point.y);
    }
}
