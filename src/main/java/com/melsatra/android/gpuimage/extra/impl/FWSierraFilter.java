/*
 * Applies the Sierra look by loading its fragment shader and queuing three drawables as extra
 * image inputs.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageFourInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWSierraFilter extends GPUImageFourInputFilter {

    /**
     * Array position is the input index each drawable is given; reordering changes which input it
     * feeds.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.sierravignette,
            R.drawable.overlaymap,
            R.drawable.sierramap
    };

    public FWSierraFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_sierra_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
