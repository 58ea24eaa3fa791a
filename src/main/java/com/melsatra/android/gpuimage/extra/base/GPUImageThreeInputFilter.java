package com.melsatra.android.gpuimage.extra.base;

/**
 * The image plus two bitmaps, sampled in the fragment shader as inputImageTexture2 and 3.
 */
public class GPUImageThreeInputFilter extends GPUImageMultiInputFilter {

    public GPUImageThreeInputFilter(String fragmentShader) {
        super(vertexShader(2), fragmentShader, 2);
    }

    /**
     * Passes the coordinates of the image and of each extra input on to the fragment shader as
     * textureCoordinate, textureCoordinate2, 3, ...
     */
    static String vertexShader(int inputCount) {
        StringBuilder declarations = new StringBuilder("attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n");
        StringBuilder body = new StringBuilder("    gl_Position = position;\n"
                + "    textureCoordinate = inputTextureCoordinate.xy;\n");
        for (int i = 2; i < inputCount + 2; i++) {
            declarations.append("attribute vec4 inputTextureCoordinate").append(i).append(";\n")
                    .append("varying vec2 textureCoordinate").append(i).append(";\n");
            body.append("    textureCoordinate").append(i).append(" = inputTextureCoordinate").append(i).append(".xy;\n");
        }
        return declarations + "void main() {\n" + body + "}";
    }
}
