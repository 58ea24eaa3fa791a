/*
 * Base Rajawali renderer for panoramic content. The constructor builds a RenderScene and a
 * PostProcessingManager whose first pass draws that scene, and each frame goes from render into
 * the post-processing passes. Subclasses must assign renderModel and screen before the first
 * surface size change: onRenderSurfaceSizeChanged calls initScene once, which switches to the
 * model's camera and sizes the screen and the passes. RenderScene asks the screen for its render
 * layers and draws the layer children once per layer. onDestroy detaches the surface view, drops
 * manager contexts and releases the owned helpers, after which render does nothing.
 */
package com.melsatra.insta360.sdk.render.renderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.melsatra.insta360.arutils.utils.DownloadFileCache;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.license.LicenseChecker;
import com.melsatra.insta360.sdk.render.cache.RenderCache;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.source.SourceManager;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;
import com.melsatra.insta360.sdk.statistics.StatisticsReporter;
import com.melsatra.nativeutils.NativeGlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.postprocessing.IPass;
import org.rajawali3d.postprocessing.IPostProcessingComponent;
import org.rajawali3d.postprocessing.IPostProcessingEffect;
import org.rajawali3d.primitives.ScreenQuad;
import org.rajawali3d.renderer.AFrameTask;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.scene.Scene;

/**
 * 虚拟现实环境基础渲染器类
 * <br> 负责相机定义渲染流程，高度可扩展。
 */
public abstract class BasePanoRenderer extends Renderer {

    private static final String TAG = "BasePanoRenderer";
    protected PostProcessingManager postProcessingManager;
    protected RenderScene renderScene;
    protected StatisticsReporter contextManager;
    protected BaseScreen screen;
    protected RenderModel renderModel;
    protected TextureHolder textureHolder;
    protected SourceManager sourceManager;
    protected EGLContext eglContext;
    /**
     * Native handle of the same EGL context; it stays 0 until onRenderSurfaceCreated sets it.
     */
    protected long eglContextHandle;
    protected String sourceTag;
    protected boolean initialized = false;
    protected RenderPass renderPass;
    protected RenderCache renderCache;
    /**
     * Hex form of this instance's identity hash, fixed for its lifetime; it names the render cache
     * and appears in log lines.
     */
    private final String id = Integer.toHexString(System.identityHashCode(this));

    public BasePanoRenderer(Context context) {
        super(context, true);
        new LicenseChecker(context).checkLicense();
        contextManager = new StatisticsReporter(context);
        postProcessingManager = new PostProcessingManager();
        // Scene需要在初始化之后被引用
        renderScene = (RenderScene) getCurrentScene();
        // The scene's own pass, added first so it runs before any pass added later, with clear
        // color 0.
        renderPass = new RenderPass(renderScene, 0);
        postProcessingManager.addPass(renderPass);
        // Target framebuffer 0 is the default framebuffer, so the last pass draws to the screen
        // unless setTargetFb changes it.
        setLastComponentRenderToScreen();
        renderCache = new RenderCache(getId(), false);
        Insta360Log.i(TAG, "init renderer " + getId());
    }

    @Override
    protected Scene getNewDefaultScene() {
        return new RenderScene(this);
    }

    @Override
    protected void render(long eyeView, double interpupillaryDistance) {
        // onDestroy sets postProcessingManager to null, so frames after destruction draw nothing.
        if (postProcessingManager != null) {
            postProcessingManager.render(eyeView, interpupillaryDistance);
        }
    }

    public void setLastComponentRenderToScreen() {
        postProcessingManager.setTargetFb(0);
    }

    /**
     * Steps run in order: detach the view, clear Activity contexts from the texture and material
     * managers, then release the reporter, scene, model and texture holder, each set to null so a
     * second call skips it.
     */
    public void onDestroy() {
        Insta360Log.i(TAG, "onDestroy");

        if (mSurface != null) {
            if (mSurface instanceof View) {
                ViewParent parent = ((View)mSurface).getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    Log.i(View.class.getSimpleName(), "removeView");

                    ((ViewGroup) parent).removeView((View) mSurface);
                }
            }
            mSurface = null;
        }

        if(mContext != null) {
            if(mContext instanceof Activity) {
                // A manager's context is cleared only when it is this same Activity; a manager
                // holding some other context is left as it is.
                if(mTextureManager != null && mTextureManager.getContext() != null && mTextureManager.getContext().equals(mContext)) {
                    mTextureManager.setContext(null);
                }

                if(mMaterialManager != null && mMaterialManager.getContext() != null && mMaterialManager.getContext().equals(mContext)) {
                    mMaterialManager.setContext(null);
                }
            } else {
                Insta360Log.d(TAG, "Don't need to reset Manager context !");
            }
        } else {
            Insta360Log.e(TAG, "Renderer context is null, could not release!!");
        }

