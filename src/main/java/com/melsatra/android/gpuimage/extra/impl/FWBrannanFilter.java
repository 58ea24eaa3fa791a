/*
 * Applies the Brannan look: its fragment shader plus five drawables, queued through
 * setBitmapByIndex and decoded later in a runOnDraw task.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageSixInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWBrannanFilter extends GPUImageSixInputFilter {

    /**
     * Reordering changes which input index each image is given.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.brannanprocess,
            R.drawable.brannanblowout,
            R.drawable.brannancontrast,
            R.drawable.brannanluma,
            R.drawable.brannanscreen
    };

    public FWBrannanFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_brannan_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
