/*
 * Applies the Toaster look by loading its fragment shader and queuing five drawables as extra
 * image inputs; decoding and upload happen later, when the queued runOnDraw task runs.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.extra.base.GPUImageSixInputFilter;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class FWToasterFilter extends GPUImageSixInputFilter {
    private final String tag = FWToasterFilter.class.getSimpleName();
    /**
     * Array position is the input index each drawable is given, from toastermetal at 0 to
     * toastercolorshift at 4.
     */
    int[] bitmapResIds = new int[]{
            R.drawable.toastermetal,
            R.drawable.toastersoftlight,
            R.drawable.toastercurves,
            R.drawable.toasteroverlaymapwarm,
            R.drawable.toastercolorshift
    };

    public FWToasterFilter(Context context) {
        super(ShaderLoader.fetch(context ,R.raw.filter_fw_toaster_fragment_shader));
        setBitmapByIndex(context.getResources(), bitmapResIds);
    }
}
