/*
 * Creates a texture with uninitialized RGBA storage and attaches it as the color buffer of a new
 * framebuffer; bind directs drawing into it with a matching viewport and getTexture lets the
 * result be sampled. resize recreates both objects with new ids, so any framebuffer or texture id
 * fetched earlier must be fetched again after it.
 */
package com.melsatra.arcompose;

import android.opengl.GLES20;

/**
 * A framebuffer drawing into an RGBA texture of the given size. Needs a current GL context.
 */
public class FboTarget {
    private int mFramebuffer;
    private int mTexture;
    private int mWidth;
    private int mHeight;

    public FboTarget(int width, int height) {
        create(width, height);
    }

    private void create(int width, int height) {
        mWidth = width;
        mHeight = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // A null data pointer only allocates width x height x 4 bytes of storage.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // No mipmaps are made, so the min filter must not use them, and clamp-to-edge keeps
        // non-power-of-two sizes complete under ES 2.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glGenFramebuffers(1, ids, 0);
        mFramebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture, 0);
        // create leaves the default framebuffer bound; unbind does the same and keeps the viewport
        // set by bind.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getFramebuffer() {
        return mFramebuffer;
    }

    public int getTexture() {
        return mTexture;
    }

    public void resize(int width, int height) {
        // The same size keeps the existing objects and their ids.
        if (width != mWidth || height != mHeight) {
            release();
            create(width, height);
        }
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
        // Zeroing the ids makes a second release delete name 0, which GL ignores.
        mFramebuffer = 0;
        mTexture = 0;
    }
}
