/*
 * Runs a GPUImageFilter as a Rajawali post-processing pass: the filter samples the texture of
 * renderTarget1 and draws a full-screen quad into either the framebuffer bound when render began
 * or renderTarget. Work is lazy: the first render initialises the filter and builds the quad
 * buffers, and a size from setSize reaches the filter on the next render. onDestroy queues
 * teardown through the renderer's task queue, after which the released flag and the null filter
 * make render skip every filter call.
 */
package com.melsatra.insta360.sdk.render.renderer.filter;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageFilterGroup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import org.rajawali3d.postprocessing.APass;
import org.rajawali3d.postprocessing.IPass;
import org.rajawali3d.primitives.ScreenQuad;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;

import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.scene.Scene;

/**
 * Effect pass that draws the texture of renderTarget1 through a GPUImageFilter. The output goes
 * into mTargetFb or into renderTarget, depending on mRenderToScreen. As the last pass it draws into
 * the framebuffer that the post-processing manager has bound for it.
 */
public class RajawaliFilterAdapter extends APass {

    private BasePanoRenderer renderer;
    /**
     * Framebuffer handle read from GL_FRAMEBUFFER_BINDING at the start of each on-screen render.
     */
    private int mTargetFb;

    /**
     * Set on the first render, before init, so init and buffer creation happen only once.
     */
    private boolean filterInitialized = false;
    /**
     * Set by setSize and cleared once the filter has received the new width and height.
     */
    private boolean sizeChanged = false;
    protected boolean released = false;

    protected String customName;

    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;

    protected GPUImageFilter filter;

    public RajawaliFilterAdapter(BasePanoRenderer renderer, GPUImageFilter filter) {
        // Defaults: an effect pass that swaps buffers, does not clear, is enabled and draws into
        // the bound framebuffer.
        mPassType = IPass.PassType.EFFECT;
        mNeedsSwap = true;
        mClear = false;
        mEnabled = true;
        mRenderToScreen = true;
        this.filter = filter;
        this.renderer = renderer;
    }

    private void initBuffers() {

        // Four corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right)
        // spanning all of clip space; the texture coordinates below follow the same order so the
        // input texture maps 0..1 across the quad.
        float[] vertexData = {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f,  1.0f,
                1.0f,  1.0f,
        };
        // Direct native-order buffers of 4 bytes per float, rewound to position 0 so reading
        // starts at the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexData);
        ((Buffer) vertexBuffer).position(0);

        float[] textureCords = {
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
        };
        textureBuffer = ByteBuffer.allocateDirect(textureCords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(textureCords);
        ((Buffer) textureBuffer).position(0);
    }

    /**
     * Clears, then leaves depth test, culling, blending and scissoring off so the quad covers
     * every pixel unconditionally. The colour, depth and stencil masks are opened again before the
     * last clear because glClear only writes what the masks allow.
     */
    private void prepareGlState() {
        // 恢复OpenGL原始状态
        // 设置清屏颜色
        GLES20.glClearColor(1, 1, 1, 1);
        // 开启深度测试
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        // 允许深度写入
        GLES20.glDepthMask(true);
        GLES20.glClearDepthf(1f);
        // 清除颜色、深度缓冲区
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // 禁用背面剔除
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // 禁用混合
        GLES20.glDisable(GLES20.GL_BLEND);
        // 关闭深度测试
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // 禁止深度写入
        GLES20.glDepthMask(false);
        // 禁止裁切
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        // 允许颜色写入
        GLES20.glColorMask(true, true, true, true);
        // 允许深度写入
        GLES20.glDepthMask(true);
        // 允许模板写入
        GLES20.glStencilMask(0xFFFFFFFF);
        // 清除颜色、深度、模板缓冲区
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public String getName() {
        // Falls back to the simple class name when setName was never called or was given null.
        return customName != null ? customName : getClass().getSimpleName();
    }

    public void onDestroy() {
        // With no renderer nothing is queued, so a call after the teardown has run does nothing.
        if (renderer != null) {
            renderer.internalOfferTask(new Runnable() {
                @Override
                public void run() {
                    // Runs when the renderer processes its task queue, not in the caller; render
                    // checks released and filter, so it stops touching the filter once this has
                    // run.
                    released = true;
                    filter.destroy();
                    filter = null;
                    vertexBuffer = null;
                    textureBuffer = null;
                    renderer = null;
                }
            });
        }
    }

    @Override
    public void render(Scene rajawaliScene, Renderer rajawaliRenderer, ScreenQuad screenQuad, RenderTarget renderTarget, RenderTarget renderTarget1, long l, double v) {
        // The binding is captured before filter.init or any other call below can change it, and is
        // bound again explicitly before drawing.
        if (mRenderToScreen) {
            int[] bound = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
            mTargetFb = bound[0];
        }

        GLES20.glFinish();

        // 初始化过滤器
        if ( !filterInitialized ) {
            filterInitialized = true;
            if ( !released ) {
                filter.init();
            }
            initBuffers();
        }
        // Size changes reach the filter only here, on the render after setSize, and only while the
        // filter still exists.
        if ( sizeChanged && filter != null  ) {
            sizeChanged = false;
            if ( !released ) {
                filter.onOutputSizeChanged(mWidth,mHeight);
            }
        }

        if ( filter != null &&
                // 初始化后才能绘制
                filterInitialized ) {

            if (mRenderToScreen) {

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,mTargetFb);

                prepareGlState();
                if ( !released ) {
                    filter.setTargetFb(mTargetFb);
                }
                if ( !released ) {
                    // The input is always renderTarget1's texture; only the output framebuffer
                    // differs between the two branches.
                    filter.onDraw(renderTarget1.getTexture().getTextureId(),vertexBuffer,textureBuffer);
                }

                // Leaves the default framebuffer bound afterwards, not the one captured above.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);

            } else {

                renderTarget.bind();

                prepareGlState();
                if ( !released ) {
                    // The filter is given the target's own framebuffer handle so it draws into
                    // renderTarget.
                    filter.setTargetFb(renderTarget.getFrameBufferHandle());
                }
                if ( !released ) {
                    filter.onDraw(renderTarget1.getTexture().getTextureId(),vertexBuffer,textureBuffer);
                }

                renderTarget.unbind();
            }

        }
    }

    public void setName(String name) {
        this.customName = name;
    }

    public void setRotated(boolean yRotated) {
        Log.i("RajawaliFilterAdapter","yRotated:" + yRotated);

        // For a group with merged filters only the last merged filter is rotated; a plain filter
        // or an empty group is rotated directly.
        GPUImageFilter lastFilter = filter;
        if ( filter instanceof GPUImageFilterGroup &&
                ((GPUImageFilterGroup) filter).getMergedFilters().size() > 0 ) {
            List<GPUImageFilter> mergedFilters = ((GPUImageFilterGroup) filter).getMergedFilters();
            lastFilter = mergedFilters.get(mergedFilters.size() - 1);
        }
        lastFilter.setRotated(yRotated);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Only flags the change; the filter is updated in the next render.
        sizeChanged = true;
    }


}
