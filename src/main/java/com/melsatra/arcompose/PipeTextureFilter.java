package com.melsatra.arcompose;

/**
 * Draws each frame into a texture of its own and returns that texture's id.
 */
public interface PipeTextureFilter extends BaseTextureFilter {
    int filterTonNewTexture(int textureId);
}
