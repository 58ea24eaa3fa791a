package com.melsatra.insta360.sdk.render.util;

/**
 * Turns a fragment shader written for a 2D texture into one for the external (OES) texture that
 * video frames arrive in.
 */
public class ShaderConverter {

    private static final String EXTENSION = "#extension GL_OES_EGL_image_external : require\n";

    public static String toVideoShader(String shader) {
        return EXTENSION + shader.replace("sampler2D", "samplerExternalOES");
    }

    public static String convert(String shader) {
        return toVideoShader(shader);
    }
}
