/*
 * Extends a single-program GPUImage filter with a list of extra image inputs, each a TextureInput
 * holding a bitmap, its GL texture and its texture coordinates. The constructor creates the inputs
 * with unrotated coordinates. onInit looks up each input's shader attribute and sampler and
 * uploads any bitmap already set. onDrawArraysPre binds input i to texture unit 3 + i before every
 * draw, and onDestroy releases the inputs. Bitmaps set later are decoded and uploaded inside
 * runOnDraw tasks rather than on the calling thread.
 */
package com.melsatra.android.gpuimage.extra.base;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.OpenGlUtils;
import com.melsatra.android.gpuimage.Rotation;
import com.melsatra.android.gpuimage.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class GPUImageMultiInputFilter extends GPUImageFilter {
    /**
     * Position in this list is the input index: it picks the texture unit (3 + index) and the
     * shader names ending in index + 2.
     */
    protected List<TextureInput> inputs = new ArrayList<TextureInput>();

    /**
     * 多输入
     *
     * @param inputCount     输入的数量
     */
    public GPUImageMultiInputFilter(String vertexShader, String fragmentShader, int inputCount) {
        super(vertexShader, fragmentShader);
        for (int i = 0; i < inputCount; i++) {
            TextureInput textureInput = new TextureInput();
            inputs.add(textureInput);
            // Every input gets a coordinate buffer up front, because TextureInput.onDrawArraysPre
            // reads it to build its vertex buffer.
            setRotation(textureInput, Rotation.NORMAL, false, false);
        }
    }

    private void uploadTexture(int index, TextureInput ti) {
        // A missing or recycled bitmap leaves the input's current texture untouched.
        if (ti.getBitmap() == null || ti.getBitmap() != null && ti.getBitmap().isRecycled()) return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + index);
        ti.setSourceTexture(OpenGlUtils.loadTexture(ti.getBitmap(), -1, false));

        // Once uploaded, the pixels live in the texture, so by default the bitmap is recycled to
        // free memory. A later onInit then skips that input at the check above.
        if (ti.needRecycle()) {
            ti.getBitmap().recycle();
        }
    }

    @Override
    protected void onDrawArraysPre() {
        for (int i = 0; i < inputs.size(); i++) {
            TextureInput textureInput = inputs.get(i);
            textureInput.onDrawArraysPre(i);
        }
    }

    @Override
    public void onDestroy() {
        Log.i("GIMultiInputFilter", "onDestroy");
        super.onDestroy();
        // Bitmaps are recycled before destroy(), which only drops its bitmap reference. After
        // clear() the filter has no inputs, so a later onInit binds none.
        recycleBitmap();
        for (TextureInput textureInput : inputs) {
            textureInput.destroy();
        }
        inputs.clear();
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < inputs.size(); i++) {
            TextureInput ti = inputs.get(i);
            // Input 0 maps to inputTextureCoordinate2 and inputImageTexture2, input 1 to the names
            // ending in 3, and so on.
            int attribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate" + (i + 2));
            ti.setTextureCoordinateAttribute(attribute);
            ti.setTextureUniform(GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2)));
            // A shader that does not declare the attribute yields -1. That case is only logged,
            // and TextureInput skips the pointer setup for it.
            if (attribute >= 0) {
                GLES20.glEnableVertexAttribArray(attribute);
            } else {
                Log.d("TextureInput", getClass().getSimpleName() + " mTextureCoordinateAttribute" + (i + 1) + " in fragment shader has not be used！！");
            }
            uploadTexture(i, ti);
        }
    }

    public void recycleBitmap() {
        for (TextureInput textureInput : inputs) {
            textureInput.recycle();
        }
    }

    public void setBitmapByIndex(final Resources resources, final int[] draw) {
        Log.i("GIMultiInputFilter", "setBitmapByIndex: aiDraw.len " + draw.length);
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                // draw.length must not exceed inputs.size(), or inputs.get throws inside the
                // queued task.
                for (int i = 0; i < draw.length; i++) {
                    inputs.get(i).setBitmap(resources, draw[i]);
                    uploadTexture(i, inputs.get(i));
                }
            }
        });
    }

    public void setBitmapByIndex(final Bitmap bitmap, final int index) {
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                inputs.get(index).setBitmap(bitmap);
                uploadTexture(index, inputs.get(index));
            }
        });
    }

    public void setRotation(final TextureInput ti, final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        float[] tex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        ByteBuffer byteBufferTextureCoordinates = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBufferTextureCoordinates.asFloatBuffer();
        floatBuffer.put(tex);
        floatBuffer.flip();
        ti.setTextureCoordinatesBuffer(byteBufferTextureCoordinates);
    }
}
