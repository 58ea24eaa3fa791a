package com.melsatra.android.gpuimage.extra.base;

/**
 * The image plus three bitmaps, inputImageTexture2 to 4.
 */
public class GPUImageFourInputFilter extends GPUImageMultiInputFilter {

    public GPUImageFourInputFilter(String fragmentShader) {
        super(GPUImageThreeInputFilter.vertexShader(3), fragmentShader, 3);
    }
}
