/*
 * Shows panoramic sources through a Rajawali scene. A source's texture is loaded into a
 * RenderModel, video sources are handed to a player, and the outcome is reported to the
 * SourceManager as finished or failed. Loading work is queued as tasks for the GL thread with
 * internalOfferTask. The first load builds the model and later loads reload texture and model in
 * place; modelReady and loadSemaphore let replaceRenderModel wait for that first build. A video
 * counts as loaded only once the player reports it is prepared and a frame after the first one
 * arrives. Render effect strategies set field of view, camera distance and orientation, with or
 * without animation, and offscreen capture swaps the post-processing target framebuffer to read
 * pixels into a bitmap or a file.
 */
package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.RemoteVideoSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.utils.ACallback;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.controller.ControllerManager;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.controller.IPanoController;
import com.melsatra.insta360.sdk.render.player.IPlayerFactory;
import com.melsatra.insta360.sdk.render.player.PlayerCallback;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.Animator;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.FrameStrategySwitchAnimation;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.IFrameAnimation;
import com.melsatra.insta360.sdk.render.renderer.menu.MenuManager;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.QuaternionAnimator;
import com.melsatra.insta360.sdk.render.source.SourceListener;
import com.melsatra.insta360.sdk.render.source.SourceManager;
import com.melsatra.insta360.sdk.render.util.BlurUtil;
import com.melsatra.insta360.sdk.render.util.CaptureCallback;
import com.melsatra.insta360.sdk.render.util.CaptureConfig;
import com.melsatra.insta360.sdk.render.view.PanoramaRenderSurface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.renderer.AFrameTask;
import org.rajawali3d.util.ScreenGrab;
import org.rajawali3d.view.ISurface;

/**
 * Receives player prepare and error callbacks, SurfaceTexture frames, screen mode changes and
 * source events; each of these feeds the load state kept in the fields below.
 */
public class Insta360PanoRenderer extends BasePanoRenderer implements SurfaceTexture.OnFrameAvailableListener, PlayerCallback, BaseScreen.ScreenChangedListener, SourceListener {

    /**
     * Hooks called at the start and end of every onRender pass, and after each surface size change
     * has gone through the base renderer.
     */
    public interface OnRenderListener {
        void onRenderSurfaceSizeChanged(int width, int height);

        void onRenderBefore();

        void onRenderAfter();
    }

    protected QuaternionAnimator secondaryStrategy;
    /**
     * Current strategy, read whenever camera settings are reapplied; the animated switch replaces
     * it right after the animation starts, not when it ends.
     */
    protected IRenderEffectStrategy renderEffectStrategy;
    /**
     * Receives every frame that onFrameAvailable lets through, which excludes the first frame
     * after each prepare.
     */
    protected SurfaceTexture.OnFrameAvailableListener frameAvailableListener;
    /**
     * Read once by createTextureHolder; when null the PlayerDelegate gets no player.
     */
    protected IPlayerFactory playerFactory;
    protected ControllerManager controllerManager;

    private MenuManager menuManager;

    private OnRenderListener renderListener;

    /**
     * Current source at the time of init; initScene starts loading it, and null means nothing is
     * loaded at start.
     */
    private ISource initialSource;
    /**
     * Stays false until initModelBySource has run; setTextureDirty(source) uses it to choose
     * between building and reloading, and replaceRenderModel uses it to decide whether to wait.
     */
    protected boolean modelReady;

    /**
     * Set when a video source is handed to the player and cleared by whichever comes first, the
     * first counted frame or a player error, so only one of finish or error is reported for that
     * load.
     */
    protected boolean awaitingFirstFrame = false;
    /**
     * Set by onPlayerPrepareOK and cleared by the next counted frame, so the finish handling in
     * onFrameAvailable runs once per prepare.
     */
    protected boolean playerPrepared = false;
    /**
     * Reset to 0 on prepare; onFrameAvailable drops the frame seen while it is still 0.
     */
    private int frameCounter = 0;
    /**
     * Starts with zero permits and gains one when initModelBySource finishes; a waiter acquires
     * and then releases at once, so the permit stays there for every later waiter.
     */
    private Semaphore loadSemaphore = new Semaphore(0);

    /**
     * The animator of the strategy switch in progress, if any; a new switch stops it first.
     */
    private Animator strategyAnimator;
    /**
     * Records that onAnimationStart paused a playing video, so onAnimationEnd starts it again and
     * leaves alone a video the user had paused.
     */
    private boolean resumePlayerAfterAnimation;

    public Insta360PanoRenderer(Context context) {
        super(context);
    }

    /**
     * Resets the controller and returns its first holder; returns null when the controller is null
     * or has no holders. Every caller therefore also resets the controller.
     */
    private ATransformable3D getControllerHolder(IPanoController ctrl) {
        if (ctrl != null
                && ctrl.getHolders() != null
                && ctrl.getHolders().length > 0) {
            ctrl.reset();
            return ctrl.getHolders()[0];
        }
        return null;
    }

