package com.melsatra.android.gpuimage.extra.base;

/**
 * The image plus five bitmaps, inputImageTexture2 to 6.
 */
public class GPUImageSixInputFilter extends GPUImageMultiInputFilter {

    public GPUImageSixInputFilter(String fragmentShader) {
        super(GPUImageThreeInputFilter.vertexShader(5), fragmentShader, 5);
    }
}
