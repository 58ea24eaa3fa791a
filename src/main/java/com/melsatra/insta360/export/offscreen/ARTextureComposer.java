/*
 * Configures and runs one ARCompose export of a panoramic photo or video. Setters collect the
 * input, output, type, size, bitrate, quality, view and sticker settings. startAsync validates
 * them, sets the encoder and muxer options, registers an ARComposeTextureProcessor at the
 * GL-stitched stage with this object as its callback, and opens the job. When the processor
 * initializes, it calls getRenderer, which builds the projection strategy, model, sticker and
 * post-processing passes from the same fields, so settings should be in place before startAsync.
 * start blocks until the job ends, and release tears everything down under the lock that
 * startAsync also holds.
 */
package com.melsatra.insta360.export.offscreen;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.extra.impl.FilterUtils;
import com.melsatra.android.gpuimage.extra.impl.NormalFilter;
import com.melsatra.arcompose.ARCompose;
import com.melsatra.arcompose.ImageUtils;
import com.melsatra.insta360.arutils.metadata.ARMetadata;
import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.MODEL_TYPE;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.export.services.ExportParamsException;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.DoublePlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarParallaxModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.BaseRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.MagicBallStrategy;
import com.melsatra.nativeutils.Log;

import java.util.Locale;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.postprocessing.passes.RmPurplePass;

public class ARTextureComposer implements ARComposeTextureProcessor.Callback {
    private ARCompose mARCompose;
    private int mBitrate;
    /**
     * Output type code. ARComposerConfig decides whether it is planar and whether it is video,
     * getRenderer picks the spherical strategy from the values 101, 103, 104 and 105, and
     * startAsync rejects zero.
     */
    private int mType;
    /**
     * Requested output size. A width of 0 leaves TargetWidth unset, and a positive width equal to
     * the height marks a square output, which applyPanoInfo and getRenderer treat specially.
     */
    private int mWidth;
    private int mHeight;
    private String mInput;
    private String mOutput;
    /**
     * Optional stitching offset. When it is non-empty it overrides the offset of every source
     * created for the input, both in startAsync and in getRenderer.
     */
    private String mOffset;
    /**
     * Filter drawn as the last post-processing pass. If it is left null, getRenderer loads one for
     * the input file or falls back to NormalFilter, then keeps it for any later renderer.
     */
    private GPUImageFilter mGPUImageFilter;
    private int mColor;

    /**
     * View angle and distance for the spherical strategies. They are used only when both are
     * greater than zero; otherwise each strategy's no-argument constructor applies.
     */
    private double mFov;
    private double mDistance;

    private Context mContext;

    private int mQuality = 100; // 1-100, default = 100

    private Matrix4 mPreMatrix = new Matrix4(); // 转屏校准的矩阵
    private Matrix4 mPostMatrix = new Matrix4(); // 防抖的旋转矩阵

    private ISticker mSticker; // 贴纸
    private StickerInfo mStickerInfo; // 用于生成贴纸的信息
    private ARComposeTextureProcessor mTextureProcessor;
    /**
     * Serves only as a monitor, so startAsync and release never overlap.
     */
    private int[] mLock = new int[1];

    /**
     * Both decoder flags reach only the video options, and photo exports ignore them.
     */
    private boolean mUseHardwareEncoder = true;
    private boolean mUseHardwareDecoder = true;

    /**
     * Each composer owns the one ARCompose created here. After release it is null, and startAsync
     * then refuses to run.
     */
    public ARTextureComposer(Context context, int type) {
        mContext = context;
        mType = type;
        mARCompose = new ARCompose(Looper.getMainLooper());
    }

    /**
     * Writes the FFMuxer spherical-type tag only for planar output types, and the first matching
     * case wins. A source with an offset gets top-bottom or left-right when its metadata comment
     * is stereo, and mono otherwise. A source without an offset but with a non-NORMAL model type
     * gets that type's name, and a panorama image without an offset gets mono. Any other source
     * leaves the tag unset.
     */
    private void applyPanoInfo(ISource source) {
        boolean isOffset = source.hasOffset();

        String comment = ARMetadataRetriever.getInstance().getComment(mInput, source.getType());
        boolean isImagePano = false;
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            isImagePano = ImageUtils.isPanoramaImage(mInput);
        }

