/*
 * Applies the XproII look from its fragment shader and two drawable inputs handed to
 * setBitmapByIndex.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageThreeInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWXproIIFilter extends GPUImageThreeInputFilter {

    /**
     * Array position is the input index: xpromap is input 0 and vignettemap is input 1.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.xpromap,
            R.drawable.vignettemap
    };

    public FWXproIIFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_xproii_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
