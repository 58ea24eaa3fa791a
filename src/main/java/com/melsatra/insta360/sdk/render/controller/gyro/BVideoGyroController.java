/*
 * Turns an underscore-separated reading string into a smoothed orientation for the first holder.
 * When no string is passed, update takes one from the getter and splits it. It can re-capture the
 * base vector from the same reading. It then eases holder 0 a tenth of the way toward the rotation
 * from the reading to the base. Without usable data it eases holder 0 back toward identity.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.text.TextUtils;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class BVideoGyroController extends BaseVideoGyroController {

    @Override
    public Quaternion accelerationToQuaternion(Vector3 baseVector, Quaternion baseOrientation, String[] gyro, float slerpFactor) {
        // The axes are remapped as (second, -first, -third). A part that is not a number throws
        // NumberFormatException.
        Vector3 vector3 = new Vector3(Float.parseFloat(gyro[1]), -Float.parseFloat(gyro[0]), -Float.parseFloat(gyro[2]));
        vector3.normalize();
        Quaternion quaternion = Quaternion.createFromRotationBetween(vector3, baseVector);
        // With a factor of 0.1, each call covers 10% of the remaining angle from the current
        // orientation, so the target is reached gradually.
        quaternion = new Quaternion().slerp(baseOrientation, quaternion, slerpFactor);
        return quaternion;
    }

    @Override
    public void update(String jeString) {
        if(TextUtils.isEmpty(jeString) && gyroGetter != null) {
            jeString = gyroGetter.getVideoGyro();
        }
        if (enabled && !TextUtils.isEmpty(jeString) && jeString.contains("_")) {
            String[] jes = jeString.split("_");
            if (jes != null && jes.length >= 3) {
                if (needsBaseReset) {
                    // Uses the same axis remap as accelerationToQuaternion. Right after a reset,
                    // the target rotation for that reading is identity.
                    baseVector = new Vector3(Float.parseFloat(jes[1]), -Float.parseFloat(jes[0]), -Float.parseFloat(jes[2]));
                    baseVector.normalize();
                    needsBaseReset = false;
                }
                Quaternion quaternion;
                if (getHolder(0) != null) {
                    quaternion = accelerationToQuaternion(baseVector,
                            getHolder(0).getOrientation(), jes, 0.1f);
                    getHolder(0).setOrientation(quaternion);
                }
            }
        } else if (getHolder(0) != null) {
            // 无有效数据时逐渐回到初始方向
            Quaternion quaternion2 = new Quaternion().slerp(getHolder(0).getOrientation(), new Quaternion(), 0.1f);
            getHolder(0).setOrientation(quaternion2);
        }
    }
}
