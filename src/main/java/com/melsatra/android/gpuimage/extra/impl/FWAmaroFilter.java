/*
 * Applies the Amaro look with its fragment shader and three drawable inputs queued through
 * setBitmapByIndex.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageFourInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWAmaroFilter extends GPUImageFourInputFilter {

    /**
     * Field initializers run after super() returns, so this array is filled before the constructor
     * body passes it on.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.blackboard1024,
            R.drawable.overlaymap,
            R.drawable.amaromap
    };

    public FWAmaroFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_amaro_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
