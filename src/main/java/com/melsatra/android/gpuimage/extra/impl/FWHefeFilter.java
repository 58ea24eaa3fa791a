/*
 * Applies the Hefe look by loading its fragment shader and queuing five drawables as extra image
 * inputs through setBitmapByIndex.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageSixInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWHefeFilter extends GPUImageSixInputFilter {
    private final String tag = FWHefeFilter.class.getSimpleName();
    /**
     * Array position is the input index, so the edge-burn image is input 0.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.edgeburn,
            R.drawable.hefemap,
            R.drawable.hefegradientmap,
            R.drawable.hefesoftlight,
            R.drawable.hefemetal
    };

    public FWHefeFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_hefe_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
