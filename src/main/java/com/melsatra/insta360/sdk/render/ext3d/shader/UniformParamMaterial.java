/*
 * Fragment shader that sends arbitrary named uniforms and vertex attributes to GL by map lookup.
 * setUniform stores values by name. setLocations resolves a location for each name stored so far.
 * applyParams then sends each value with the glUniform call that matches its runtime type. Names
 * added after setLocations have no location and are skipped.
 */
package com.melsatra.insta360.sdk.render.ext3d.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.HashMap;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector2;
import org.rajawali3d.math.vector.Vector3;

public class UniformParamMaterial extends org.rajawali3d.materials.shaders.FragmentShader {

    /**
     * Public, so callers can read or pre-fill locations. applyParams uses any entry put here.
     */
    public HashMap<String, Integer> uniformLocations = new HashMap<>();
    private HashMap<String, Object> uniformValues = new HashMap<>();
    private HashMap<String, Integer> attribLocations = new HashMap<>();
    private HashMap<String, FloatBuffer> attribBuffers = new HashMap<>();

    public UniformParamMaterial(String vertShaderSrc) {
        super(vertShaderSrc);
    }

    public void setUniform(String name, Float value) {
        uniformValues.put(name, value);
    }

    public void setUniform(String name, Integer value) {
        uniformValues.put(name, value);
    }

    public void setUniform(String name, Matrix4 value) {
        uniformValues.put(name, value);
    }

    @Override
    public void applyParams() {
        super.applyParams();

        for (String name : uniformValues.keySet()) {
            // Skips names with no cached location, such as names set after setLocations ran. The
            // next check also skips negative locations, which GL returns for names it does not
            // find.
            if (uniformLocations.get(name) == null) continue;
            int loc = uniformLocations.get(name);
            if (loc < 0) continue;
            Object uniformVal = uniformValues.get(name);
            if (uniformVal instanceof Float) {
                Float obj = (Float) uniformVal;
                GLES20.glUniform1f(loc, obj);
            } else if (uniformVal instanceof Vector2) {
                Vector2 obj = (Vector2) uniformVal;
                float[] point = {(float) obj.getX(), (float) obj.getY()};
                FloatBuffer floatBuffer = FloatBuffer.wrap(point);
                GLES20.glUniform2fv(loc, 1, floatBuffer);
            } else if (uniformVal instanceof Matrix4) {
                Matrix4 obj = (Matrix4) uniformVal;
                float[] floatMatrix = obj.getFloatValues();
                GLES20.glUniformMatrix4fv(loc, 1, false, floatMatrix, 0);
            } else if (uniformVal instanceof float[]) {
                float[] obj = (float[]) uniformVal;
                GLES20.glUniformMatrix3fv(loc, 1, false, obj, 0);
            } else if (uniformVal instanceof Vector3) {
                Vector3 obj = (Vector3) uniformVal;
                float[] point = {(float) obj.x, (float) obj.y, (float) obj.z};
                FloatBuffer floatBuffer = FloatBuffer.wrap(point);
                GLES20.glUniform3fv(loc, 1, floatBuffer);
            } else if (uniformVal instanceof Integer) {
                Integer obj = (Integer) uniformVal;
                GLES20.glUniform1i(loc, obj);
            }

        }

        for (String name : attribBuffers.keySet()) {
            // If setLocations has not run since a name was added, get returns null and unboxing it
            // throws NullPointerException.
            int loc = attribLocations.get(name);
            if (loc < 0) continue;

            FloatBuffer buffer = attribBuffers.get(name);
            // Each attribute is read as two floats per vertex directly from a client-side
            // FloatBuffer.
            GLES20.glVertexAttribPointer(loc, 2, GLES20.GL_FLOAT, false, 0, buffer);
        }
    }

    @Override
    public void setLocations(int programHandle) {
        super.setLocations(programHandle);

        // Only names already in uniformValues at this point get a location. Later setUniform calls
        // for new names are ignored by applyParams.
        for (String name : uniformValues.keySet()) {
            int uniformLocation = getUniformLocation(programHandle, name);
            uniformLocations.put(name, uniformLocation);
        }

        for (String name : attribBuffers.keySet()) {
            int attribLocation = GLES20.glGetAttribLocation(programHandle, name);
            // The attribute array is enabled once here, not on each draw.
            GLES20.glEnableVertexAttribArray(attribLocation);
            attribLocations.put(name, attribLocation);
        }

    }
}
