package com.melsatra.algorithm;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * Camera attitude from gyro samples: angular rates (rad/s) are integrated over the sample times
 * (seconds), and the tilt is pulled slowly back so that the measured gravity keeps the direction
 * it had at the first sample. The predicted matrix is the 3x3 rotation (column-major) that undoes the
 * attitude, extrapolated ahead at the last rate.
 */
public class GyroStabilizer {

    private static final double GRAVITY_GAIN = 0.02;

    private final Quaternion attitude = new Quaternion();
    private final Vector3 rate = new Vector3();
    private Vector3 referenceGravity;
    private double lastTime = Double.NaN;

    public GyroStabilizer(int imuMode, int order) {
    }

    public void inputGyroData(float[] accels, float[] gyro, double timeSeconds) {
        rate.setAll(gyro[0], gyro[1], gyro[2]);
        double dt = timeSeconds - lastTime;
        lastTime = timeSeconds;
        if (dt > 0 && dt < 1) {
            attitude.multiply(step(dt));
            attitude.normalize();
        }
        Vector3 gravity = new Vector3(accels[0], accels[1], accels[2]);
        if (gravity.length() == 0) {
            return;
        }
        gravity.normalize();
        gravity = attitude.multiply(gravity);
        if (referenceGravity == null) {
            referenceGravity = gravity;
        } else {
            Quaternion correction = new Quaternion().fromRotationBetween(gravity, referenceGravity);
            attitude.multiplyLeft(new Quaternion().slerp(new Quaternion(), correction, GRAVITY_GAIN));
            attitude.normalize();
        }
    }

    public void getPredictedMatrix(double[] matrix, double ahead) {
        toMatrix(predict(ahead), matrix);
    }

    /**
     * As getPredictedMatrix, without the turn about the reference gravity (yaw), so a pan of the
     * camera is kept while shake is removed.
     */
    public void getPredictedMatrixWithoutYawRoation(double[] matrix, double ahead) {
        Quaternion q = predict(ahead);
        if (referenceGravity != null) {
            Vector3 axis = referenceGravity.clone();
            double d = q.x * axis.x + q.y * axis.y + q.z * axis.z;
            Quaternion twist = new Quaternion(q.w, axis.x * d, axis.y * d, axis.z * d);
            if (twist.normalize() > 0) {
                q.multiply(twist.inverse());
                q.normalize();
            }
        }
        toMatrix(q, matrix);
    }

    public void release() {
    }

    private Quaternion step(double dt) {
        double angle = rate.length() * dt;
        if (angle == 0) {
            return new Quaternion();
        }
        Vector3 axis = rate.clone();
        axis.normalize();
        return new Quaternion(axis, Math.toDegrees(angle));
    }

    private Quaternion predict(double ahead) {
        Quaternion q = attitude.clone();
        if (ahead > 0) {
            q.multiply(step(ahead));
        }
        return q;
    }

    private static void toMatrix(Quaternion q, double[] matrix) {
        double[] m = new double[16];
        q.clone().inverse().toRotationMatrix(m);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                matrix[col * 3 + row] = m[col * 4 + row];
            }
        }
    }
}
