/*
 * Draws a texture at the requested size into an offscreen FboTarget through a DefaultTexRenderer,
 * reads the pixels back, flips them upright and compresses them into a JPEG file. The FboTarget is
 * kept and resized between calls, while the renderer is rebuilt each time. Both hold GL objects,
 * so capture and release must run with the same GL context current. The callback is posted only
 * after the file was written.
 */
package com.melsatra.arcompose;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Saves frames as JPEG files. capture runs on the GL thread that owns the texture; the callback is
 * posted to the handler given.
 */
public class ImageCapture {

    public interface Callbacks {
        void onImageCaptured(int width, int height, int quality, String path);
    }

    private static final String TAG = "ImageCapture";

    private final Callbacks mCallbacks;
    private final Handler mHandler;
    private FboTarget mFboTarget;
    private DefaultTexRenderer mRenderer;

    public ImageCapture(Callbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mHandler = handler;
    }

    /**
     * Draws the texture scaled to width x height, reads the pixels back and writes them to path
     * with the given JPEG quality (1-100).
     */
    public void capture(ARTexture texture, final int width, final int height, final int quality, final String path) {
        if (mFboTarget == null) {
            mFboTarget = new FboTarget(width, height);
        } else {
            mFboTarget.resize(width, height);
        }
        if (mRenderer != null) {
            mRenderer.deInit();
        }
        // A new renderer each call, since its shader depends on the texture type and its viewport
        // on the requested size.
        mRenderer = new DefaultTexRenderer(texture.type == ARTexture.Type.GLES2_OES ? TextureType.GL2_OES : TextureType.GL2_2D,
                width, height, false);
        mRenderer.init();
        // Set after init so drawing goes into this FboTarget; render leaves it bound, which
        // glReadPixels below relies on.
        mRenderer.setTargetFb(mFboTarget.getFramebuffer());
        mRenderer.render(texture.textureId, texture.matrix, null);

        // 4 bytes per pixel: 1920 x 1080 needs 8,294,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        mFboTarget.unbind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The RGBA bytes from GL match the memory layout of an ARGB_8888 bitmap, so they copy over
        // without conversion.
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows run bottom to top.
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap image = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        try (OutputStream out = new FileOutputStream(path)) {
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "failed to write " + path + ": " + e);
            return;
        } finally {
            // Runs on both paths, after compress or after the error.
            bitmap.recycle();
            image.recycle();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onImageCaptured(width, height, quality, path);
            }
        });
    }

    /**
     * Needs the GL context current, like capture; a later capture creates new objects.
     */
    public void release() {
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }
        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }
    }
}
