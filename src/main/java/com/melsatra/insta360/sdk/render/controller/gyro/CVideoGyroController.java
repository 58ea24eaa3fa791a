/*
 * Follows the same streamed-reading flow as BVideoGyroController but remaps the axes as (-first,
 * second, -third). When no string is passed, update takes the getter's string and logs it. It can
 * re-capture the base vector from that reading. It then sets holder 0 from
 * QuaternionUtils.accelerationToQuaternionC with factor 0.1. Without usable data, holder 0 eases
 * toward identity.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.text.TextUtils;

import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class CVideoGyroController extends BaseVideoGyroController {

    
    public CVideoGyroController() {
        super();
    }
    
    public CVideoGyroController(OnVideoGyroGetter getter) {
        super();
        gyroGetter = getter;
    }
    
    @Override
    public Quaternion accelerationToQuaternion(Vector3 baseVector, Quaternion baseOrientation, String[] gyro, float slerpFactor) {
        // For example, the reading "1_2_3" becomes (-1, 2, -3) before it is normalized.
        Vector3 vector3 = new Vector3(-Float.parseFloat(gyro[0]), Float.parseFloat(gyro[1]), -Float.parseFloat(gyro[2]));
        vector3.normalize();
        Quaternion quaternion = Quaternion.createFromRotationBetween(vector3, baseVector);
        quaternion = new Quaternion().slerp(baseOrientation, quaternion, slerpFactor);
        return quaternion;
    }

    @Override
    public void update(String jeString)
    {
        if (TextUtils.isEmpty(jeString) && gyroGetter != null) {
            jeString = gyroGetter.getVideoGyro();
        }
        if (enabled && !TextUtils.isEmpty(jeString) && jeString.contains("_"))

        {
        Insta360Log.i("xym", "gyro:" + jeString);
            String[] jes = jeString.split("_");
            // With fewer than three parts, the orientation is left untouched. Only strings that
            // are empty or lack "_" reach the easing branch.
            if (jes != null && jes.length >= 3)

            {
                if (needsBaseReset) {
                    // Uses the same remap as this class's accelerationToQuaternion, so the
                    // captured base equals the normalized reading.
                    baseVector = new Vector3(-Float.parseFloat(jes[0]), Float.parseFloat(jes[1]), -Float.parseFloat(jes[2]));
                    baseVector.normalize();
                    needsBaseReset = false;
                }
                Quaternion quaternion;
                if (getHolder(0) != null) {
                    // update calls this utility instead of the accelerationToQuaternion override
                    // above.
                    quaternion = QuaternionUtils.accelerationToQuaternionC(baseVector,
                            getHolder(0).getOrientation(), jes, 0.1f);
                    Insta360Log.i("xym", "result:" + quaternion);
                    getHolder(0).setOrientation(quaternion);
                }
            }
        } else if (getHolder(0) != null)

        {
            // 无有效数据时逐渐回到初始方向
            Quaternion quaternion2 = new Quaternion().slerp(getHolder(0).getOrientation(), new Quaternion(), 0.1f);
            getHolder(0).

                    setOrientation(quaternion2);
        }
    }

}
