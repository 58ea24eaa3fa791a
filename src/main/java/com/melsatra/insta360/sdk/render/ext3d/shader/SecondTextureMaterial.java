/*
 * Vertex shader that adds two vec2 attributes, a second texture coordinate and an alpha pair, and
 * copies each to a varying for the fragment stage. initialize declares them and setLocations looks
 * up their locations. On each draw, applyParams binds the GL buffer handles the caller supplied.
 * Both buffer setters and setLocations must run before applyParams.
 */
package com.melsatra.insta360.sdk.render.ext3d.shader;

import android.opengl.GLES20;

/**
 * 增加一套纹理以及位置相关的attribute数据
 */
public class SecondTextureMaterial extends org.rajawali3d.materials.shaders.VertexShader {
    /**
     * GL buffer names set by the owner. This class never creates or deletes them.
     */
    private int secondTextureCoordBuffer;
    private int alphaBuffer;
    private org.rajawali3d.materials.shaders.AShaderBase.ShaderVar secondTextureCoordAttr;
    private org.rajawali3d.materials.shaders.AShaderBase.ShaderVar alphaAttr;

    private int secondTextureCoordLocation;
    private int alphaLocation;

    private org.rajawali3d.materials.shaders.AShaderBase.ShaderVar secondTextureCoordVarying;
    private org.rajawali3d.materials.shaders.AShaderBase.ShaderVar alphaVarying;

    public void setAlphaBuffer(int alphaBuffer) {
        this.alphaBuffer = alphaBuffer;
    }

    @Override
    public void applyParams() {
        super.applyParams();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, secondTextureCoordBuffer);
        GLES20.glEnableVertexAttribArray(secondTextureCoordLocation);
        // Two floats per vertex, tightly packed, read from offset 0 of the bound buffer.
        GLES20.glVertexAttribPointer(secondTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, alphaBuffer);
        GLES20.glEnableVertexAttribArray(alphaLocation);
        // The alpha attribute is also read as two floats per vertex, matching its VEC2
        // declaration.
        GLES20.glVertexAttribPointer(alphaLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
    }

    public void setSecondTextureCoordBuffer(int secondTextureCoordBuffer) {
        this.secondTextureCoordBuffer = secondTextureCoordBuffer;
    }

    /**
     * Declares the extra attributes and varyings used by this shader.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The names declared here must match the ones looked up in setLocations.
        secondTextureCoordAttr = addAttribute("aSecondTextureCoord", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC2);

        alphaAttr = addAttribute("aAlpha", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC2);
        alphaVarying = addVarying("vAlpha", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC2);

        secondTextureCoordVarying = addVarying("vSecondTextureCoord", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC2);

    }

    /**
     * Passes the extra attributes on to their varyings.
     */
    @Override
    public void main() {
        super.main();
        // Runs after the base main, so the copies are added after the base vertex code.
        secondTextureCoordVarying.assign(secondTextureCoordAttr);
        alphaVarying.assign(alphaAttr);
    }

    @Override
    public void setLocations(final int programHandle) {
        secondTextureCoordLocation = getAttribLocation(programHandle, "aSecondTextureCoord");
        alphaLocation = getAttribLocation(programHandle, "aAlpha");

        super.setLocations(programHandle);
    }

}
