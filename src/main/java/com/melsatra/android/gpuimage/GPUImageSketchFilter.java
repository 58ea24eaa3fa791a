package com.melsatra.android.gpuimage;

/**
 * Pencil sketch: the Sobel edges drawn dark on white.
 */
public class GPUImageSketchFilter extends GPUImageSobelEdgeDetection {

    public GPUImageSketchFilter() {
        super(SOBEL_FRAGMENT_SHADER + "void main() { gl_FragColor = vec4(vec3(1.0 - edge()), 1.0); }");
    }
}
