/*
 * Applies the Hudson look from its fragment shader with three drawable inputs queued through
 * setBitmapByIndex.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageFourInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWHudsonFilter extends GPUImageFourInputFilter {

    /**
     * overlaymap sits at index 1 here as in Sierra; only the first and third images differ.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.hudsonbackground,
            R.drawable.overlaymap,
            R.drawable.hudsonmap
    };

    public FWHudsonFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_hudson_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