        // Cleared only after the checks above, which still need it.
        mContext = null;

        if(contextManager != null) {
            contextManager.release();
            contextManager = null;
        }

        if(renderScene != null) {
            renderScene.destroyScene();
            renderScene = null;
        }

        if(renderModel != null) {
            renderModel.deInit();
            renderModel = null;
        }

        if(textureHolder != null) {
            textureHolder.release();
            textureHolder = null;
        }

        setFPSUpdateListener(null);
        postProcessingManager = null;
        // Both are process-wide singletons, released here along with this renderer.
        DownloadFileCache.getInstance().destroy();
        SeamlessWorker.getInstance().release();
    }

    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                 int yPixelOffset) {
        // Do nothing
    }

    @Override
    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int width, int height) {
        super.onRenderSurfaceCreated(config, gl, width, height);

        Insta360Log.i(TAG, " surface created  id:" + getId());
        Insta360Log.i("xym_test", "onRenderSurfaceCreated:" + Thread.currentThread().getName());

        // Captures the EGL context current on this GL thread, so other code can share it through
        // getEGLContext.
        eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        // The native handle needs the native GL utils classes; without them the
        // NoClassDefFoundError is logged and eglContextHandle keeps its earlier value, 0 on the
        // first call.
        try {
            eglContextHandle = NativeGlUtils.getCurrentEglContextNativeHandle();
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "no class def found ARCompose JniUtils!!!!");
        }
    }

    @Override
    public void onRenderSurfaceDestroyed(SurfaceTexture surfaceTexture) {
        super.onRenderSurfaceDestroyed(surfaceTexture);
        Insta360Log.i("xym_test", "onRenderSurfaceDestroyed:" + Thread.currentThread().getName());
    }

    /**
     * The surface size is stored before anything reads it, because initScene and the resize calls below
     * all use them.
     */
    @Override
    public synchronized void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        Insta360Log.i("xym_test",
                "onRenderSurfaceSizeChanged start width:" + width + " height:" + height + " " + Thread.currentThread().getName());

        Insta360Log.i(TAG, "onRenderSurfaceSizeChanged w:" + width + " height:" + height + " id:" + getId());
        Insta360Log.i("Insta", "onRenderSurfaceSizeChanged w:" + width + " height:" + height);
        mDefaultViewportWidth = width;
        mDefaultViewportHeight = height;
        // Static fields, so with several renderers the most recent size change sets them for all.
        StickerManager.sViewPortWidth = mDefaultViewportWidth;
        StickerManager.sViewPortHeight = mDefaultViewportHeight;
        // An override wins when it is above -1. For example, -1 on a 1080-wide surface gives a
        // viewport width of 1080, while 720 gives 720 whatever the surface size.
        setViewPort(mOverrideViewportWidth > -1 ? mOverrideViewportWidth : mDefaultViewportWidth,
                mOverrideViewportHeight > -1 ? mOverrideViewportHeight : mDefaultViewportHeight);
        // mSceneInitialized is false only on the first call, so the scene is set up once. It is set
        // to true below.
        if (!mSceneInitialized) {
            getCurrentScene().resetGLState();
            initScene();
            getCurrentScene().initScene();
        }

        // Without scene caching, the managers and scenes are reset on every size change. With caching, only
        // an already set-up scene is resized. On the first cached call, initScene has just sized
        // the screen and post-processing.
        if (!getSceneCachingEnabled()) {
            mTextureManager.reset();
            mMaterialManager.reset();
            clearScenes();
        } else if (getSceneCachingEnabled() && mSceneInitialized) {
            screen.onSizeChanged(mDefaultViewportWidth, mDefaultViewportHeight);
            if (postProcessingManager != null) {
                postProcessingManager.setSize(mDefaultViewportWidth, mDefaultViewportHeight);
            }
        }

        mSceneInitialized = true;
        // Rendering is started on every size change, including the first.
        startRendering();
        Insta360Log.i("xym_test", "onRenderSurfaceSizeChanged end ");
    }

    public void onTouchEvent(MotionEvent event) {
        // Do nothing
    }

    public EGLContext getEGLContext() {
        return eglContext;
    }

    public long getEGLContextNativeHandle() {
        return eglContextHandle;
    }

    public PostProcessingManager getPostProcessingManager() {
        return postProcessingManager;
    }

    public RenderModel getRenderModel() {
        return renderModel;
    }

    public RenderScene getRenderModelScene() {
        return renderScene;
    }

    public SourceManager getSourceManager() {
        return sourceManager;
    }

    public TextureHolder getTextureHolder() {
        return textureHolder;
    }

    /**
     * renderModel and screen must already be set, and the default viewport must hold the surface size. This
     * method is reached from onRenderSurfaceSizeChanged after both are assigned.
     */
    @Override
    public void initScene() {
        // The crash handler is attached when the scene is first set up, not in the constructor.
        contextManager.attachCrashHandler();
        renderScene.switchCamera(renderModel.getCamera());
        screen.onSizeChanged(mDefaultViewportWidth, mDefaultViewportHeight);
        // Creates the Targets; until then PostProcessingManager.render and setSize do nothing.
        postProcessingManager.init(this, mDefaultViewportWidth, mDefaultViewportHeight);
    }

    public String getId() {
        return id;
    }

    /**
     * @param runnable task to run on the GL thread before the next frame.
     */
    public boolean internalOfferTask(final Runnable runnable) {
        // Wraps the Runnable in an AFrameTask so it joins the renderer's frame task queue; the
        // returned boolean comes from the AFrameTask overload.
        return internalOfferTask(new AFrameTask() {
            @Override
            protected void doTask() {
                runnable.run();
            }
        });
    }

    /**
     * Draws its children once per render layer of the screen, each with the layer's viewport and
     * projection. Children are added with addChildNow on the GL thread; Scene.render draws only
     * the background, callbacks and its own children.
     */
    public class RenderScene extends Scene {
        /**
         * CopyOnWriteArrayList lets children be added or removed while a frame iterates, with no
         * ConcurrentModificationException; each change copies the list.
         */
        private final List<Object3D> layerChildren = new CopyOnWriteArrayList<>();

        public RenderScene(Renderer renderer) {
            super(renderer);
        }

        public void addChildNow(Object3D child) {
            layerChildren.add(child);
        }

        public void removeChildNow(Object3D child) {
            layerChildren.remove(child);
        }

        /**
         * Replaces the camera at once, with no projection update until the next layer.
         */
        public void setCamera(Camera camera) {
            mCamera = camera;
        }

        @Override
        public void render(long ellapsedTime, double deltaTime, RenderTarget renderTarget, Material mat) {
            super.render(ellapsedTime, deltaTime, renderTarget, mat);
            // A null target leaves the currently bound framebuffer in place, which is what
            // RenderPass passes when it renders to screen.
            if (renderTarget != null) {
                renderTarget.bind();
            }
            renderLayers(mat);
            if (renderTarget != null) {
                renderTarget.unbind();
            }
        }

        /**
         * Draws the children with the camera's current view and projection.
         */
        public void renderChildren(Material mat) {
            // The model matrix is recalculated first, so the view matrix picks up any camera
            // change made for this layer.
            mCamera.onRecalculateModelMatrix(null);
            mVMatrix = mCamera.getViewMatrix();
            mPMatrix = mCamera.getProjectionMatrix();
            // Projection times view, in that order, gives the combined matrix that every child
            // receives.
            mVPMatrix.setAll(mPMatrix).multiply(mVMatrix);
            for (Object3D child : layerChildren) {
                child.render(mCamera, mVPMatrix, mPMatrix, mVMatrix, mat);
            }
        }

        protected void renderLayers(Material mat) {
            // Layers run in list order, and each index i goes to all three screen callbacks;
            // onRenderBefore also gets the scene camera, which it can change before onRender
            // draws.
            List<BaseScreen.RenderLayer> layers = screen.getRenderLayers();
            for (int i = 0; i < layers.size(); i++) {
                screen.onRenderBefore(i, BasePanoRenderer.this, layers.get(i), getCamera());
                screen.onRender(i, BasePanoRenderer.this, layers.get(i), mat);
                screen.onRenderAfter(i);
            }
        }
    }

    /**
     * Renders a scene with the scene's own camera, and can be pointed at another scene.
     */
    public static class RenderPass extends org.rajawali3d.postprocessing.passes.RenderPass {

        public RenderPass(Scene scene, int clearColor) {
            super(scene, null, clearColor);
        }

        /**
         * Lets this pass draw another scene without rebuilding the post-processing chain.
         */
        public void setScene(Scene scene) {
            mScene = scene;
        }

        @Override
        public void render(Scene scene, Renderer renderer, ScreenQuad screenQuad, RenderTarget writeBuffer,
                           RenderTarget readBuffer, long ellapsedTime, double deltaTime) {
            // The scene argument is ignored in favour of mScene; when this pass renders to screen,
            // it passes a null target, so RenderScene draws into whatever framebuffer Targets
            // bound.
            mScene.render(ellapsedTime, deltaTime, mRenderToScreen ? null : writeBuffer, mMaterial);
        }
    }

    /**
     * The post-processing passes. init, on the GL thread, makes the render targets; from then on
     * render runs the passes in order, the last one into the target framebuffer (0 is the screen)
     * at the target offset, the others into the render targets.
     */
    public static class PostProcessingManager {
        /**
         * Passes and effects in run order; CopyOnWriteArrayList lets passes be added while a frame
         * iterates over the list.
         */
        private final List<IPostProcessingComponent> components = new CopyOnWriteArrayList<>();
        private Targets targets;
        /**
         * Framebuffer id bound before the last pass; 0 is the default framebuffer.
         */
        private int targetFb;
        /**
         * Viewport origin of the last pass inside targetFb; it is also used for offsetY.
         */
        private int targetFbOffsetX;
        private int targetFbOffsetY;

        public void init(Renderer renderer, int width, int height) {
            // Each call builds new Targets, replacing the ones made by an earlier call.
            targets = new Targets(renderer, width, height);
        }

        public void addPass(IPass pass) {
            components.add(pass);
        }

        public void insertPass(int index, IPass pass) {
            // The index follows List.add, so an index outside 0..size throws
            // IndexOutOfBoundsException.
            components.add(index, pass);
        }

        public List<IPostProcessingComponent> getComponents() {
            return components;
        }

        public void setSize(int width, int height) {
            // Before init there are no targets, so the size is dropped; init's own width and
            // height apply instead.
            if (targets != null) {
                targets.setSize(width, height);
            }
        }

        public void render(long ellapsedTime, double deltaTime) {
            if (targets != null) {
                targets.render(ellapsedTime, deltaTime);
            }
        }

        public int getTargetFb() {
            return targetFb;
        }

        public void setTargetFb(int targetFb) {
            this.targetFb = targetFb;
        }

        public int getTargetFbOffsetX() {
            return targetFbOffsetX;
        }

        public void setTargetFbOffsetX(int targetFbOffsetX) {
            this.targetFbOffsetX = targetFbOffsetX;
        }

        public int getTargetFbOffsetY() {
            return targetFbOffsetY;
        }

        public void setTargetFbOffsetY(int targetFbOffsetY) {
            this.targetFbOffsetY = targetFbOffsetY;
        }

        private class Targets extends org.rajawali3d.postprocessing.PostProcessingManager {

            Targets(Renderer renderer, int width, int height) {
                super(renderer, width, height);
            }

            @Override
            public void render(long ellapsedTime, double deltaTime) {
                // Effects are flattened into their passes, so an effect with 3 passes followed by
                // one plain pass gives 4 entries.
                List<IPass> passes = new ArrayList<>();
                for (IPostProcessingComponent component : components) {
                    if (component instanceof IPostProcessingEffect) {
                        passes.addAll(((IPostProcessingEffect) component).getPasses());
                    } else {
                        // Any component that is not an effect is cast to IPass, so any other type
                        // throws ClassCastException.
                        passes.add((IPass) component);
                    }
                }
                // The buffers start in the same order every frame: the first pass writes target 1
                // and reads target 2.
                mWriteBuffer = mRenderTarget1;
                mReadBuffer = mRenderTarget2;
                for (int i = 0; i < passes.size(); i++) {
                    IPass pass = passes.get(i);
                    if (!pass.isEnabled()) {
                        continue;
                    }
                    // last is taken by index in the flattened list. With passes A and B where B is
                    // disabled, A is not treated as last and B is skipped.
                    boolean last = i == passes.size() - 1;
                    // Every enabled pass gets the full manager size on each frame.
                    pass.setSize(mWidth, mHeight);
                    pass.setRenderToScreen(last);
                    if (last) {
                        // Only the last pass binds targetFb and sets the viewport at the offsets;
                        // for example, offsets 100,0 with width 720 cover x from 100 to 820.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFb);
                        GLES20.glViewport(targetFbOffsetX, targetFbOffsetY, mWidth, mHeight);
                    }
                    pass.render(mScene, mRenderer, mScreenQuad, mWriteBuffer, mReadBuffer, ellapsedTime, deltaTime);
                    // A swap makes this pass's output the read buffer of the next pass; the last
                    // pass has no successor, so it is not swapped.
                    if (pass.needsSwap() && !last) {
                        swapBuffers();
                    }
                }
            }
        }
    }
}
