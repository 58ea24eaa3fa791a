/*
 * Holds one extra image input for a multi-input filter: the bitmap, the GL texture made from it,
 * its texture coordinates and the shader locations that receive them. The owning filter sets the
 * coordinate buffer and locations, loads a bitmap with setBitmap and passes the uploaded texture
 * to setSourceTexture. It then calls onDrawArraysPre before each draw to bind everything to unit 3
 * + index. destroy releases the GL texture and the coordinate buffer.
 */
package com.melsatra.android.gpuimage.extra.base;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

public class TextureInput {
    private final String tag = TextureInput.class.getSimpleName();
    private ByteBuffer coordinatesBuffer;
    /**
     * Size of the resource from the bounds-only decode, in pixels before any sampling. Only
     * loadBitmap sets it, and destroy zeroes it.
     */
    private float height;
    private float width;
    private int coordinateAttribute;
    private Bitmap bitmap = null;
    /**
     * When true, the owning filter recycles the bitmap right after uploading it.
     */
    private boolean needRecycle = true;
    private int textureUniform;
    /**
     * -1 means no texture is held; destroy acts only when one is.
     */
    private int sourceTexture = -1;
    /**
     * -1 means the vertex buffer has not been created yet; onDrawArraysPre builds it on first use.
     */
    private int coordinatesBufferId = -1;

    /**
     * 解码失败(OOM)时增大 inSampleSize 重试
     */
    private Bitmap loadBitmap(Resources res, int id) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
        // is allocated.
        BitmapFactory.decodeResource(res, id, options);
        int mImageWidth = options.outWidth;
        int mImageHeight = options.outHeight;
        width = mImageWidth;
        height = mImageHeight;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Makes up to three decode attempts. Each OutOfMemoryError doubles the sample size for the
        // next attempt, so the attempts use sizes 1, 2 and 4; size 4 gives a quarter of the width
        // and height. If every attempt fails, null is returned.
        for (int i = 1; i < 4; i++) {
            try {
                bitmap = BitmapFactory.decodeResource(res, id, options);
                if (bitmap != null) {
                    Log.i("xym", "decodeResource MB:" + bitmap.getByteCount() / 1024 / 1024 + " W:" + bitmap.getWidth() + " H:" + bitmap.getHeight());
                    return bitmap;
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                options.inSampleSize = (int) Math.pow(2, i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public void destroy() {
        Log.d(tag, "destroy: ");
        if (sourceTexture != -1) {
            int[] textures = new int[]{sourceTexture};
            GLES20.glDeleteTextures(1, textures, 0);
            // 删除缓冲区资源
            GLES20.glDeleteBuffers(1, new int[]{coordinatesBufferId}, 0);
            sourceTexture = -1;
            // The bitmap reference is dropped without recycling; the filter's onDestroy recycles
            // bitmaps before calling this.
            bitmap = null;
            width = height = 0;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public boolean needRecycle() {
        return needRecycle;
    }

    public void onDrawArraysPre(int index) {
        if (coordinatesBufferId == -1){
            //从起始位置开始读取
            coordinatesBuffer.position(0);
            // The whole 32-byte buffer, four vertices of two floats each, is copied once into a
            // static buffer object, which every later draw reuses.
            int[] vertexBufferId = new int[1];
            //创建VBO
            GLES20.glGenBuffers(1, vertexBufferId, 0);
            coordinatesBufferId = vertexBufferId[0];
            //绑定缓冲区
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, coordinatesBufferId);
            //把buffer中的数据读取到vbo对象中
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, coordinatesBuffer.remaining(), coordinatesBuffer, GLES20.GL_STATIC_DRAW);
            // Unbinding means later glVertexAttribPointer calls that pass client-side arrays are
            // not taken as offsets into this buffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        // A -1 location, from a shader that lacks the attribute, skips the pointer setup; the
        // texture is still bound below.
        if (coordinateAttribute >= 0) {
            //设置顶点属性指针
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, coordinatesBufferId);
            //每个顶点有两个float类型数
            GLES20.glVertexAttribPointer(coordinateAttribute, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);
            GLES20.glEnableVertexAttribArray(coordinateAttribute);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        // The unit and the sampler value must match: index 1 binds GL_TEXTURE4 and sets the
        // uniform to 4.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
        GLES20.glUniform1i(textureUniform, 3 + index);
    }

    public void recycle() {
        Log.d(tag, "5 recycle:");
        // Repeated calls do nothing once the bitmap is gone.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void setBitmap(Resources res, int id) {
        // The previous bitmap is recycled before it is replaced, so callers must not keep using a
        // bitmap once it has been swapped out here.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = loadBitmap(res, id);
    }

    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = bitmap;
    }

    public void setNeedRecycle(boolean needRecycle) {
        this.needRecycle = needRecycle;
    }

    /**
     * A texture already held is deleted when another one replaces it, as each upload creates one.
     */
    public void setSourceTexture(int sourceTexture) {
        if (this.sourceTexture != -1 && this.sourceTexture != sourceTexture) {
            GLES20.glDeleteTextures(1, new int[]{this.sourceTexture}, 0);
        }
        this.sourceTexture = sourceTexture;
    }

    public void setTextureCoordinateAttribute(int textureCoordinateAttribute) {
        this.coordinateAttribute = textureCoordinateAttribute;
    }

    public void setTextureCoordinatesBuffer(ByteBuffer textureCoordinatesBuffer) {
        this.coordinatesBuffer = textureCoordinatesBuffer;
    }

    public void setTextureUniform(int textureUniform) {
        this.textureUniform = textureUniform;
    }
}
