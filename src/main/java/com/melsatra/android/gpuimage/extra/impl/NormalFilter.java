/*
 * Pairs a vertex shader read from a raw resource with the stock fragment shader, which samples the
 * input texture unchanged; the resource is read while constructing, before any GL work.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.util.ShaderLoader;

/**
 * Draws the image unchanged.
 */
public class NormalFilter extends GPUImageFilter {

    public NormalFilter(Context context) {
        super(ShaderLoader.fetch(context, R.raw.filter_normal_vertex_shader), NO_FILTER_FRAGMENT_SHADER);
    }
}
