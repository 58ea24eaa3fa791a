/*
 * Applies the Earlybird look from its fragment shader and five drawables passed as extra image
 * inputs.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageSixInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWEarlybirdFilter extends GPUImageSixInputFilter {

    /**
     * Order matters: entry 0 becomes input 0 and entry 4 becomes input 4.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.earlybirdcurves,
            R.drawable.earlybirdoverlaymap,
            R.drawable.vignettemap,
            R.drawable.earlybirdblowout,
            R.drawable.earlybirdmap
    };

    public FWEarlybirdFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_early_bird_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
