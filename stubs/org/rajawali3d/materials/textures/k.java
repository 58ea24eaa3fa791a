package org.rajawali3d.materials.textures;

import android.opengl.GLES20;

/**
 * Stand-in for a texture class of the modified Rajawali build the SDK was written against
 * (Rajawali 1.1.970 lacks it), under the name the SDK imports: a 2D texture of the given size made
 * elsewhere, whose GL id is handed in with setTextureId. It owns nothing (see ExternalTexture).
 */
public class k extends ExternalTexture {

    public k(String name, int width, int height) {
        super(TextureType.DIFFUSE, name);
        setGLTextureType(GLES20.GL_TEXTURE_2D);
        setWidth(width);
        setHeight(height);
    }

    public k(k other) {
        super(other);
    }

    @Override
    public k clone() {
        return new k(this);
    }
}
