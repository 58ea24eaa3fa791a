/*
 * Exports one templated render job on the thread that calls run. It builds an offscreen panorama
 * renderer from the request and adds a colour filter, an optional purple-removal pass and an
 * optional sticker. It then ties a frame animator to a capture that encodes to the request's
 * output, and blocks until the encoder reports completion or an error. The encoder callbacks
 * onComplete and onError each release a semaphore that waitEnd is blocked on. Cancelling sets a
 * volatile flag that run checks between setup steps, and it also stops a capture that already
 * exists. In every exit path run switches seamless processing off, destroys the render surface and
 * removes this task from the shared task map.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.extra.impl.FilterUtils;
import com.melsatra.android.gpuimage.extra.impl.NormalFilter;
import com.melsatra.arcompose.TextureEncoder;
import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;
import com.melsatra.insta360.export.offscreen.RenderCapture;
import com.melsatra.insta360.export.offscreen.RenderSurface;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.Animator;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FramePropertySwitchAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FrameRotateAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FrameStrategySwitchAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.IFrameAnimation;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;
import com.melsatra.nativeutils.Log;

import java.util.Map;
import java.util.concurrent.Semaphore;

import org.rajawali3d.postprocessing.passes.RmPurplePass;

public class TemplateTask extends Task implements TextureEncoder.Callbacks {

    private final static String TAG = "TemplateTask";
    private RenderSurface mRenderSurface;
    private RenderCapture mRenderCapture;
    private Insta360PanoRenderer mRenderer;
    /**
     * Starts with zero permits, so waitEnd blocks until onComplete or onError releases one.
     */
    private Semaphore mSemaphore = new Semaphore(0);
    private TemplateRequest mTemplateRequest;
    /**
     * Written by cancel, which can run on a thread other than the one blocked in run, so the write
     * must be visible to checkCancel.
     */
    private volatile boolean mCancel;

    /**
     * Shared map of tasks; run's finally block removes the entry stored under this request's id.
     */
    private Map mTaskMap;

    public TemplateTask(Context context, Map taskMap, TemplateRequest request) {
        mTemplateRequest = request;
        mContext = context;
        mTaskMap = taskMap;

        Log.i("xym", "TemplateTask init:" + mTemplateRequest.toString());
    }

    /**
     * Throwing leaves run's try block, so the remaining setup is skipped while the finally block
     * still cleans up.
     */
    private void checkCancel() throws StopExportException {
        if (mCancel)
            throw new StopExportException("cancel task!!!");
    }

    /**
     * A planar model gets a planar sticker, and any other model gets a spherical one that also
     * takes a center. The file is used only when the resource id is -1 and a file is set: resid -1
     * with a file uses the file, while resid 5 with a file uses resource 5. Returns null when the
     * request has no sticker info.
     */
    private ISticker getSticker(RenderModel renderModel) {
        ISticker sticker = null;
        if (mTemplateRequest.getStickerInfo() != null) {
            StickerInfo stickerInfo = mTemplateRequest.getStickerInfo();
            if (renderModel instanceof PlanarRenderModel) {
                if (stickerInfo.getResid() == -1 && stickerInfo.getFile() != null) {
                    sticker = StickerFactory.createPlanarSticker(mContext, mRenderer.getId(),
                            stickerInfo.getFile(), stickerInfo.getAngle(),
                            stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    sticker = StickerFactory.createPlanarSticker(mContext, mRenderer.getId(),
                            stickerInfo.getResid(), stickerInfo.getAngle(),
                            stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            } else {
                if (stickerInfo.getResid() == -1 && stickerInfo.getFile() != null) {
                    sticker = StickerFactory.createSphericalSticker(mContext,
                            mRenderer.getId(), stickerInfo.getFile(), stickerInfo.getAngle(), stickerInfo.getCenter(),
                            stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    sticker = StickerFactory.createSphericalSticker(mContext,
                            mRenderer.getId(), stickerInfo.getResid(), stickerInfo.getAngle(), stickerInfo.getCenter(),
                            stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            }
        }
        return sticker;
    }

    /**
     * Must follow initRenderer, because it reads the renderer's model and the render surface's GL
     * handler. Registering this task as the encoder callback is what lets onComplete and onError
     * end waitEnd.
     */
    private void initAnimationAndCapture() {
        mRenderCapture = new RenderCapture(mRenderer, mTemplateRequest.getFps(),
                mTemplateRequest.getWidth(), mTemplateRequest.getHeight(),
                mTemplateRequest.getBitrate(), mTemplateRequest.getOutput(), false);

        mRenderCapture.setTextureEncoderCallback(this);

        mRenderCapture.setGLHandler(mRenderSurface.getGLHandler());

        Animator animator = new Animator(mTemplateRequest.getDuration());
        // Strategy-switch and property-switch animations are bound to the model and its camera,
        // and rotate animations only to the model. Any other type is added unbound.
        for (IFrameAnimation frameAnimation : mTemplateRequest.getFrameAnimations()) {
            if (frameAnimation instanceof FrameStrategySwitchAnimation) {
                FrameStrategySwitchAnimation fan = (FrameStrategySwitchAnimation) frameAnimation;
                fan.setTransformable3D(mRenderer.getRenderModel());
                fan.setCamera(mRenderer.getRenderModel().getCamera());
            } else if (frameAnimation instanceof FrameRotateAnimation) {
                FrameRotateAnimation fan = (FrameRotateAnimation) frameAnimation;
                fan.setTransformable3D(mRenderer.getRenderModel());
            } else if (frameAnimation instanceof FramePropertySwitchAnimation) {
                FramePropertySwitchAnimation fan = (FramePropertySwitchAnimation) frameAnimation;
                fan.setTransformable3D(mRenderer.getRenderModel());
                fan.setCamera(mRenderer.getRenderModel().getCamera());
            }
            animator.addFrameAnimation(frameAnimation);
        }
        animator.setAnimationListener(new Animator.AnimationListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.i("xym", "onAnimationStart");
            }

            @Override
            public void onAnimationProgress(Animator animator, double v) {
                // Scales the animator's progress to a percentage, so 0.25 is reported as 25.
                sendProgress(mTemplateRequest.getId(), (float) v * 100);
            }

            @Override
            public void onAnimationEnd(Animator animator, boolean b) {
                Log.i("xym", "onAnimationEnd");
            }
        });

        mRenderCapture.setAnimator(animator);
    }

    /**
     * Runs before initAnimationAndCapture, which needs the renderer's model and the render surface
     * created here.
     */
    private void initRenderer() {
        mRenderer = new Insta360PanoRenderer(mContext);
        RenderModel model = mTemplateRequest.getRenderModel(mRenderer.getId());

        mRenderer.init(SourceFactory.create(mTemplateRequest.getInput()), new FishEyeStrategy(), null,
                model, new SingleScreen());

        // The request's filter comes first, then a filter looked up for the input file, then
        // NormalFilter. A filter pass is therefore always added.
        GPUImageFilter filter = mTemplateRequest.getGPUImageFilter(mContext);
        if (filter == null) {
            GPUImageFilter gpuImageFilter = FilterUtils
                    .getFiltersByFile(mContext, mTemplateRequest.getInput());
            filter = gpuImageFilter != null ? gpuImageFilter : new NormalFilter(mContext);
        }
        RajawaliFilterAdapter pass = new RajawaliFilterAdapter(mRenderer, filter);
        mRenderer.getPostProcessingManager().addPass(pass);

        ExtraDataOperator.Data data = ExtraDataOperator.getInstace().getData(mTemplateRequest.getInput());
        // Data is null when nothing is stored for this input, and then the purple-removal check is
        // skipped.
        if (data != null && data.getExtraData().isRmPurple()) {
            RmPurplePass purplePass = new RmPurplePass();
            // Inserted at index 1 of the pass list rather than appended after the filter pass.
            mRenderer.getPostProcessingManager().insertPass(1, purplePass);
        }

        model.setPreMatrixOnGLThread(mRenderer, mTemplateRequest.getPreMatrix());
        model.setPostMatrixOnGLThread(mRenderer, mTemplateRequest.getPostMatrix());

        ISticker sticker = getSticker(model);
        if (sticker != null) {
            model.getStickerManager().addSticker(sticker.getName(), sticker);
        }

        // The offscreen surface is sized to the output width and height.
        mRenderSurface = new RenderSurface(null, mTemplateRequest.getWidth(), mTemplateRequest.getHeight());
        mRenderSurface.setRenderer(mRenderer);

        mRenderSurface.render();
        mRenderSurface.render();
    }

    /**
     * Destroys only the render surface, and nulls the field so a second call does nothing.
     */
    private void release() {
        if (mRenderSurface != null) {
            Log.i("xym", "mRenderSurface destroy");
            mRenderSurface.destroy();
            mRenderSurface = null;
        }
    }

    private void startFrameSureCapture() {
        Log.i("xym", "TemplateTask start");
        mRenderCapture.startCapture();
    }

    /**
     * An interrupt ends the wait early; it is only printed, and run goes on to its finally
     * cleanup.
     */
    private void waitEnd() {
        try {
            Log.i("xym", "TemplateTask wait begin");
            mSemaphore.acquire();
            Log.i("xym", "TemplateTask wait end");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        Log.i("xym", "cancel : " + mTemplateRequest.getId());
        mCancel = true;
        if (mRenderCapture != null) {
            mRenderCapture.cancel();
        }
        sendCancel(mTemplateRequest.getId());
    }

    @Override
    public void onComplete() {
        Log.i("xym", "onComplete : " + mTemplateRequest.getId());
        sendFinish(mTemplateRequest.getId());
        mSemaphore.release();
    }

    @Override
    public void onError(int error) {
        Log.i("xym", "onError : " + mTemplateRequest.getId());
        sendError(mTemplateRequest.getId(), error);
        mSemaphore.release();
    }

    @Override
    public void onInfo(int what, int info, Object obj) {

    }

    @Override
    public void run() {
        super.run();

        try {
            checkCancel();
            // These shared singletons are updated for this input before initRenderer, which reads
            // the ExtraDataOperator data for the same input.
            SeamlessWorker.getInstance().setEnabled(mTemplateRequest.useSeamless());
            ARMetadataRetriever.getInstance().updateARMetadata(mTemplateRequest.getInput(), mTemplateRequest.getMetadata());
            ExtraDataOperator.getInstace().updateData(mTemplateRequest.getInput(), mTemplateRequest.getExtraData());
            // 初始化render
            initRenderer();
            checkCancel();
            initAnimationAndCapture();
            checkCancel();
            // Two 100 ms pauses with a cancel check after each one, so a cancel during this delay
            // is noticed within about 100 ms.
            for (int i = 0; i < 2; ++i) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                checkCancel();
            }

            startFrameSureCapture();
            checkCancel();

            waitEnd();
        } catch (StopExportException e) {
            Log.v(TAG, "user cancel the task:" + mTemplateRequest.getId());
        } finally {
            // Seamless mode is a shared singleton switched on per request, so it is reset here
            // whatever the outcome.
            SeamlessWorker.getInstance().setEnabled(false);
            release();
            mTaskMap.remove(mTemplateRequest.getId());
        }

    }
}
