/*
 * Colour filter whose fragment shader is read from a raw resource and whose two extra inputs are
 * the drawables listed in bitmapResIds, passed on in array order.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageThreeInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWInkwellFilter extends GPUImageThreeInputFilter {

    /**
     * Field initializers run after super() returns, so the array exists when the constructor body
     * uses it but not during the super constructor.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.inkwellmap,
            R.drawable.vignettemap
    };

    public FWInkwellFilter(Context context) {
        super(ShaderLoader.fetch(context, R.raw.filter_fw_inkwell_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
