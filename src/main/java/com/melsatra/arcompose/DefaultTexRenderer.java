/*
 * Builds a shader program that samples either a regular 2D texture or an external OES texture,
 * then draws one quad over all of clip space whose texture coordinates pass through the caller's
 * 4x4 image matrix. init must run with the GL context current and before render: it compiles the
 * program, fills the vertex buffer and, when createFb is set, makes an FboTarget of the given
 * size. render draws into whatever mTargetFb names, which is that FboTarget, a framebuffer set
 * through setTargetFb, or 0, the default framebuffer, when neither happened, and it leaves that
 * framebuffer bound afterwards.
 */
package com.melsatra.arcompose;

import android.opengl.GLES20;

import com.melsatra.android.gpuimage.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the input texture as it is, through its texture matrix, over the whole target. With
 * createFb it draws into a framebuffer of its own.
 */
public class DefaultTexRenderer implements Renderer {
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}";
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}";
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * Four vertices of x, y, s, t for a triangle strip: corners (-1,-1), (1,-1), (-1,1), (1,1)
     * span clip space and map to texture corners 0 to 1, so each vertex is 4 floats or 16 bytes.
     */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private final TextureType mTextureType;
    private final int mWidth;
    private final int mHeight;
    private final boolean mCreateFb;
    private FboTarget mFboTarget;
    private int mTargetFb;
    private int mProgram;
    private int mPositionLocation;
    private int mTexCoordLocation;
    private int mTexMatrixLocation;
    private FloatBuffer mQuad;

    public DefaultTexRenderer(TextureType textureType, int width, int height, boolean createFb) {
        mTextureType = textureType;
        mWidth = width;
        mHeight = height;
        mCreateFb = createFb;
    }

    @Override
    public int init() {
        // External textures need the extension line first and the samplerExternalOES type;
        // everything else in the shader is shared with the 2D case.
        String fragmentShader = mTextureType == TextureType.GL2_OES
                ? "#extension GL_OES_EGL_image_external : require\n"
                + FRAGMENT_SHADER.replace("sampler2D", "samplerExternalOES") : FRAGMENT_SHADER;
        mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, fragmentShader);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        // 16 floats times 4 gives 64 bytes, in native order because GL reads the direct buffer's
        // memory as it is; put leaves the position at 16, which render resets before use.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD);
        if (mCreateFb) {
            mFboTarget = new FboTarget(mWidth, mHeight);
            mTargetFb = mFboTarget.getFramebuffer();
        }
        // The link status is read only after the FBO exists, so a failed link still leaves an FBO
        // that deInit frees; 0 means linked and -1 means not, as the Renderer interface expects.
        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        return linked[0] != 0 ? 0 : -1;
    }

    @Override
    public void deInit() {
        GLES20.glDeleteProgram(mProgram);
        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }
    }

    @Override
    public int render(int textureId, float[] imageMatrix, float[] gyroMatrix) {
        int target = mTextureType == TextureType.GL2_OES ? GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFb);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, imageMatrix, 0);
        // glVertexAttribPointer starts at the buffer's current position: 0 for x and y, then 2
        // floats in for s and t, both with the 16-byte stride.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTexCoordLocation);
        // Only the texture is unbound; the framebuffer stays bound so a caller can read the result
        // right after render.
        GLES20.glBindTexture(target, 0);
        return 0;
    }

    @Override
    public void setTargetFb(int fb) {
        mTargetFb = fb;
    }
}
