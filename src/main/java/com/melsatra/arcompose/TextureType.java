/*
 * Sampler kind of a texture: regular 2D or external OES.
 */
package com.melsatra.arcompose;

public enum TextureType {
    GL2_2D,
    GL2_OES
}
