/*
 * Renders a caller-supplied camera texture through an Insta360PanoRenderer set up with a fish-eye
 * strategy, a planar stitch model and a single screen, drawing into the EGL context current on the
 * calling thread. init builds the renderer and must run before render or setTargetFb, because both
 * use mRenderer. Each render call swaps in the caller's texture id and a vertically flipped
 * texture matrix, optionally sets a post matrix, and draws one frame. deInit releases the renderer
 * and drops the context.
 */
package com.melsatra.arcompose.Insta360Renderer;

import android.content.Context;
import android.util.Log;

import com.melsatra.arcompose.Renderer;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.materials.textures.ExternalTexture;
import org.rajawali3d.math.Matrix4;

public class PlanarStitchingRenderer implements Renderer {
    /**
     * Read as a column-major matrix, this maps texture coordinate v to 1 - v while leaving u
     * unchanged, so v = 0.25 becomes 0.75 and the image flips vertically.
     */
    private static final float[] INVERT_MATRIX = new float[] {
            1,  0,  0,  0,
            0, -1,  0,  0,
            0,  0,  1,  0,
            0,  1,  0,  1
    };

    private static final String TAG = "PlanarStitchingRenderer";
    private Insta360PanoRenderer mRenderer;
    private int mWidth;
    private int mHeight;
    private Context mContext;
    private boolean mInited;
    private boolean mIsOESTexture;
    private String mOffset;
    private boolean mRotated;

    public PlanarStitchingRenderer(
            Context context,
            String offset,
            int width,
            int height,
            boolean isOESTexture,
            boolean rotated) {
        this.mWidth = width;
        this.mHeight = height;
        this.mContext = context;
        mIsOESTexture = isOESTexture;
        mOffset = offset;
        mRotated = rotated;
        Log.i(TAG, "mOffset:" + mOffset + " mWidth:" + mWidth + " mHeight:" + mHeight
                + " mRotated:" + mRotated);
    }

    /**
     * Transposes the caller's matrix, then multiplies each of its 16 entries by the matching entry
     * of a sign pattern: 1 keeps a value and -1 negates it. This is an element-wise product, not a
     * matrix product.
     */
    private static Matrix4 getMatrix(float[] matrix) {
        Matrix4 matrix4 = new Matrix4(matrix);
        matrix4.transpose();
        Matrix4 matrix39 = new Matrix4(new float[]{
                1f,  1f, -1f, 1f,
                1f,  1f, -1f, 1f,
                -1f, -1f, 1f, 1f,
                1f,  1f, 1f, 1f,
        });
        // Element by element.
        double[] values = matrix4.getDoubleValues();
        for (int i = 0; i < values.length; i++) {
            values[i] *= matrix39.getDoubleValues()[i];
        }
        return matrix4;
    }

    @Override
    public void deInit() {
        // Teardown runs only after a completed init, in the order pause, destroy, surface
        // destroyed.
        if (mInited) {
            if (mRenderer != null) {
                mRenderer.onPause();
                mRenderer.onDestroy();
                mRenderer.onRenderSurfaceDestroyed(null);
                mRenderer = null;
            }
        }
        // The context is cleared even when init never ran.
        mContext = null;
        mInited = false;
    }

    @Override
    public int init() {
        // No EGL context is created here; the GL handle comes from whatever context is current on
        // this thread.
        EGLContext context = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        //初始化arutils.insta360renderer
        mRenderer = new Insta360PanoRenderer(mContext);
        mRenderer.init(new FishEyeStrategy(),
                null,
                new ShaderPlanarStitchModel(mRenderer.getId()),
                new SingleScreen());
        mRenderer.onResume();
        // The surface is created with -1 sizes, and the next call then sets the width and height
        // given to the constructor.
        mRenderer.onRenderSurfaceCreated(null, (GL10) context.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((GL10) context.getGL(), mWidth, mHeight);
        //设置源信息
        TextureSource source = (TextureSource) SourceFactory.createSourceFromTexture(mWidth, mHeight);
        source.updateOffset(mOffset);
        source.setIsOESTexture(mIsOESTexture);
        mRenderer.setTextureDirty(source);
        // One frame is drawn here, before any caller texture id has been set.
        mRenderer.onRenderFrame((GL10) context.getGL());
        mInited = true;
        return 0;
    }

    @Override
    public int render(int textureId, float[] textureMatrix, float[] matrix) {
        EGLContext context = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        int ret = 0;
        // A null matrix keeps whatever post matrix was set by an earlier call.
        if (matrix != null) {
            Matrix4 matrix4 = getMatrix(matrix);
            mRenderer.getRenderModel().setPostMatrix(matrix4);
        }
        mRenderer.getTextureHolder().getTexture().setTextureId(textureId);
        ((ExternalTexture) mRenderer.getTextureHolder().getTexture()).setTextureMatrix(new Matrix4(INVERT_MATRIX).multiply(new Matrix4(textureMatrix)));
        mRenderer.onRenderFrame((GL10) context.getGL());

        // Always returns 0.
        return ret;
    }

    @Override
    public void setTargetFb(int targetFb) {
        // Sends output of the post-processing stage to the given framebuffer.
        mRenderer.getPostProcessingManager().setTargetFb(targetFb);
        Log.i(TAG, "setTargetFb:" + targetFb);
    }
}
