package com.melsatra.arcompose;

/**
 * Draws an input texture into the target framebuffer. init and render return 0 on success.
 */
public interface Renderer {
    int init();

    void deInit();

    int render(int textureId, float[] imageMatrix, float[] gyroMatrix);

    void setTargetFb(int fb);
}
