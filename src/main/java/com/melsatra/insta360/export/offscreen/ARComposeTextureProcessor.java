/*
 * Acts as the texture filter at ARCompose's GL-stitched stage. init gets a panorama renderer for
 * the input file through the Callback, wires the incoming texture into it and draws to the given
 * target framebuffer; filterToCurrentFb redraws it for each frame, and deInit tears it down. The
 * input source is built from the file path in the constructor, and only a video source gets a gyro
 * decoder, so a per-frame stabilization matrix applies only to videos whose decoder reports
 * default apply. init must run before filterToCurrentFb, because the latter uses the renderer that
 * init stores. Both methods need a current EGL context, since they pass its GL object to the
 * renderer.
 */
package com.melsatra.insta360.export.offscreen;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.arcompose.DirectTextureFilter;
import com.melsatra.arcompose.TextureType;
import com.melsatra.arplayer.GyroStabilizerDecoder;
import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.postprocessing.IPostProcessingComponent;

public class ARComposeTextureProcessor implements DirectTextureFilter {

    /**
     * Supplies the renderer during init. The flag passed in is true only when a video's gyro
     * decoder reports default apply, so the implementation can pick a gyro-capable model.
     */
    public interface Callback {
        Insta360PanoRenderer getRenderer(ISource source, boolean isSupportGyro);
    }

    private static final String TAG = "ARCTextureAdapter";

    private Context mContext;
    private Callback mCallback;
    private Insta360PanoRenderer mRenderer;
    private boolean mInited;
    private int mWidth, mHeight;
    private ISource mSource;

    private GyroStabilizerDecoder mGyroDecoder;

    private int mTargetFb;

    /**
     * Only VIDEO sources get a GyroStabilizerDecoder. For any other type mGyroDecoder stays null,
     * which turns stabilization off in both init and filterToCurrentFb.
     */
    public ARComposeTextureProcessor(Context context, String file, Callback callback) {
        mCallback = callback;
        mContext = context;
        mSource = SourceFactory.create(file);

        if (mSource.getType() == SOURCE_TYPE.VIDEO) {
            mGyroDecoder = new GyroStabilizerDecoder(file);
            Log.i("gyro", "apply:" + mGyroDecoder.isDefaultApplyed());

        }
    }

    /**
     * Turns the decoder's float matrix into a Matrix4 by transposing it and then multiplying its
     * values element by element with a fixed sign pattern, which has four -1 entries among its
     * sixteen values.
     */
    private static Matrix4 getMatrix(float[] matrix){
        if (matrix == null) {
            Matrix4 matrix4 = new Matrix4();
        }
        Matrix4 matrix4 = new Matrix4(matrix);

        matrix4.transpose();
        Matrix4 scale = new Matrix4(new float[]{
                1,             1,              -1,       1,
                1,               1,              -1,        1,
                -1,              -1,              1,        1,
                1,               1,               1,        1
        });

        // Element by element.
        double[] values = matrix4.getDoubleValues();
        for (int i = 0; i < values.length; i++) {
            values[i] *= scale.getDoubleValues()[i];
        }
        return matrix4;
    }

    @Override
    public void deInit() {

        // Renderer teardown runs whenever init obtained a renderer. The order is pause, destroy,
        // then surface destroyed, the reverse of init's resume then surface created.
        if (mRenderer != null) {
            mRenderer.onPause();
            mRenderer.onDestroy();
            mRenderer.onRenderSurfaceDestroyed(null);
            mRenderer = null;
        }

        // After these references are cleared the callback and source are null, so this processor
        // cannot be initialized again.
        mContext = null;
        mCallback = null;
        mSource = null;

        mInited = false;
    }