    /**
     * 根据source初始化model
     */
    private void initModelBySource(ISource source) {
        // Runs on the GL thread as a task from setTextureDirty(source) while modelReady is false.
        // A texture failure puts the black raw texture in place so the model can still be built,
        // and the error is kept so it can be reported at the end.
        Insta360Log.i("pano_test", "initModelBySource begin:" + Thread.currentThread().getName());
        SourceException error = null;

        try {
            textureHolder.initTexture(this, source);
        } catch (SourceException e) {
            error = e;
            Insta360Log.e("pano", "load Texture failed , the source url :" + source.getData().toString());
            textureHolder.setTexture(new Texture("image_" + getId(), R.raw.black));
        } catch (Exception e) {
            // Failures that are not SourceException are wrapped with code 104 so the error path
            // always has a SourceException to report.
            error = new SourceException(104, source);
            Insta360Log.e("pano", "load Texture failed , the source url :" + source.getData().toString());
            textureHolder.setTexture(new Texture("image_" + getId(), R.raw.black));
            Log.i("cccc", "initModelBySource Exception");
        }

        // Runs whether or not the texture loaded, so the scene always gets a model.
        renderModel.buildModel(getId(), source);
        addTexture(textureHolder.getTexture());

        // A remote video shows its thumbnail until the first video frame; onFrameAvailable then
        // swaps in the streaming texture and recycles the thumbnail.
        if (source instanceof RemoteVideoSource) {
            RemoteVideoSource videoSource = (RemoteVideoSource) source;
            renderModel.updateTexture(textureHolder.loadImageTexture(videoSource.getThumbUrl()));
        } else {
            renderModel.updateTexture(textureHolder.getTexture());
        }

        renderScene.addChildNow(renderModel);
        // The scene camera must become the model's camera, or the strategy's field of view and
        // distance would not affect what is drawn.
        renderScene.switchCamera(renderModel.getCamera());

        // Images, bitmaps and textures are complete as soon as the texture exists; for video,
        // completion is reported from onFrameAvailable instead.
        if (isStaticSource(source)) {
            if (error == null) {
                sourceManager.onLoadSourceFinish(source);
                if (source.getData() instanceof String) {
                    // Static sources are recorded with duration 0; video sources are recorded
                    // later with the player's duration.
                    contextManager.recordSource((String) source.getData(), 0);
                }
            } else {
                sourceManager.onLoadSourceError(error);
                sourceTag = error.getMessage();
            }
        } else {
            if (error == null) {
                // Set before the player is given the source, so a prepare, frame or error callback
                // that arrives early sees the load as pending.
                awaitingFirstFrame = true;
                setDataSourceAsync(source);
            } else {
                sourceManager.onLoadSourceError(error);
                sourceTag = error.getMessage();
            }
        }
        // Both steps run on the error path as well, so threads waiting in replaceRenderModel go
        // ahead even after a failed first load.
        modelReady = true;
        loadSemaphore.release();
    }

