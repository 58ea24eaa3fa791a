/*
 * Keeps the three matrices of an OpenGL ES model-view-projection pipeline and composes them on
 * request. The model-matrix calls (rotate, scale, translate, matrix) edit one model matrix.
 * setCamera fills the view matrix and also exposes the camera position as a native-order float
 * buffer. The three projection setters each overwrite the same projection matrix. The camera and
 * projection arrays start as all zeros, so both must be set before getFinalMatrix gives a usable
 * product.
 */
package com.melsatra.android.gpuimage.util;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MatrixUtils {


    private float[] mProjMatrix = new float[16];
    private float[] mCaMatrix = new float[16];
    private float[] mMMatrix;

    // 3 个 float 的相机位置
    ByteBuffer cameraBuffer = ByteBuffer.allocateDirect(12);
    /**
     * Stays null until setCamera runs; each call then replaces it with a fresh view over
     * cameraBuffer that holds three floats (12 bytes / 4).
     */
    public FloatBuffer cameraFB;
    float[] cameraPosition = new float[3];
    /**
     * getFinalMatrix reuses this array on every call, so a caller that keeps the returned array
     * sees it overwritten by the next call.
     */
    float[] finalMatrixBuffer = new float[16];
    private float[] camModelBuffer = new float[16];

    public MatrixUtils() {
        initMMatrix();
    }

    //初始化模型矩阵
    private void initMMatrix() {
        mMMatrix = new float[16];
        // A rotation of 0 degrees about the x axis yields the identity, so a new instance leaves
        // vertices untransformed.
        Matrix.setRotateM(mMMatrix, 0, 0, 1, 0, 0);
    }

    /**
     * 获得相机矩阵
     *
     * @return mCaMatrix
     */
    public float[] getCaMatrix() {
        return mCaMatrix;
    }

    public float[] getFinalMatrix() {
        // The order matters: view × model first, then projection × that, giving P·V·M. Vertices
        // are therefore taken through the model, then the camera, then the projection.
        Matrix.multiplyMM(camModelBuffer, 0, mCaMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(finalMatrixBuffer, 0, mProjMatrix, 0, camModelBuffer, 0);
        return finalMatrixBuffer;
    }


    /**
     * 获得模型矩阵
     *
     * @return mMMatrix
     */
    public float[] getMMatrix() {
        return mMMatrix;
    }

    /**
     * 获取投影矩阵
     *
     * @return mProjMatrix
     */
    public float[] getProjMatrix() {
        return mProjMatrix;
    }

    public void matrix(float[] matrix) {
        float[] result = new float[16];
        //模型矩阵右乘传入的矩阵
        Matrix.multiplyMM(result, 0, mMMatrix, 0, matrix, 0);
        // This replaces the reference instead of writing in place, so an array obtained earlier
        // from getMMatrix no longer tracks the model matrix.
        mMMatrix = result;
    }

    /**
     * 对当前模型施加旋转
     *
     * @param angle 旋转的角度
     * @param x     旋转轴的x分量
     * @param y     旋转轴的y分量
     * @param z     旋转轴的z分量
     */
    public void rotate(float angle, float x, float y, float z) {
        // rotateM post-multiplies in place, so the newest rotation acts on vertices before the
        // transforms applied earlier; scaleM and translateM below behave the same way.
        Matrix.rotateM(mMMatrix, 0, angle, x, y, z);
    }

    // 缩放模型矩阵  相关参数修改为缩放系数   默认为1.0f
    public void scale(float x, float y, float z) {
        Matrix.scaleM(mMMatrix, 0, x, y, z);
    }


    /**
     * 修改相机矩阵
     *
     * @param cx  x轴位置
     * @param cy  y轴位置
     * @param cz  z轴位置
     * @param tx  相机看的方向x轴向量
     * @param ty  相机看的方向y轴向量
     * @param tz  相机看的方向z轴向量
     * @param upx 相机自身向上方向的x值
     * @param upy 相机自身向上方向的y值
     * @param upz 相机自身向上方向的z值
     */
    public void setCamera(float cx, float cy, float cz,
                          float tx, float ty, float tz,
                          float upx, float upy, float upz) {
        Matrix.setLookAtM(mCaMatrix, 0, cx, cy, cz, tx, ty, tz, upx, upy, upz);

        cameraPosition[0] = cx;
        cameraPosition[1] = cy;
        cameraPosition[2] = cz;

        ((Buffer) cameraBuffer).clear();
        cameraBuffer.order(ByteOrder.nativeOrder());
        cameraFB = cameraBuffer.asFloatBuffer();
        cameraFB.put(cameraPosition);
        ((Buffer) cameraFB).position(0);

    }

    //设置投影矩阵
    public void setProjectFrustum(float left, float right,
                                  float bottom, float top,
                                  float near, float far) {
        Matrix.frustumM(mProjMatrix, 0, left, right, bottom, top, near, far);
    }

    //设置平行投影的投影矩阵
    public void setProjectOrtho(float left, float right,
                                float bottom, float top,
                                float near, float far) {
        Matrix.orthoM(mProjMatrix, 0, left, right, bottom, top, near, far);
    }

    //设置透视投影的投影矩阵
    public void setToPerspective(float fovy, float aspect, float zNear, float zFar) {
        Matrix.perspectiveM(mProjMatrix, 0, fovy, aspect, zNear, zFar);
    }

    // 平移模型矩阵
    public void translate(float x, float y, float z) {
        Matrix.translateM(mMMatrix, 0, x, y, z);
    }
}
