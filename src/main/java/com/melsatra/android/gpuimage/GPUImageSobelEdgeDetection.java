/*
 * Computes a Sobel gradient on the luminance of the 3x3 neighbourhood of each pixel and reports
 * its length as edge strength. The shader text supplies edge() but no main, so each constructor
 * appends a main that decides how the strength becomes a colour. texelSize is refreshed before
 * every draw from the output size, which makes a one-step offset move one output pixel.
 */
package com.melsatra.android.gpuimage;

import android.opengl.GLES20;

/**
 * Sobel edge detection on the luminance: edges come out bright on black.
 */
public class GPUImageSobelEdgeDetection extends GPUImageFilter {
    /**
     * Ends without main; a subclass passes this text plus its own main to the protected
     * constructor.
     */
    public static final String SOBEL_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "float lum(float x, float y) {\n" +
            "    vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(x, y) * texelSize).rgb;\n" +
            "    return dot(c, vec3(0.2125, 0.7154, 0.0721));\n" +
            "}\n" +
            "float edge() {\n" +
            "    float h = lum(1., 1.) + 2. * lum(1., 0.) + lum(1., -1.) - lum(-1., 1.) - 2. * lum(-1., 0.) - lum(-1., -1.);\n" +
            "    float v = lum(-1., 1.) + 2. * lum(0., 1.) + lum(1., 1.) - lum(-1., -1.) - 2. * lum(0., -1.) - lum(1., -1.);\n" +
            "    return length(vec2(h, v));\n" +
            "}\n";

    private int mTexelSizeLocation;

    public GPUImageSobelEdgeDetection() {
        this(SOBEL_FRAGMENT_SHADER + "void main() { gl_FragColor = vec4(vec3(edge()), 1.0); }");
    }

    protected GPUImageSobelEdgeDetection(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit because the program exists only once it has compiled.
        mTexelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    protected void onDrawArraysPre() {
        // For a 1920x960 output this gives (1/1920, 1/960); before onOutputSizeChanged both sizes
        // are 0 and the division gives infinity.
        GLES20.glUniform2f(mTexelSizeLocation, 1.0f / mOutputWidth, 1.0f / mOutputHeight);
    }
}