    /**
     * 替换新的渲染模型
     *
     * @param model        新模型
     * @param callback     加载完成的回调
     * @param destroyOldFb 是否销毁旧的渲染模型
     */
    private void replaceRenderModelNow(final RenderModel model, final ACallback callback, final boolean destroyOldFb) {
        // The source is read on the calling thread when the call is made, not when the task runs.
        final ISource source = sourceManager.getCurrentSource();
        // All scene changes run inside one GL task, so no frame is drawn between removing the old
        // model and adding the new one.
        internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {
                Insta360Log.i("pano_test", "replaceRenderModel begin:" + Thread.currentThread().getName());
                model.buildModel(Insta360PanoRenderer.this.getId(), source);
                model.updateTexture(textureHolder.getTexture());
                renderScene.removeChildNow(renderModel);
                // The old model is destroyed only on request and only when it is a different
                // object; replacing a model with itself never destroys it.
                if (destroyOldFb && !model.equals(renderModel)) {
                    destroyModel(renderModel);
                }
                renderScene.addChildNow(model);
                renderScene.switchCamera(model.getCamera());
                renderScene.reload();
                // The field is updated before the strategy is applied, so the field of view and
                // distance are set on the new model's camera.
                renderModel = model;
                applyRenderEffectStrategy(renderEffectStrategy);
                if (callback != null) {
                    // The callback runs on the GL thread, after the new model is in the scene.
                    callback.callback();
                }
                Insta360Log.i("pano_test", "replaceRenderModel end:" + Thread.currentThread().getName());
            }
        });
    }

    /**
     * 应用render策略
     */
    private void applyRenderEffectStrategy(IRenderEffectStrategy renderEffectStrategy) {
        // Stores the strategy and then sets field of view and camera Z for the current screen
        // type. It is called from GL tasks and from onChanged.
        this.renderEffectStrategy = renderEffectStrategy;

        renderModel.getCamera().setFieldOfView(this.renderEffectStrategy.getFov(screen.getScreenType()));
        renderModel.getCamera().setZ(this.renderEffectStrategy.getCameraDistance(screen.getScreenType()));

        // A null holder, the case where only a head tracker is registered, leaves orientation as
        // it is.
        ATransformable3D holder = selectActiveTransformable();
        if (holder != null) {
            holder.setOrientation(this.renderEffectStrategy.changeDefaultOrientation(holder.getOrientation()));
        }
    }

    /**
     * 清理model
     */
    private void destroyModel(Object3D lastRenderModel) {
        // Null is ignored, so callers do not need to check whether a previous model exists.
        if (lastRenderModel != null) {
            Log.i("ggggg", "lastRenderModel.destroy() begin!");
            lastRenderModel.destroy();
            Log.i("ggggg", "lastRenderModel.destroy() end!");
        }
    }

    /**
     * 异步加载视频
     */
    private void setDataSourceAsync(final ISource source) {
        // Queued as its own task, so the player receives the source after the current load task
        // has finished. Any Throwable, including a failed cast when the data is not a String, is
        // reported with code 104 and its message is stored in sourceTag.
        internalOfferTask(new Runnable() {
            @Override
            public void run() {
                try {
                    textureHolder.setDataSource((String) source.getData());
                } catch (Throwable t) {
                    sourceManager.onLoadSourceError(new SourceException(104, source));
                    sourceTag = t.getMessage();
                }
            }
        });
    }

    /**
     * Only IMAGE, BITMAP and TEXTURE count as static; every other type goes through the player
     * path.
     */
    private boolean isStaticSource(ISource source) {
        return source.getType() == SOURCE_TYPE.IMAGE || source.getType() == SOURCE_TYPE.BITMAP || source.getType() == SOURCE_TYPE.TEXTURE;
    }

    /**
     * Follows the same steps as initModelBySource but keeps the existing renderModel: it calls
     * updateModel instead of buildModel, adds nothing to the scene, and does not touch modelReady
     * or loadSemaphore.
     */
    private void reloadTextureAndModel(ISource source) {
        SourceException error = null;
        Log.i("cccc", "reloadTextureAndModel");
        try {
            textureHolder.reloadTexture(this, source);
        } catch (SourceException e) {
            error = e;
            Insta360Log.e("pano", "replace Texture failed , the source url :" + source.getData().toString());
            textureHolder.setTexture(new Texture("image_" + getId(), R.raw.black));
            Log.i("cccc","reloadTextureAndModel failed");
        } catch (Exception e) {
            error = new SourceException(104, source);
            Insta360Log.e("pano", "replace Texture failed , the source url :" + source.getData().toString());
            textureHolder.setTexture(new Texture("image_" + getId(), R.raw.black));
            Log.i("cccc","reloadTextureAndModel Exception");
        }

        Log.i("cccc","reloadTextureAndModel updateTexture");
        addTexture(textureHolder.getTexture());

        if (source instanceof RemoteVideoSource) {
            RemoteVideoSource videoSource = (RemoteVideoSource) source;
            renderModel.updateTexture(textureHolder.loadImageTexture(videoSource.getThumbUrl()));
        } else {
            renderModel.updateTexture(textureHolder.getTexture());
        }
        Log.i("cccc","reloadTextureAndModel updateModel");
        // Updates the model after its texture is set, so the geometry built for the new source is
        // drawn with the new texture.
        renderModel.updateModel(source);
        Log.i("cccc","reloadTextureAndModel finish callback");
        if (isStaticSource(source)) {
            if (error == null) {
                sourceManager.onLoadSourceFinish(source);
                Log.i("cccc","reloadTextureAndModel finish finish");
                if (source.getData() instanceof String) {
                    contextManager.recordSource((String) source.getData(), 0);
                }
            } else {
                sourceManager.onLoadSourceError(error);
                sourceTag = error.getMessage();
                Log.i("cccc","reloadTextureAndModel finish error");
            }
        } else {
            if (error == null) {
                awaitingFirstFrame = true;
                setDataSourceAsync(source);
            } else {
                sourceManager.onLoadSourceError(error);
                sourceTag = error.getMessage();
                Log.i("cccc","reloadTextureAndModel finish error");
            }
        }
    }

    /**
     * Chooses the node whose orientation a strategy adjusts. It returns renderModel when neither
     * controller is registered, null when only the head tracker is registered, and the gesture
     * holder whenever a gesture controller is registered, whatever the enabled flags are. Each
     * gesture case resets that controller through getControllerHolder.
     */
    private ATransformable3D selectActiveTransformable() {
        ATransformable3D transformable = renderModel;
        IPanoController gestureCtrl = controllerManager.getControllerByClass(GestureController.class);
        IPanoController headCtrl = controllerManager.getControllerByClass(HeadTrackerController.class);

        if (gestureCtrl != null && headCtrl == null) {
            transformable = getControllerHolder(gestureCtrl);
        } else if (gestureCtrl == null && headCtrl != null) {
            transformable = null;
        } else if (gestureCtrl != null && headCtrl != null) {
            if (gestureCtrl.isEnabled() && !headCtrl.isEnabled()) {
                transformable = getControllerHolder(gestureCtrl);
            } else if (!gestureCtrl.isEnabled() && !headCtrl.isEnabled()) {
                transformable = getControllerHolder(gestureCtrl);
            } else {
                transformable = getControllerHolder(gestureCtrl);
            }
        }
        return transformable;
    }

    /**
     * Order of each frame: the before hook, gyro dispatch, a streaming texture update, the base
     * render, the menu, then the after hook. The texture is updated before super.onRender so the
     * frame drawn shows the newest video image.
     */
    @Override
    protected void onRender(long ellapsedRealtime, double deltaTime) {
        if (renderListener != null) {
            renderListener.onRenderBefore();
        }
        if (controllerManager != null) {
            // Gyro data from the player is sent to the controllers with message code 2; touch
            // events use code 1.
            controllerManager.dispatchMessage(2, textureHolder.getPlayerDelegate().getGyro());
        }

        if (textureHolder != null) {
            textureHolder.updateStreamingTexture();
        }

        super.onRender(ellapsedRealtime, deltaTime);

        if (menuManager != null) {
            menuManager.onRender(renderModel);
        }
        if (renderListener != null) {
            renderListener.onRenderAfter();
        }
    }

    /**
     * The factory receives this renderer as the player callback, which is how onPlayerPrepareOK
     * and onPlayerError get here. The holder also receives this renderer. It is called from init
     * after the strategy task is queued.
     */
    protected void createTextureHolder() {
        PlayerDelegate playerDelegate = new PlayerDelegate();
        if (playerFactory != null) {
            playerDelegate.setPlayer(playerFactory.makePlayer(this));
        }
        textureHolder = new TextureHolder(getId(), mContext, playerDelegate, this);
    }

    /**
     * Frees a capture's render target together with its texture.
     */
    private static void releaseRenderTarget(RenderTarget rt) {
        // Marks the target's texture for recycling, queues its removal from TextureManager, and
        // then removes the target.
        rt.getTexture().shouldRecycle(true);
        TextureManager.getInstance().taskRemove(rt.getTexture());
        rt.remove();
    }

    /**
     * Queued to the GL thread; the return value says whether the task was accepted, not whether
     * the capture worked. The current scene is drawn into an offscreen target shrunk by
     * config.getScale(), a region of it is read, and the screen size, post-processing size and
     * target framebuffer are put back afterwards.
     */
    public boolean captureScreen(final CaptureConfig config) {
        return internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {
                RenderTarget rt = null;
                Integer fb = null;
                boolean notified = false;
                try {
                    // Integer division; for example, a 1080x1920 viewport at scale 2 gives a
                    // 540x960 target.
                    int width = mDefaultViewportWidth / config.getScale();
                    int height = mDefaultViewportHeight / config.getScale();
                    Log.i("pano", "rtWidth:" + width + " rtHeight:" + height);
                    rt = new RenderTarget("rt_capture_" + System.currentTimeMillis(), width, height, 0, 0, false, false,
                            GLES20.GL_TEXTURE_2D, config.getConfig(), ATexture.FilterType.LINEAR,
                            ATexture.WrapType.CLAMP);
                    rt.create();

                    // set RenderTarget size
                    GLES20.glViewport(0, 0, width, height);

                    // Screen and post-processing are resized so the frames drawn fill the target
                    // rather than the live viewport.
                    screen.onSizeChanged(width, height);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(width, height);
                    }

                    // setup target frame buffer
                    fb = postProcessingManager.getTargetFb();
                    // The previous target framebuffer was saved just above so it can be put back
                    // after the capture or after a failure.
                    postProcessingManager.setTargetFb(rt.getFrameBufferHandle());

                    // render twice
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    EGLContext context = egl.eglGetCurrentContext();
                    onRenderFrame((GL10) context.getGL());
                    onRenderFrame((GL10) context.getGL());

                    // The requested region is given in viewport pixels and is divided by the same
                    // scale; for example, x 200 at scale 2 becomes 100.
                    int x = config.getX() / config.getScale();
                    int y = config.getY() / config.getScale();
                    int w = config.getWidth() / config.getScale();
                    int h = config.getHeight() / config.getScale();

                    Log.i("pano", "x:" + x + " y:" + y + " width:" + w + " height:" + h);

                    Bitmap bitmap = null;
                    // GL reads start at the bottom-left while the region's y counts from the top,
                    // so y is flipped and clamped at 0. Example: target height 960, y 100 and h
                    // 200 give row 660; y 900 with h 200 gives -140, which becomes 0.
                    int flippedY = height - h - y < 0 ? 0 : height - h - y;

                    // The target's framebuffer is bound only for the read and is unbound at once,
                    // so later frames go back to the default framebuffer.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, rt.getFrameBufferHandle());
                    bitmap = ScreenGrab.getPixelsFromBuffer(x, flippedY, w, h);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                    // restore frame buffer
                    postProcessingManager.setTargetFb(fb);
                    screen.onSizeChanged(mDefaultViewportWidth, mDefaultViewportHeight);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(mDefaultViewportWidth, mDefaultViewportHeight);
                    }
                    // When the blur returns a different bitmap the original is recycled; when it
                    // returns the same object, that object is kept.
                    if (config.isNeedBlur()) {
                        Bitmap result = BlurUtil.blur(mContext, bitmap, config.getRadius());
                        if (!bitmap.equals(result)) {
                            bitmap.recycle();
                        }
                        bitmap = result;
                    }

                    // The callback receives the only reference to the bitmap. When capture throws,
                    // the trace is printed and the callback receives null.
                    if (config.getCallback() != null) {
                        // Set before the call, so if the callback itself throws, the catch block
                        // does not call it a second time with null.
                        notified = true;
                        config.getCallback().onCapture(bitmap);
                    }

                    releaseRenderTarget(rt);
                    // Cleared so the catch block does not release the target a second time.
                    rt = null;
                } catch (Throwable t) {
                    // On any failure the default framebuffer, the saved target framebuffer (when
                    // it was saved) and the viewport sizes are restored, and the target is freed
                    // if it still exists.
                    t.printStackTrace();
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    if (postProcessingManager != null) {
                        if (fb != null) {
                            postProcessingManager.setTargetFb(fb);
                        }
                        postProcessingManager.setSize(mDefaultViewportWidth, mDefaultViewportHeight);
                    }
                    screen.onSizeChanged(mDefaultViewportWidth, mDefaultViewportHeight);
                    if (rt != null) {
                        releaseRenderTarget(rt);
                    }
                    if (!notified && config.getCallback() != null) {
                        config.getCallback().onCapture(null);
                    }
                }
            }
        });
    }

    public ControllerManager getControllerManager() {
        return controllerManager;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public IRenderEffectStrategy getRenderEffectStrategy() {
        return renderEffectStrategy;
    }

    public BaseScreen getRenderScreen() {
        return screen;
    }

    public void init(ISource source, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel renderModel, BaseScreen screen) {
        // A single source is wrapped in an array and passed on to the list form through the array
        // overload.
        init(new ISource[]{source}, renderEffectStrategy, playerFactory, renderModel, screen);
    }

    public void init(IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel renderModel, BaseScreen screen) {
        // An empty list leaves no current source, so initScene loads nothing until a source is set
        // later.
        init(new ArrayList<ISource>(), renderEffectStrategy, playerFactory, renderModel, screen);
    }

    public void init(List<ISource> sources, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel renderModel, BaseScreen screen) {
        // Reset so the first setTextureDirty(source) builds the model instead of reloading it.
        modelReady = false;
        setAntiAliasingMode(ISurface.ANTI_ALIASING_CONFIG.MULTISAMPLING);
        this.screen = screen;
        this.screen.setOnScreenChangedListener(this);
        this.renderModel = renderModel;
        this.playerFactory = playerFactory;
        // The SourceManager is created on each init, so sources from a previous init are not kept.
        this.sourceManager = new SourceManager(this);
        if (sources != null) {
            this.sourceManager.addSource(sources);
        }
        this.controllerManager = new ControllerManager(this);
        this.renderEffectStrategy = renderEffectStrategy;
        // Deferred to a GL task because it changes the camera; it reads the strategy field when it
        // runs, so a strategy set before then wins.
        internalOfferTask(new Runnable() {
            @Override
            public void run() {
                applyRenderEffectStrategy(Insta360PanoRenderer.this.renderEffectStrategy);
            }
        });
        createTextureHolder();

        // Read after the sources are added; with an empty list this is expected to be null, in
        // which case initScene starts no load.
        initialSource = sourceManager.getCurrentSource();
        contextManager.recordEvent("use_renderer");
        menuManager = new MenuManager();
        Log.i("ASingleTexture", "Insta360PanoRenderer init:" + getId());
    }

    public void init(ISource[] sources, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel renderModel, BaseScreen screen) {
        // The array is viewed as a fixed-size list and handed to the main init.
        init(Arrays.asList(sources), renderEffectStrategy, playerFactory, renderModel, screen);
    }

    /**
     * Starts loading initialSource at most once: nothing happens when a load is already marked,
     * and the flag is set so setTextureDirty() rejects a second load. An ImageSource first runs
     * checkLocalFile and is loaded from its callback.
     */
    @Override
    public void initScene() {
        super.initScene();
        if (initialSource != null && !sourceManager.isTextureLoading()) {
            Insta360Log.i("pano_test", "initScene setTextureDirty");
            sourceManager.setTextureLoading(true);
            if (initialSource instanceof ImageSource) {
                ((ImageSource) initialSource).checkLocalFile(mContext, new ACallback() {
                    @Override
                    public void callback() {
                        setTextureDirty(initialSource);
                    }
                });
            } else {
                setTextureDirty(initialSource);
            }
        }
    }

    public void initWithReducedMode(ISource source, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel renderModel) {
        // Sets the base renderer's initialized flag before init; every reduced-mode overload uses
        // a new SingleScreen.
        initialized = true;
        init(source, renderEffectStrategy, playerFactory, renderModel, new SingleScreen());
    }

    public void initWithReducedMode(IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel renderModel) {
        // Reduced mode with no source, so initScene starts no load.
        initWithReducedMode(new ArrayList<ISource>(), renderEffectStrategy, playerFactory, renderModel);
    }

    public void initWithReducedMode(IRenderEffectStrategy renderEffectStrategy, RenderModel renderModel) {
        // A null factory leaves the PlayerDelegate with no player.
        initWithReducedMode(new ArrayList<ISource>(), renderEffectStrategy, null, renderModel);
    }

    public void initWithReducedMode(List<ISource> sources, IRenderEffectStrategy renderEffectStrategy, IPlayerFactory playerFactory, RenderModel renderModel) {
        initialized = true;
        init(sources, renderEffectStrategy, playerFactory, renderModel, new SingleScreen());
    }

    /**
     * The strategy's field of view and distance depend on screen type, so a mode change reapplies
     * them.
     */
    @Override
    public void onChanged(int mode) {
        applyRenderEffectStrategy(renderEffectStrategy);
    }

    /**
     * The base teardown runs first; after that the managers, screen and menu are released and
     * their references cleared so this renderer no longer holds them.
     */
    @Override
    public void onDestroy() {
        Insta360Log.i("pano_test", "onDestroy:"+Thread.currentThread().getName());
        super.onDestroy();
        sourceManager.release();
        sourceManager = null;

        controllerManager.release();
        controllerManager = null;

        playerFactory = null;

        secondaryStrategy = null;
        renderEffectStrategy = null;

        screen.release();
        screen = null;
        frameAvailableListener = null;
        menuManager.destroy();
        menuManager = null;
    }

    /**
     * Called for each new player frame. It drops the first frame after a prepare, turns the next
     * frame into load completion, and forwards every frame it does not drop to the outside
     * listener.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // With frameCounter reset to 0 by onPlayerPrepareOK, the first frame only raises it to 1
        // and returns; the second frame goes on below.
        if (frameCounter < 1) {
            frameCounter++;
            return;
        }
        // playerPrepared is cleared right away, so completion handling runs once per prepare even
        // as frames keep coming.
        if (playerPrepared && surfaceTexture != null) {
            playerPrepared = false;
            if (awaitingFirstFrame) {
                awaitingFirstFrame = false;
                if (sourceManager.getCurrentSource() instanceof RemoteVideoSource) {
                    // The thumbnail swap runs as a GL task because it removes a texture and
                    // updates the model; it runs no earlier than the next GL task turn.
                    internalOfferTask(new AFrameTask() {
                        @Override
                        protected void doTask() {
                            // release bitmap texture
                            ATexture thumbTexture = renderModel.getCurTexture();
                            if (thumbTexture != null) {
                                thumbTexture.shouldRecycle(true);
                                TextureManager.getInstance().removeTexture(thumbTexture);
                            }
                            renderModel.updateTexture(textureHolder.getTexture());
                        }
                    });
                }

                // Completion is reported here, outside the GL task, as soon as the frame is
                // counted.
                sourceManager.onLoadSourceFinish(sourceManager.getCurrentSource());
                if (sourceManager.getCurrentSource().getData() instanceof String) {
                    // Video sources are recorded with the player's duration, where static sources
                    // get 0.
                    contextManager.recordSource((String) sourceManager.getCurrentSource().getData(),
                            textureHolder.getPlayerDelegate().getDuration());
                }
            }
        }
        if (frameAvailableListener != null) {
            frameAvailableListener.onFrameAvailable(surfaceTexture);
        }
        // Counts every frame that is not dropped; only onPlayerPrepareOK resets the count.
        frameCounter++;
    }

    /**
     * Errors are reported only while a load waits for its first frame; afterwards they are ignored
     * here. The player's what code becomes the SourceException code.
     */
    @Override
    public void onPlayerError(int what, int extra) {
        if (awaitingFirstFrame) {
            awaitingFirstFrame = false;
            SourceException sourceException = new SourceException(what, sourceManager.getCurrentSource());
            sourceTag = sourceException.getMessage();
            sourceManager.onLoadSourceError(sourceException);
        }
    }

    /**
     * Marks the player ready and restarts the frame count so the skip-first-frame rule applies to
     * this prepare.
     */
    @Override
    public void onPlayerPrepareOK() {
        playerPrepared = true;
        frameCounter = 0;
    }

    /**
     * Synchronized; the listener hears the new size only after the base renderer has handled it.
     */
    @Override
    public synchronized void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        super.onRenderSurfaceSizeChanged(gl, width, height);
        if (renderListener != null) {
            renderListener.onRenderSurfaceSizeChanged(width, height);
        }
    }

    /**
     * Touch events go to the base renderer first, then to the controllers with message code 1.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (controllerManager != null) {
            controllerManager.dispatchMessage(1, event);
        }
    }

    /**
     * @param runnable task to run on OpenGLThread.
     */
    public void queueEvent(Runnable runnable) {
        ((PanoramaRenderSurface) mSurface).queueEvent(runnable);
    }

    /**
     * 截图
     */
    public boolean renderAndCapture(final int reqWidth, final int reqHeight, final RenderModel model, final String thumbPath, final CaptureCallback callback) {
        // Queued to the GL thread; the return value says whether the task was accepted. The model
        // is drawn alone at reqWidth x reqHeight in a temporary scene and screen, saved to
        // thumbPath, and the live scene, screen, camera and target framebuffer are put back.
        return internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {
                boolean success = false;
                BaseScreen oldScreen = screen;
                RenderScene oldScene = renderScene;
                Integer oldFbHandle = null;
                Camera oldCamera = null;
                RenderTarget rt = null;
                try {
                    // A model that has not been built is built with the current source and the
                    // current texture first.
                    if (!model.hasBuild()) {
                        model.buildModel(getId(), getSourceManager().getCurrentSource());
                        model.updateTextureCatchException(getTextureHolder().getTexture());
                    }
                    // The draw-element and visibility flags are saved and forced on so the model
                    // shows in the capture; they are restored after a successful save.
                    boolean oldDrawElement = model.needDrawElement();
                    boolean oldVisibility = model.isVisible();
                    model.setDrawElement(true);
                    model.setVisible(true);

                    oldFbHandle = postProcessingManager.getTargetFb();
                    oldScreen = screen;
                    oldScene = renderScene;
                    // A new scene is set on the render pass so only this model is drawn; the live
                    // scene is kept aside unchanged.
                    renderScene = (RenderScene) getNewDefaultScene();
                    renderPass.setScene(renderScene);
                    renderScene.addChildNow(model);

                    // This is the temporary scene's own camera, saved so it can be put back before
                    // that scene is destroyed.
                    oldCamera = renderScene.getCamera();
                    renderScene.setCamera(model.getCamera());
                    // A SingleScreen is used whatever the live screen type is.
                    screen = new SingleScreen();

                    rt = new RenderTarget("rt_capture_" + System.currentTimeMillis(), reqWidth, reqHeight, 0, 0, false, false,
                            GLES20.GL_TEXTURE_2D, Bitmap.Config.ARGB_8888, ATexture.FilterType.LINEAR,
                            ATexture.WrapType.CLAMP);
                    rt.create();

                    // set RenderTarget size
                    GLES20.glViewport(0, 0, reqWidth, reqHeight);

                    screen.onSizeChanged(reqWidth, reqHeight);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(reqWidth, reqHeight);
                    }

                    // setup target frame buffer
                    postProcessingManager.setTargetFb(rt.getFrameBufferHandle());

                    // render twice
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    EGLContext context = egl.eglGetCurrentContext();
                    onRenderFrame((GL10) context.getGL());
                    onRenderFrame((GL10) context.getGL());

                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, rt.getFrameBufferHandle());
                    // Reads from the target framebuffer bound just above, at the requested size.
                    ScreenGrab.saveAsImage(reqWidth, reqHeight, thumbPath);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                    releaseRenderTarget(rt);
                    rt = null;

                    screen = oldScreen;
                    // The model is removed before the temporary scene is destroyed, so it is no
                    // longer that scene's child when it is torn down.
                    renderScene.removeChildNow(model);
                    renderScene.setCamera(oldCamera);

                    RenderScene captureScene = renderScene;
                    renderScene = oldScene;
                    renderPass.setScene(renderScene);

                    // restore frame buffer
                    postProcessingManager.setTargetFb(oldFbHandle);
                    if (postProcessingManager != null) {
                        postProcessingManager.setSize(mDefaultViewportWidth, mDefaultViewportHeight);
                    }
                    model.setDrawElement(oldDrawElement);
                    model.setVisible(oldVisibility);
                    captureScene.destroyScene();
                    success = true;
                } catch (Throwable e) {
                    // The failure path restores only what had been swapped: the scene is restored
                    // only if it differs from the saved one, and the target framebuffer only if it
                    // had been saved. It then frees the target, reports the Throwable and returns
                    // before the success callback.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    screen = oldScreen;
                    if (renderScene != oldScene) {
                        renderScene.removeChildNow(model);
                        if (oldCamera != null) {
                            renderScene.setCamera(oldCamera);
                        }
                        RenderScene captureScene = renderScene;
                        renderScene = oldScene;
                        renderPass.setScene(renderScene);
                        captureScene.destroyScene();
                    }
                    if (postProcessingManager != null) {
                        if (oldFbHandle != null) {
                            postProcessingManager.setTargetFb(oldFbHandle);
                        }
                        postProcessingManager.setSize(mDefaultViewportWidth, mDefaultViewportHeight);
                    }
                    if (rt != null) {
                        releaseRenderTarget(rt);
                    }
                    if (callback != null) {
                        callback.onFailed(e);
                    }
                    return;
                }
                // Reached only when the try block finished, so success is true here.
                if (callback != null) {
                    if (success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailed(null);
                    }
                }
            }
        });
    }

    /**
     * The default keeps the old model alive after the swap.
     */
    public void replaceRenderModel(RenderModel model, ACallback callback) {
        replaceRenderModel(model, callback, false);
    }

    /**
     * 替换新的渲染模型
     *
     * @param model        新模型
     * @param callback     加载完成的回调
     * @param destroyOldFb 是否销毁旧的渲染模型
     */
    public void replaceRenderModel(final RenderModel model, final ACallback callback, final boolean destroyOldFb) {
        // Before the first model exists, a new thread waits on loadSemaphore until
        // initModelBySource releases it, gives the permit back for other waiters, and then queues
        // the swap. An interrupt is printed and the swap is still queued.
        if (!modelReady) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadSemaphore.acquire();
                        loadSemaphore.release();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    replaceRenderModelNow(model, callback, destroyOldFb);
                }
            }).start();
        } else {
            replaceRenderModelNow(model, callback, destroyOldFb);
        }

    }

    /**
     * The source is read on the calling thread; only updateModel runs on the GL thread. The return
     * value says whether the task was accepted.
     */
    @Override
    public boolean setModelDirty() {
        final ISource source = sourceManager.getCurrentSource();
        return internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {
                renderModel.updateModel(source);
            }
        });
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener) {
        this.frameAvailableListener = onFrameAvailableListener;
    }

    public void setOnRenderListener(OnRenderListener listener) {
        this.renderListener = listener;
    }

    /**
     * @param renderEffectStrategy used for rendering camera view for format projection.
     */
    public void setRenderEffectStrategy(final IRenderEffectStrategy renderEffectStrategy) {
        // Sets the field at once on the calling thread; the GL task reads the field when it runs,
        // so when two calls happen before it runs, both tasks apply the later strategy. The steps
        // match applyRenderEffectStrategy.
        Insta360Log.i("pano_test", "setRenderEffectStrategy:" + Thread.currentThread().getName());
        this.renderEffectStrategy = renderEffectStrategy;
        internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {
                renderModel.getCamera().setFieldOfView(Insta360PanoRenderer.this.renderEffectStrategy.getFov(screen.getScreenType()));
                renderModel.getCamera().setZ(Insta360PanoRenderer.this.renderEffectStrategy.getCameraDistance(screen.getScreenType()));

                ATransformable3D holder = selectActiveTransformable();
                if (holder != null) {
                    holder.setOrientation(Insta360PanoRenderer.this.renderEffectStrategy.changeDefaultOrientation(holder.getOrientation()));
                }
            }
        });
    }

    /**
     * switch to a animated renderStrategy with giving renderStrategy.
     * If current renderStrategy or the transformable holder is null, switch to given renderStrategy directly.
     *
     * @param renderEffectStrategy the new renderStrategy.
     */
    public void setRenderEffectStrategyWithAnimation(IRenderEffectStrategy renderEffectStrategy) {
        // The holder is chosen on the calling thread, which also resets the gesture controller.
        Insta360Log.i("pano_test", "setRenderEffectStrategyWithAnimation:" + Thread.currentThread().getName());
        IRenderEffectStrategy oldStrategy = this.renderEffectStrategy;
        ATransformable3D holder = selectActiveTransformable();
        // Without an old strategy or a holder there is nothing to animate from, so the strategy is
        // set directly.
        if (oldStrategy == null || holder == null) {
            setRenderEffectStrategy(renderEffectStrategy);
        } else {
            // stop animation
            if (strategyAnimator != null) {
                strategyAnimator.stop();
                strategyAnimator = null;
            }

            strategyAnimator = new Animator(1000);
            IPanoController headCtrl = controllerManager.getControllerByClass(HeadTrackerController.class);
            // With head tracking enabled, the new strategy's X degree is set to 0 before the
            // animation targets it.
            if (headCtrl != null && headCtrl.isEnabled()) {
                renderEffectStrategy.setDegreeX(0);
            }

            // Animates the holder and the camera toward the new strategy over progress 0 to 1 for
            // the current screen type, slowing down toward the end.
            IFrameAnimation animation = new FrameStrategySwitchAnimation(holder, renderModel.getCamera(), renderEffectStrategy, screen.getScreenType(), 0, 1);
            animation.setInterpolator(new DecelerateInterpolator());
            strategyAnimator.addFrameAnimation(animation);
            strategyAnimator.setAnimationListener(new Animator.AnimationListener() {
                @Override
                public void onAnimationStart(Animator anim) {
                    // Controllers are turned off so touch and gyro input do not move the holder
                    // during the animation, and a playing video is paused and remembered.
                    if (controllerManager != null) {
                        controllerManager.setEnabled(false);
                    }
                    resumePlayerAfterAnimation = false;
                    if (textureHolder != null
                            && textureHolder.getPlayerDelegate() != null
                            && textureHolder.getPlayerDelegate().isPlaying()) {
                        textureHolder.getPlayerDelegate().pause();
                        resumePlayerAfterAnimation = true;
                    }
                }

                @Override
                public void onAnimationEnd(Animator anim, boolean error) {
                    // Controllers are turned back on and the video is restarted only if this
                    // animation paused it; this happens whether or not the animation ended with an
                    // error.
                    if (controllerManager != null) {
                        controllerManager.setEnabled(true);
                    }
                    if (resumePlayerAfterAnimation
                            && textureHolder != null
                            && textureHolder.getPlayerDelegate() != null) {
                        textureHolder.getPlayerDelegate().start();
                    }
                }

                @Override
                public void onAnimationProgress(Animator anim, double progress) {
                }
            });

            strategyAnimator.start();
            // The field changes once the animation has started, so an onChanged during the
            // animation applies the new strategy at once.
            this.renderEffectStrategy = renderEffectStrategy;
        }
    }

    /**
     * 重新加载当前数据源的texture
     */
    @Override
    public synchronized boolean setTextureDirty() {
        // Synchronized, and it returns false without loading while a load is already marked. It
        // sets the loading flag before dispatching. An ImageSource stops the player and loads from
        // the checkLocalFile callback, returning true whatever happens later; other sources return
        // whether the task was queued. A null source queues a task that does nothing.
        boolean result = true;
        if (sourceManager.isTextureLoading()) {
            Insta360Log.e("error", "SourceManager has loading source ,can't load other!!");
            result = false;
        } else {
            Insta360Log.i("pano_test", "setTextureDirty");
            sourceManager.setTextureLoading(true);
            final ISource source = sourceManager.getCurrentSource();
            if (source != null && source instanceof ImageSource) {
                if (textureHolder.getPlayerDelegate() != null) {
                    Insta360Log.i("zzzz", "stop player!!");
                    textureHolder.getPlayerDelegate().stop();
                }
                ((ImageSource) source).checkLocalFile(mContext, new ACallback() {
                    @Override
                    public void callback() {
                        setTextureDirty(source);
                    }
                });
            } else {
                result = setTextureDirty(source);
            }
        }
        return result;
    }

    /**
     * 加载指定数据源的texture
     */
    public boolean setTextureDirty(final ISource source) {
        // The GL task decides between build and reload by modelReady when it runs, not when it is
        // queued; a null source makes the task do nothing.
        return internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {
                if (source != null) {
                    if (!modelReady) {
                        initModelBySource(source);
                    } else {
                        reloadTextureAndModel(source);
                    }
                }
            }
        });
    }

}
