/*
 * Base mesh that carries, per vertex, a second texture-coordinate set and a pair of blend weights
 * in two extra GL array buffers, beside Rajawali's own texture-coordinate buffer. A subclass fills
 * the three arrays, passes the left set to setData, then calls createBuffers, which uploads the
 * other two and gives their handles to the SecondTextureMaterial listener. Later,
 * setUVsDirty(true) makes the next render call updateUVs. An override there refills the arrays and
 * calls updateBuffers to overwrite all three buffers.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.insta360.sdk.render.ext3d.shader.SecondTextureMaterial;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.rajawali3d.BufferInfo;
import org.rajawali3d.Geometry3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;

/**
 * 专门为FishEye设计的
 */
public class SegmentedGeometry extends Object3D {

    /** Draws the mesh as coloured lines instead of the texture. */
    protected static final boolean DEBUG = false;

    protected int widthSegments, heightSegments;
    /**
     * Each array holds two floats per vertex of the (widthSegments + 1) x (heightSegments + 1)
     * grid, e.g. 4 x 2 segments give 15 vertices and 30 floats. Subclasses must fill them in their
     * mesh's vertex order.
     */
    protected float[] leftTexCoords, rightTexCoords, blendAlphas;

    protected BufferInfo rightTexCoordBuffer;
    protected BufferInfo blendAlphaBuffer;

    protected SecondTextureMaterial listener;

    /** View-projection of the last frame this was drawn with, for picking. */
    protected final Matrix4 mVPMatrix = new Matrix4();
    /**
     * volatile because it may be set from another thread and is read in render.
     */
    private volatile boolean uvsDirty;


    public SegmentedGeometry(int widthSegments, int heightSegments){
        this.widthSegments = widthSegments;
        this.heightSegments = heightSegments;

        leftTexCoords = new float[2 * (this.widthSegments + 1) * (this.heightSegments + 1)];
        rightTexCoords = new float[2 * (this.widthSegments + 1) * (this.heightSegments + 1)];
        blendAlphas = new float[2 * (this.widthSegments + 1) * (this.heightSegments + 1)];

        rightTexCoordBuffer = new BufferInfo();
        blendAlphaBuffer = new BufferInfo();

        rightTexCoordBuffer.target = GLES20.GL_ARRAY_BUFFER;
        rightTexCoordBuffer.bufferType = Geometry3D.BufferType.FLOAT_BUFFER;
        blendAlphaBuffer.target = GLES20.GL_ARRAY_BUFFER;
        blendAlphaBuffer.bufferType = Geometry3D.BufferType.FLOAT_BUFFER;
    }

    /**
     * 动态更新 左纹理坐标缓冲， 右纹理坐标缓冲，alpha插值缓冲
     */
    protected void updateBuffers(){
        Log.i("Geometry", "updateBuffers");

        // Each array is copied into a direct, native-order buffer of 4 bytes per float. Offset 0
        // overwrites the GL buffer from its start, and the array length never changes.
        FloatBuffer texCoords1 = ByteBuffer
                .allocateDirect(leftTexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords1.put(leftTexCoords);
        // The left coordinates replace the standard texture-coordinate buffer; the right
        // coordinates and alphas go to the extra buffers.
        mGeometry.changeBufferData(mGeometry.getTexCoordBufferInfo(), texCoords1, 0);

        FloatBuffer texCoords2 = ByteBuffer
                .allocateDirect(rightTexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords2.put(rightTexCoords);
        mGeometry.changeBufferData(rightTexCoordBuffer, texCoords2, 0);

        FloatBuffer alpha = ByteBuffer
                .allocateDirect(blendAlphas.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        alpha.put(blendAlphas);
        mGeometry.changeBufferData(blendAlphaBuffer, alpha, 0);


    }

    /**
     * Marks the texture coordinates for recomputing; updateUVs runs on the GL thread before the
     * next draw.
     */
    public void setUVsDirty(boolean dirty) {
        uvsDirty = dirty;
    }

    protected void updateUVs() {
    }

    @Override
    public void render(Camera camera, Matrix4 vpMatrix, Matrix4 projMatrix, Matrix4 vMatrix, Matrix4 parentMatrix,
                       Material sceneMaterial) {
        // The flag is cleared before updateUVs, so a setUVsDirty(true) arriving during the update
        // is kept for the next frame.
        if (uvsDirty) {
            uvsDirty = false;
            updateUVs();
        }
        mVPMatrix.setAll(vpMatrix);
        super.render(camera, vpMatrix, projMatrix, vMatrix, parentMatrix, sceneMaterial);
    }

    public void setListener(SecondTextureMaterial listener) {
        this.listener = listener;
        // Notifying here as well as in createBuffers passes the handles whichever of the two runs
        // last.
        notifyListener();
    }

    protected void createBuffers(){
        FloatBuffer texCoords2 = ByteBuffer.allocateDirect(rightTexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer blendAlphaFBuffer = ByteBuffer.allocateDirect(blendAlphas.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        texCoords2.put(rightTexCoords);
        blendAlphaFBuffer.put(blendAlphas);

        rightTexCoordBuffer.buffer = texCoords2;
        blendAlphaBuffer.buffer = blendAlphaFBuffer;

        Geometry3D mGeometryRaw = mGeometry;
        // Registers both extra buffers with the geometry; notifyListener then passes their handles
        // on.
        mGeometryRaw.createBuffer(rightTexCoordBuffer);
        mGeometryRaw.createBuffer(blendAlphaBuffer);

        notifyListener();
    }

    /**
     *  把alpha缓冲和右纹理坐标缓冲的句柄传给材质
     */
    protected void notifyListener(){
        if(listener != null) {
            listener.setAlphaBuffer(blendAlphaBuffer.bufferHandle);
            listener.setSecondTextureCoordBuffer(rightTexCoordBuffer.bufferHandle);
        }
    }

    @Override
    public void destroy() {
        // Each extra GL buffer is deleted by handle and its CPU copy dropped. Nulling the fields
        // makes a second destroy skip these blocks.
        if(rightTexCoordBuffer != null) {
            GLES20.glDeleteBuffers(1, new int[] {rightTexCoordBuffer.bufferHandle}, 0);
            if (rightTexCoordBuffer.buffer != null) {
                rightTexCoordBuffer.buffer.clear();
                rightTexCoordBuffer.buffer = null;
            }
            rightTexCoordBuffer = null;
        }
        if(blendAlphaBuffer != null) {
            GLES20.glDeleteBuffers(1, new int[] {blendAlphaBuffer.bufferHandle}, 0);
            if (blendAlphaBuffer.buffer != null) {
                blendAlphaBuffer.buffer.clear();
                blendAlphaBuffer.buffer = null;
            }
            blendAlphaBuffer = null;
        }
        // The arrays are also nulled, so updateUVs and updateBuffers must not run after destroy.
        leftTexCoords = null;
        blendAlphas = null;
        rightTexCoords = null;
        super.destroy();
    }
}
