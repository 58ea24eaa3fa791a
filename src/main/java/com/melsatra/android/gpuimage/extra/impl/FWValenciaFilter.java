/*
 * Applies the Valencia look with its fragment shader and two drawable inputs queued through
 * setBitmapByIndex.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageThreeInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWValenciaFilter extends GPUImageThreeInputFilter {

    /**
     * Array position is the input index: valenciamap is input 0 and the gradient map is input 1.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.valenciamap,
            R.drawable.valenciagradientmap
    };

    public FWValenciaFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_valencia_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
