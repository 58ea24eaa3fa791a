package com.melsatra.arcompose;

/**
 * A filter the compose engine runs on its GL thread; init returns 0 on success.
 */
public interface BaseTextureFilter {
    int init(int width, int height, TextureType textureType, int targetFb, boolean highDefinition);

    void deInit();
}
