/*
 * Two ways a filter can output: the current framebuffer or a texture.
 */
package com.melsatra.arcompose;

public enum FilterType {
    RenderToCurrentFb,
    RenderToTexture
}
