/*
 * Draws a stitched planar view through one fish-eye geometry holder, with an image fragment shader
 * and a video fragment shader that share one SecondTextureMaterial. RenderModel.buildModel calls
 * initModel before initMaterial, and that order matters because initMaterial casts holders[0],
 * which only initModel creates. For image sources, initModel and updateModel both pass the width,
 * height and offset path from the AR metadata to the SeamlessWorker singleton, then hand it the
 * source. Pre and post matrices are forwarded to the geometry as its left and right rotations, and
 * its UVs are marked dirty so they are recomputed.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere2;
import com.melsatra.insta360.sdk.render.ext3d.shader.SecondTextureMaterial;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.util.RawShaderLoader;

/**
 * Planar model drawn as one FishEyeSphere2 holder with an alpha-blend fragment shader over two
 * texture coordinate sets. The single-argument constructor's 2 reaches PlanarRenderModel(String,
 * float) as the height, giving height 2 and width 4, in one layer as for the other planar models.
 */
public class PlanarStitchModel extends PlanarRenderModel {
    /**
     * Null until initModel runs; the matrix setters skip the geometry while it is null.
     */
    private FishEyeSphere2 planeGeometry;

    public PlanarStitchModel(String tag) {
        this(tag, 2);
    }

    public PlanarStitchModel(String tag, int layerCount) {
        super(tag, layerCount);
    }

    @Override
    public void initMaterial(String materialTag, ISource renderSource) {
        // One material per holder, matching the single holder; updateTextureCatchException indexes
        // these arrays by holder position, so their length must equal holders.length.
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        FishEyeSphere2 geometry = (FishEyeSphere2) holders[0];
        SecondTextureMaterial em = new SecondTextureMaterial();

        // em is shared by both materials below, so whatever the geometry passes to its listener
        // reaches the image and the video paths alike.
        geometry.setListener(em);
        String fs = RawShaderLoader.fetch(R.raw.dual_uv_alpha_blend_fragment_shader);
        // applyParams runs on each draw; the texture matrix is uploaded only after updateTexture
        // has set curTexture, and getTextureMatrix gives identity for textures that carry no
        // transform.
        FragmentShader targetShader = new FragmentShader(fs) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture).getFloatValues());
                }
            }
        };
        // The video variant is the same source passed through ShaderConverter; its applyParams is
        // identical to the image one.
        String glesShader = ShaderConverter.convert(fs);
        FragmentShader videoGLESShader = new FragmentShader(glesShader) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture).getFloatValues());
                }
            }
        };


        em.setNeedsBuild(true);
        targetShader.setNeedsBuild(false);
        videoGLESShader.setNeedsBuild(false);

        Material targetMat = new Material(em, targetShader);
        // With color influence 0 the plain material color adds nothing, so output comes from the
        // textures alone.
        targetMat.setColorInfluence(0);
        imageMaterials[0] = targetMat;

        Material videoMat = new Material(em, videoGLESShader);
        videoMat.setColorInfluence(0);
        videoMaterials[0] = videoMat;
    }

    @Override
    public void initModel(ISource renderSource) {
        FishEyeMode fishEyeMode = renderSource.getTextureVO();

        // Each call replaces holders with a fresh one-element array.
        holders = new FishEyeSphere2[1];

        // 载入 offset 表
        if (renderSource.getType() == SOURCE_TYPE.IMAGE) {
            try {
                // The metadata is fetched three times for the three values; any failure, including
                // the ImageSource cast below, is caught and printed, and the geometry is still
                // built.
                int originW = ARMetadataRetriever.getInstance().getARMetadata(renderSource.getData().toString(), renderSource.getType()).getWidth();
                int originH = ARMetadataRetriever.getInstance().getARMetadata(renderSource.getData().toString(), renderSource.getType()).getHeight();
                String offsetsPath = ARMetadataRetriever.getInstance().getARMetadata(renderSource.getData().toString(), renderSource.getType()).getOffset();
                // First-time setup uses init; updateModel uses reinit for later sources.
                SeamlessWorker.getInstance().init(originW, originH, offsetsPath);
                SeamlessWorker.getInstance().setImageSource((ImageSource) renderSource);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The geometry takes the current height and the pre and post matrices as they are now;
        // later matrix changes reach it only through the setters below.
        planeGeometry = new FishEyeSphere2(fishEyeMode, height, DEFAULT_SEGMENTS_W, DEFAULT_SEGMENTS_H, preMatrix, postMatrix);
        planeGeometry.setTransparent(true);

        holders[0] = planeGeometry;
        // Attached under the deepest layer node under the name "plane".
        addChildByTag("plane", holders[0]);
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);
    }

    @Override
    public void setPostMatrix(Matrix4 rotateMatrix) {
        super.setPostMatrix(rotateMatrix);
        if (planeGeometry != null) {
            planeGeometry.setRightRotation(rotateMatrix);
            // Marking the UVs dirty makes the geometry recompute them for the new rotation.
            planeGeometry.setUVsDirty(true);
        }
    }

    @Override
    public void setPreMatrix(Matrix4 rotateMatrix) {
        super.setPreMatrix(rotateMatrix);
        if (planeGeometry != null) {
            planeGeometry.setLeftRotation(rotateMatrix);
            planeGeometry.setUVsDirty(true);
        }
    }

    @Override
    public void updateModel(ISource renderSource) {
        // If the model was not yet built, super runs initModel, which already called
        // SeamlessWorker.init; the block below then also calls reinit for the same source.
        super.updateModel(renderSource);
        if (renderSource != null) {
            if (renderSource.getType() == SOURCE_TYPE.IMAGE) {
                // 载入 offset 表
                try {
                    int originW = ARMetadataRetriever.getInstance().getARMetadata(renderSource.getData().toString(), renderSource.getType()).getWidth();
                    int originH = ARMetadataRetriever.getInstance().getARMetadata(renderSource.getData().toString(), renderSource.getType()).getHeight();
                    String offsetsPath = ARMetadataRetriever.getInstance().getARMetadata(renderSource.getData().toString(), renderSource.getType()).getOffset();
                    SeamlessWorker.getInstance().reinit(originW, originH, offsetsPath);
                    SeamlessWorker.getInstance().setImageSource((ImageSource) renderSource);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // By here super.updateModel has ensured initModel ran, so planeGeometry is set.
            planeGeometry.setFishEyeMode(renderSource.getTextureVO());
            planeGeometry.setUVsDirty(true);
        }
    }

}
