package org.rajawali3d.materials.textures;

import org.rajawali3d.math.Matrix4;

/**
 * Part of the stand-ins j and k: a texture made elsewhere, with the texture-coordinate matrix
 * that the modified Rajawali build kept on every ATexture (identity until set). It owns nothing,
 * so adding, removing and resetting leave the GL texture alone.
 */
public abstract class ExternalTexture extends ATexture {
    private final Matrix4 mTextureMatrix = new Matrix4();

    protected ExternalTexture(TextureType textureType, String name) {
        super(textureType, name);
    }

    protected ExternalTexture(ExternalTexture other) {
        super(other);
        mTextureMatrix.setAll(other.mTextureMatrix);
    }

    public Matrix4 getTextureMatrix() {
        return mTextureMatrix;
    }

    public void setTextureMatrix(Matrix4 matrix) {
        mTextureMatrix.setAll(matrix);
    }

    @Override
    void add() {
    }

    @Override
    void remove() {
    }

    @Override
    void replace() {
    }

    @Override
    void reset() {
    }
}