        if (isOffset && ARComposerConfig.isPlanarType(mType)) {
            if (comment != null && comment.equals("stereo")) {
                // A square output picks top-bottom. For example, 3840x3840 gives top-bottom, while
                // 3840x1920 or an unset 0x0 size gives left-right.
                if (mWidth == mHeight && mHeight > 0) {
                    mARCompose.setOption("FFMuxer:SphericalType=top-bottom");
                } else {
                    mARCompose.setOption("FFMuxer:SphericalType=left-right");
                }
            } else {
                mARCompose.setOption("FFMuxer:SphericalType=mono");
            }
        } else if (!isOffset && source.getModelType() != MODEL_TYPE.NORMAL && ARComposerConfig.isPlanarType(mType)) {
            mARCompose.setOption("FFMuxer:SphericalType=" + source.getModelType().getName());
        } else if (!isOffset && isImagePano && ARComposerConfig.isPlanarType(mType)) {
            mARCompose.setOption("FFMuxer:SphericalType=mono");
        }
    }

    public ARCompose getARCompose() {
        return mARCompose;
    }

    public double getDistance() {
        return mDistance;
    }

    /**
     * Called from ARComposeTextureProcessor.init with the processor's own source. That is why the
     * mOffset override is applied here again, even though startAsync applied it to a different
     * source object.
     */
    @Override
    public Insta360PanoRenderer getRenderer(ISource source, boolean isSupportGyro) {
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mContext);

        if (!TextUtils.isEmpty(mOffset)) {
            source.updateOffset(mOffset);
        }

        RenderModel model;
        BaseRenderEffectStrategy strategy;

        // Non-planar types choose the strategy by code: 101 and 104 give little star, 103 and 105
        // give magic ball, and any other code gives fish eye.
        if (!ARComposerConfig.isPlanarType(mType)) { // 球面
            switch (mType) {
                case 101:
                case 104:
                    if (mFov > 0 && mDistance > 0) {
                        strategy = new LittleStarStrategy(mFov, mDistance, -1, -1, 0);
                    } else {
                        strategy = new LittleStarStrategy();
                    }
                    break;
                case 103:
                case 105:
                    if (mFov > 0 && mDistance > 0) {
                        strategy = new MagicBallStrategy(mFov, mDistance);
                    } else {
                        strategy = new MagicBallStrategy();
                    }
                    break;

                default: // 默认使用鱼眼
                    if (mFov > 0 && mDistance > 0) {
                        strategy = new FishEyeStrategy(mFov, mDistance);
                    } else {
                        strategy = new FishEyeStrategy();
                    }
                    break;
            }

            // A source with an offset needs the stitching sphere. Both branches receive mPreMatrix
            // and mPostMatrix.
            if (source.hasOffset()) {
                model = new SphericalStitchModel(renderer.getId());
                model.setPreMatrix(mPreMatrix);
                model.setPostMatrix(mPostMatrix);
            } else {
                model = new SphericalModel(renderer.getId());
                model.setPreMatrix(mPreMatrix);
                model.setPostMatrix(mPostMatrix);
            }

        } else { // 平面
            // Planar output always uses the fish-eye strategy, and only the model chosen below
            // sets the planar layout.
            strategy = new FishEyeStrategy();
            ARMetadata arMetadata = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType());
            // With an offset, the first match wins: a stereo comment, then a square output, then
            // the gyro flag from the processor. Only this last branch receives the pre and post
            // matrices.
            if (source.hasOffset()) {
                if (arMetadata.getComment() != null && arMetadata.getComment().equals("stereo")) {
                    model = new DoublePlanarStitchModel(renderer.getId());
                } else if (mWidth == mHeight && mHeight > 0) {
                    model = new PlanarParallaxModel(renderer.getId());
                } else {
                    if (isSupportGyro) {
                        model = new ShaderPlanarStitchModel(renderer.getId());
                    } else {
                        model = new PlanarStitchModel(renderer.getId()); // 非陀螺仪用普通拼接
                    }
                    model.setPreMatrix(mPreMatrix);
                    model.setPostMatrix(mPostMatrix);
                }
            } else {

                // A source whose metadata width equals its height gets the subdivided planar
                // model, built from the source and placed at y = -1. A zero height makes the ratio
                // infinite or NaN, which never equals 1.0, so that source falls to the plain
                // planar model.
                if (arMetadata.getWidth() * 1.0f / arMetadata.getHeight() == 1.0f) {
                    model = new PlanarModel(renderer.getId(),4,4,4,2);
                    model.buildModel(renderer.getId(),source);
                    model.setY(-1);
                } else {
                    model = new PlanarModel(renderer.getId());
                    model.setPreMatrix(mPreMatrix);
                    model.setPostMatrix(mPostMatrix);
                }

            }

        }

        // 贴纸
        if (mSticker == null && mStickerInfo != null) {
            // A sticker is built from mStickerInfo only when none was set or built before, so
            // later renderers reuse the same sticker object. A resid of -1 together with a file
            // picks the file-based factory, and otherwise the resource id is used. Spherical
            // stickers also take a center.
            if (ARComposerConfig.isPlanarType(mType)) {
                if (mStickerInfo.getResid() == -1 && mStickerInfo.getFile() != null) {
                    mSticker = StickerFactory.createPlanarSticker(mContext, renderer.getId(), mStickerInfo.getFile(), mStickerInfo.getAngle(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(), mStickerInfo.isLogoMode());
                } else {
                    mSticker = StickerFactory.createPlanarSticker(mContext, renderer.getId(), mStickerInfo.getResid(), mStickerInfo.getAngle(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(), mStickerInfo.isLogoMode());
                }
            } else {
                if (mStickerInfo.getResid() == -1 && mStickerInfo.getFile() != null) {
                    mSticker = StickerFactory.createSphericalSticker(mContext, renderer.getId(), mStickerInfo.getFile(), mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(), mStickerInfo.isLogoMode());
                } else {
                    mSticker = StickerFactory.createSphericalSticker(mContext, renderer.getId(), mStickerInfo.getResid(), mStickerInfo.getAngle(), mStickerInfo.getCenter(), mStickerInfo.getRotation(), mStickerInfo.getAlpha(), mStickerInfo.isLogoMode());
                }
            }
        }
        // Registered on this renderer's model under the sticker's own name.
        if (mSticker != null) {
            model.getStickerManager().addSticker(mSticker.getName(), mSticker);
        }

        SingleScreen screen = new SingleScreen();
        renderer.init(strategy, null, model, screen);

        // Extra data is looked up by the source's data string, and a null result skips the
        // purple-removal pass.
        ExtraDataOperator.Data data = ExtraDataOperator.getInstace().getData(source.getData().toString());

        // 放在滤镜之前添加去紫pass
        if (data != null && data.getExtraData().isRmPurple()) {
            renderer.getPostProcessingManager().addPass(new RmPurplePass());
        }
        if (mGPUImageFilter == null) {
            mGPUImageFilter = FilterUtils.getFiltersByFile(mContext, source.getData().toString());
            if (mGPUImageFilter == null) {
                mGPUImageFilter = new NormalFilter(mContext);
            }
        }

        // This pass must stay last, because ARComposeTextureProcessor.init casts the final
        // post-processing component to RajawaliFilterAdapter to set its rotation.
        RajawaliFilterAdapter filterAdapter = new RajawaliFilterAdapter(renderer, mGPUImageFilter);
        renderer.getPostProcessingManager().addPass(filterAdapter);
        // mColor is 0 when setColor was never called.
        renderer.getRenderModelScene().setBackgroundColor(mColor);

        return renderer;
    }

    /**
     * Holds mLock so it cannot run while startAsync is configuring the job. Afterwards mARCompose
     * and mContext are null, so startAsync throws ExportParamsException and the listener setters
     * do nothing.
     */
    public void release() {
        synchronized (mLock){
            if (mARCompose != null) {
                com.melsatra.nativeutils.Log.i("ARTextureComposer", "realese arcompose");

                mARCompose.release();
                mARCompose = null;
            }
            // Tears down the renderer the processor built. There is a processor only if startAsync
            // got far enough to create one.
            if (mTextureProcessor != null) {
                mTextureProcessor.deInit();
                mTextureProcessor = null;
            }

            mContext = null;
        }

    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public void setFov(double fov) {
        mFov = fov;
    }

    public void setGPUImageFilter(GPUImageFilter filter) {
        mGPUImageFilter = filter;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setInput(String input) {
        mInput = input;
    }

    public void setOffset(String offset) {
        mOffset = offset;
    }

    /**
     * Has an effect only while mARCompose exists, so listeners must be attached before release.
     */
    public void setOnCompleteListener(ARCompose.OnCompleteListener listener) {
        if (mARCompose != null) {
            mARCompose.setOnCompleteListener(listener);
        }
    }

    public void setOnErrorListener(ARCompose.OnErrorListener listener) {
        if (mARCompose != null) {
            mARCompose.setOnErrorListener(listener);
        }

    }

    public void setOnProgressListener(ARCompose.OnProgressListener listener) {
        if (mARCompose != null) {
            mARCompose.setOnProgressListener(listener);
        }
    }

    public void setOutput(String output) {
        mOutput = output;
    }

    /**
     * Read by getRenderer when the processor builds its renderer, so it should be set before that
     * happens. setPreMatrix follows the same rule.
     */
    public void setPostMatrix(Matrix4 matrix) {
        mPostMatrix = matrix;
    }

    public void setPreMatrix(Matrix4 matrix) {
        mPreMatrix = matrix;
    }

    /**
     * Used only for photo exports, where it becomes the FFEncoder:JpegTurboEncodingQuality option.
     */
    public void setQuality(int quality) {
        mQuality = quality;
    }

    /**
     * A sticker set here takes precedence over mStickerInfo, which getRenderer then ignores.
     */
    public void setSticker(ISticker sticker) {
        mSticker = sticker;
    }

    public void setStickerInfo(StickerInfo info) {
        mStickerInfo = info;
    }

    public void setUseHardwareDecoder(boolean use) {
        mUseHardwareDecoder = use;
    }

    public void setUseHardwareEncoder(boolean use) {
        mUseHardwareEncoder = use;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Blocks the caller until ARCompose.waitEnd returns and passes its value on. Invalid
     * parameters are logged and reported as -1 instead of being thrown.
     */
    public int start() {
        int ret;
        try {
            startAsync();
            ret = mARCompose.waitEnd();
        } catch (ExportParamsException e) {
            Log.e("ARTextureComposer", "error:" + e.getMessage());
            ret = -1;
        }
        return ret;
    }

    public void startAsync() throws ExportParamsException {
        synchronized (mLock) {
            // Rejects a missing input or output and a zero type before ARCompose is touched at
            // all.
            if (mInput == null || mOutput == null || mType == 0) {
                throw new ExportParamsException("compose input or output has null value!!");
            }

            if (mARCompose == null || mContext == null) {
                android.util.Log.e("ARTextureComposer", "mARCompose or mContext is null!!");
                throw new ExportParamsException("arCompose is null or context is null !!");
            }

            // This source serves only the size lookup and applyPanoInfo; the processor creates its
            // own source from the same path.
            ISource source = SourceFactory.create(mInput);
            // Reads the input's own dimensions from its metadata, so h is the source height, not
            // the requested output height.
            int width = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType()).getWidth(), h = ARMetadataRetriever.getInstance().getARMetadata(source.getData().toString(), source.getType()).getHeight();

            if (!TextUtils.isEmpty(mOffset)) {
                source.updateOffset(mOffset);
            }

            mARCompose.setDataSource(mInput, null);

            // The processor keeps this composer as its Callback, so getRenderer runs later, when
            // ARCompose initializes the filter at the GLStitched stage.
            mTextureProcessor = new ARComposeTextureProcessor(mContext, mInput, this);
            mARCompose.setTextureFilter(ARCompose.FilterApplyStage.GLStitched, mTextureProcessor, true);

            // Photo branch, taken for any type that ARComposerConfig does not class as video.
            if (!ARComposerConfig.isVideoType(mType)) { // 照片

                ARComposerConfig.setupGenerateCommonThumbnailOptions(mARCompose, mHeight);

                // A square source gets twice the requested height as its target width: mHeight
                // 1920 gives TargetWidth 3840. A zero source height gives an infinite or NaN
                // ratio, so it falls through to mWidth.
                if (width * 1.0f / h == 1.0f) {
                    mARCompose.setOption(String.format(Locale.US, "ARCompose:TargetWidth=%d", mHeight * 2));
                } else if (mWidth > 0) {
                    mARCompose.setOption(String.format(Locale.US, "ARCompose:TargetWidth=%d", mWidth));
                }
                mARCompose.setOption("FFEncoder:JpegTurboEncodingQuality=" + mQuality);
                android.util.Log.i("xym", "export image quality:" + mQuality);
            } else { // 视频
                // Video needs a non-zero bitrate, while photo exports never read it.
                if (mBitrate == 0) {
                    throw new ExportParamsException("compose bitrate is zero !!");
                }

                ARComposerConfig.setupProcessCommonVideoOptions(mARCompose, mHeight, mBitrate, mUseHardwareEncoder, mUseHardwareDecoder);

                if (mWidth > 0) {
                    mARCompose.setOption(String.format(Locale.US, "ARCompose:TargetWidth=%d", mWidth));
                }
            }
            // The muxer's spherical tag is set after the encoder options and before open.
            applyPanoInfo(source);

            // open comes last, once the data source, the texture filter and all options are in
            // place.
            mARCompose.setOutput(mOutput);
            mARCompose.open();
        }
    }
}
