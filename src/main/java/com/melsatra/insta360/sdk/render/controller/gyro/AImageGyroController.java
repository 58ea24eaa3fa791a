/*
 * Builds a fixed orientation for an image from a stored array of at least six floats.
 * getGyroQuaternion treats elements 5, 3 and 4 as a direction and returns the rotation from (0, 0,
 * -1) to it. Elements 0 to 2 are only logged. convertNanoGyro returns its three inputs negated.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.util.Log;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * 角度操作控制器
 */
class AImageGyroController extends BaseImageGyroController {
    
    private float[] gyroValues = null;
    
    public AImageGyroController(float[] gyroValues) {
        super();
        this.gyroValues = gyroValues;
    }
    
    @Override
    public Quaternion getGyroQuaternion() {
        
        Vector3 base = new Vector3(0, 0, -1);
        // Element 3 is negated. For example, 0, 0, 1 at indices 3 to 5 gives (1, 0, 0).
        Vector3 vector3 = new Vector3(gyroValues[5], -gyroValues[3], gyroValues[4]);
        vector3.normalize();
        Quaternion qua = Quaternion.createFromRotationBetween(base, vector3);
        Log.i("gyro222", gyroValues[0] + ";" + gyroValues[1] + ";" + gyroValues[2] + ";" + gyroValues[3] + ";" + gyroValues[4] + ";" + gyroValues[5]);
        return qua;
    }
    
    public static float[] convertNanoGyro(float gx, float gy, float gz) {
        return new float[]{-gx, -gy, -gz};
    }
    
}
