/*
 * Creates GL textures, shaders and programs on the current context. Compile and link failures are
 * written to the log instead of thrown, so callers always receive an id and a broken shader shows
 * up only as a program that draws nothing.
 */
package com.melsatra.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class OpenGlUtils {
    /**
     * Passed to loadTexture to ask for a new texture rather than an upload into an existing one.
     */
    public static final int NO_TEXTURE = -1;

    /**
     * Uploads the bitmap into usedTexId, or into a new texture when it is NO_TEXTURE, and returns
     * the texture id.
     */
    public static int loadTexture(Bitmap img, int usedTexId, boolean recycle) {
        // Holds the generated name when a texture is created, or the caller's id when it is
        // reused, so one return serves both branches.
        int[] textures = new int[]{usedTexId};
        if (usedTexId == NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // A full upload sets the texture's size and format from the bitmap.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            // Replaces pixels from the corner without reallocating, so the existing texture must
            // already be at least the bitmap's size and in a matching format.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, img);
        }
        if (recycle) {
            // Recycling after the upload is fine because GL already holds its own copy of the
            // pixels.
            img.recycle();
        }
        return textures[0];
    }

    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged; the program id is still returned.
        if (status[0] == 0) {
            Log.e("OpenGlUtils", "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Deleting the shaders after linking frees them once the program that holds them is
        // deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged; the shader is returned and the link then fails.
        if (status[0] == 0) {
            Log.e("OpenGlUtils", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
