package com.melsatra.arcompose;

/**
 * Draws each frame into the framebuffer that is bound when it is called.
 */
public interface DirectTextureFilter extends BaseTextureFilter {
    int filterToCurrentFb(int textureId, long timestampUs);
}
