package com.melsatra.insta360.sdk.render.renderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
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

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.materials.Material;
import org.rajawali3d.postprocessing.PostProcessingManager;
import org.rajawali3d.postprocessing.passes.RenderPass;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.scene.RajawaliScene;

/**
 * 虚拟现实环境基础渲染器类
 * <br> 负责相机定义渲染流程，高度可扩展。
 */
public abstract class BasePanoRenderer extends RajawaliRenderer {

    private static final String TAG = "BasePanoRenderer";
    protected PostProcessingManager postProcessingManager;
    protected RenderScene renderScene;
    protected StatisticsReporter contextManager;
    protected BaseScreen screen;
    protected RenderModel renderModel;
    protected TextureHolder textureHolder;
    protected SourceManager sourceManager;
    protected EGLContext eglContext;
    protected long eglContextHandle;
    protected String sourceTag;
    protected boolean initialized = false;
    protected RenderPass renderPass;
    protected RenderCache renderCache;

    public BasePanoRenderer(Context context) {
        super(context, true);
        new LicenseChecker(context).checkLicense();
        contextManager = new StatisticsReporter(context);
        postProcessingManager = new PostProcessingManager();
        // Scene需要在初始化之后被引用
        renderScene = (RenderScene) getCurrentScene();
        renderPass = new RenderPass(renderScene, 0);
        postProcessingManager.addPass(renderPass);
        // Target framebuffer 0 is the default framebuffer in OpenGL, so the last pass in the chain
        // draws to the screen.
        setLastComponentRenderToScreen();
        renderCache = new RenderCache(getId(), false);
        Insta360Log.i(TAG, "init renderer " + getId());
    }

    @Override
    protected RajawaliScene a() {
        return new RenderScene(this);
    }

    @Override
    protected void a(long eyeView, double interpupillaryDistance) {
        if (postProcessingManager != null) {
            postProcessingManager.render(eyeView, interpupillaryDistance);
        }
    }

    public void setLastComponentRenderToScreen() {
        postProcessingManager.setTargetFb(0);
    }

    /**
     * Cleanup stops at whatever is already null, so a second call is harmless. DownloadFileCache
     * and SeamlessWorker come from getInstance() and are not owned by this renderer, so releasing
     * them here also affects every other user of those instances.
     */
    public void onDestroy() {
        Insta360Log.i(TAG, "onDestroy");

        if (z != null) {
            if (z instanceof View) {
                ViewParent parent = ((View)z).getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    Log.i(View.class.getSimpleName(), "removeView");

                    ((ViewGroup) parent).removeView((View) z);
                }
            }
            z = null;
        }

        if(y != null) {
            if(y instanceof Activity) {
                // The context is cleared only when it is the same Activity this renderer holds. A
                // context that something else set stays in place.
                if(G != null && G.getContext() != null && G.getContext().equals(y)) {
                    G.setContext(null);
                }

                if(H != null && H.getContext() != null && H.getContext().equals(y)) {
                    H.setContext(null);
                }
            } else {
                Insta360Log.d(TAG, "Don't need to reset Manager context !");
            }
        } else {
            Insta360Log.e(TAG, "Renderer context is null, could not release!!");
        }

        // Cleared in every branch, including when it was already null.
        y = null;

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

        // eglGetCurrentContext only gives this renderer's context on the thread where the surface
        // was just created, so it is captured here. If the native utility class is missing,
        // eglContextHandle stays at its default of 0.
        eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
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
     * C and D are stored before anything reads them, because initScene and the resize calls below
     * all use them.
     */
    @Override
    public synchronized void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        Insta360Log.i("xym_test",
                "onRenderSurfaceSizeChanged start width:" + width + " height:" + height + " " + Thread.currentThread().getName());

        Insta360Log.i(TAG, "onRenderSurfaceSizeChanged w:" + width + " height:" + height + " id:" + getId());
        Insta360Log.i("Insta", "onRenderSurfaceSizeChanged w:" + width + " height:" + height);
        C = width;
        D = height;
        // These are static fields, so the last renderer to resize sets the sticker viewport for
        // all renderers.
        StickerManager.sViewPortWidth = C;
        StickerManager.sViewPortHeight = D;
        // E or F wins when it is above -1. For example, E=-1 on a 1080-wide surface gives a
        // viewport width of 1080, while E=720 gives 720 whatever the surface size.
        setViewPort(E > -1 ? E : C, F > -1 ? F : D);
        // Q is false only on the first call, so the scene is set up once. Q is set to true below.
        if (!Q) {
            getCurrentScene().resetGLState();
            initScene();
            getCurrentScene().initScene();
        }

        // Without scene caching, G, H and c() are redone on every size change. With caching, only
        // an already set-up scene is resized. On the first cached call, initScene has just sized
        // the screen and post-processing.
        if (!getSceneCachingEnabled()) {
            G.reset();
            H.reset();
            c();
        } else if (getSceneCachingEnabled() && Q) {
            screen.onSizeChanged(C, D);
            if (postProcessingManager != null) {
                postProcessingManager.setSize(C, D);
            }
        }

        Q = true;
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

    public RajawaliScene getRenderModelScene() {
        return renderScene;
    }

    public SourceManager getSourceManager() {
        return sourceManager;
    }

    public TextureHolder getTextureHolder() {
        return textureHolder;
    }

    /**
     * renderModel and screen must already be set, and C and D must hold the surface size. This
     * method is reached from onRenderSurfaceSizeChanged after both are assigned.
     */
    @Override
    public void initScene() {
        contextManager.attachCrashHandler();
        renderScene.switchCamera(renderModel.getCamera());
        screen.onSizeChanged(C, D);
        postProcessingManager.init(this, C, D);
    }

    public class RenderScene extends RajawaliScene {
        public RenderScene(RajawaliRenderer renderer) {
            super(renderer);
        }

        /**
         * Each layer runs before, render and after with its index, in list order. An empty layer
         * list draws nothing.
         */
        @Override
        protected void a(Material mat) {
            List<BaseScreen.RenderLayer> layers = screen.getRenderLayers();
            for (int i = 0; i < layers.size(); i++) {
                screen.onRenderBefore(i, BasePanoRenderer.this, layers.get(i), getCamera());
                screen.onRender(i, BasePanoRenderer.this, layers.get(i), mat);
                screen.onRenderAfter(i);
            }
        }
    }
}