    @Override
    public int filterToCurrentFb(int inTexId, long videoCurentPts) {
        // Reads the current EGL context only to pass its GL object to the renderer. Nothing is
        // created or made current here.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext context = egl.eglGetCurrentContext();


        // The input texture id comes with each call, so it is rebound on the renderer's texture
        // before every draw.
        mRenderer.getTextureHolder().getTexture().setTextureId(inTexId);
        // Stabilization runs only for video sources whose decoder reports default apply. If the
        // matrix for this timestamp is null, the model keeps whatever post matrix it already had.
        if (mGyroDecoder != null && mGyroDecoder.isDefaultApplyed()) {
            // 视频陀螺仪矩阵
            float[] gyroMatrix = mGyroDecoder.getMatrix(videoCurentPts, true);
            if (gyroMatrix != null) {
                Matrix4 postMatrix = getMatrix(gyroMatrix);
                Log.i("xym", "matrix4:" + postMatrix+" framePtsUs:"+videoCurentPts);

                mRenderer.getRenderModel().setPostMatrix(postMatrix);
            }
        }
        // Draws into the framebuffer that init set as the post-processing target. The returned 0
        // does not depend on the outcome of the draw.
        mRenderer.onRenderFrame((GL10) context.getGL());

        // Disable face culling & depth test
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        return 0;
    }

    @Override
    public int init(int width, int height, TextureType texType, int targetFb, boolean orientationYRotated) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext context = egl.eglGetCurrentContext();

        mWidth = width;
        mHeight = height;

        // The gyro flag is false for images and for videos without default-applied gyro data, and
        // the callback uses it to choose the planar stitching model.
        mRenderer = mCallback.getRenderer(mSource, mGyroDecoder != null ? mGyroDecoder.isDefaultApplyed() : false);

        // The compositor's target framebuffer is given to the post-processing manager before the
        // resume and surface callbacks run.
        mRenderer.getPostProcessingManager().setTargetFb(targetFb);

        mRenderer.onResume();
        // Surface creation gets -1 for both size arguments, and the real output size follows on
        // the next call.
        mRenderer.onRenderSurfaceCreated(null, (GL10) context.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((GL10) context.getGL(), width, height);
        com.melsatra.nativeutils.Log.i(TAG, " target:" + targetFb);

        mTargetFb = targetFb;

        // Create texture source from the input texture
        TextureSource textureSource = (TextureSource) SourceFactory.createSourceFromTexture(width, height);
        String offset = ARMetadataRetriever.getInstance().getOffset(mSource.getData().toString(), mSource.getType());
        textureSource.updateOffset(offset);


        // 图片源时初始化无缝贴图 SeamlessWorker
        if (mSource.getType() == SOURCE_TYPE.IMAGE) {
            // For image sources, any failure while reading metadata or setting up the seamless
            // worker is caught and only printed, so init carries on.
            try{
                int w = ARMetadataRetriever.getInstance().getARMetadata(mSource.getData().toString(), mSource.getType()).getWidth(), h = ARMetadataRetriever.getInstance().getARMetadata(mSource.getData().toString(), mSource.getType()).getHeight();

                SeamlessWorker.getInstance().init(w, h, offset);
                SeamlessWorker.getInstance().setImageSource((ImageSource) mSource);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        }

        // Only GL2_OES input is marked as an OES texture, and every other texture type is marked
        // as not OES.
        textureSource.setIsOESTexture(texType == TextureType.GL2_OES);
        mRenderer.setTextureDirty(textureSource);

        // The last post-processing pass must be the RajawaliFilterAdapter.
        // ARTextureComposer.getRenderer adds it after the optional purple-removal pass, and any
        // pass added after it would make this cast fail.
        List<IPostProcessingComponent> postProcessingComponents = mRenderer.getPostProcessingManager().getComponents();
        ((RajawaliFilterAdapter) postProcessingComponents.get(postProcessingComponents.size() - 1)).setRotated(orientationYRotated);

        com.melsatra.nativeutils.Log.i(TAG, " yRotated:" + orientationYRotated);

        // A first frame is drawn at the end of init, using the texture source that was just set.
        mRenderer.onRenderFrame((GL10) context.getGL());

        // Set only after every step succeeded. An exception above leaves it false.
        mInited = true;
        // Disable face culling & depth test
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        return 0;
    }



}
