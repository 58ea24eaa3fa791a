package org.rajawali3d.materials.textures;

import android.opengl.GLES11Ext;

/**
 * Stand-in for a texture class of the modified Rajawali build the SDK was written against
 * (Rajawali 1.1.970 lacks it), under the name the SDK imports: an external (OES) texture made
 * elsewhere, whose GL id is handed in with setTextureId. It owns nothing (see ExternalTexture).
 */
public class j extends ExternalTexture {

    public j(String name) {
        super(TextureType.VIDEO_TEXTURE, name);
        setGLTextureType(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    public j(j other) {
        super(other);
    }

    @Override
    public j clone() {
        return new j(this);
    }
}
