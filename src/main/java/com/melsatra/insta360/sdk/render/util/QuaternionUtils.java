/*
 * Converts between orientation forms: accelerometer readings to a tilt quaternion smoothed against
 * the previous one, Euler-style angles to a quaternion, and a quaternion back to three angles. The
 * two acceleration variants differ only in how they reorder and negate the three sensor axes
 * before comparing them with the reference gravity vector.
 */
package com.melsatra.insta360.sdk.render.util;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class QuaternionUtils {


    /**
     * data holds three decimal strings. The rotation taking the normalized measured gravity onto
     * gLocal is slerped from last by slerp, so 0 keeps last and 1 jumps fully to the new reading.
     */
    public static Quaternion accelerationToQuaternion(Vector3 gLocal, Quaternion last, String[] data, float slerp) {
        float a_y = -Float.parseFloat(data[1]);
        float a_x = -Float.parseFloat(data[0]);
        float a_z = Float.parseFloat(data[2]);

        // Axis order here is (-data[1], -data[0], data[2]).
        Vector3 gOrg = new Vector3(a_y, a_x, a_z);
        gOrg.normalize();

        Quaternion quaternion3 = Quaternion.createFromRotationBetween(gOrg, gLocal);
        return new Quaternion().slerp(last, quaternion3, slerp);
    }

    public static Quaternion accelerationToQuaternionC(Vector3 gLocal, Quaternion last, String[] data, float slerp) {
        float a_y = -Float.parseFloat(data[0]);
        float a_z = Float.parseFloat(data[1]);
        float a_x = -Float.parseFloat(data[2]);

        // Axis order here is (-data[0], data[1], -data[2]).
        Vector3 gOrg = new Vector3(a_y, a_z, a_x);
        gOrg.normalize();

        Quaternion quaternion3 = Quaternion.createFromRotationBetween(gOrg, gLocal);
        return new Quaternion().slerp(last, quaternion3, slerp);
    }


    public static Quaternion angleQuaternion(double rotX, double rotY, double rotZ) {
        // Half-angle sines and cosines of the three rotations are combined by the product formula
        // below; all zeros give the identity (0, 0, 0, 1).
        double r1 = Math.sin(rotZ*0.5); double r2 = Math.cos(rotZ*0.5);
        double p1 = Math.sin(rotY*0.5); double p2 = Math.cos(rotY*0.5);
        double y1 = Math.sin(rotX*0.5); double y2 = Math.cos(rotX*0.5);

        Quaternion q = new Quaternion();
        q.x = y1*p2*r2 - y2*p1*r1;
        q.y = y2*p1*r2 + y1*p2*r1;
        q.z = y2*p2*r1 - y1*p1*r2;
        q.w = y1*p1*r1 + y2*p2*r2;

        return q;
    }

    public static double[] quaternion2euler(Quaternion q){
        double[] angles = new double[3];

        // A test value near +/-0.5 puts the second angle at +/-90 degrees, where the other two
        // become coupled. Past 0.499 the third angle is fixed to 0 and the whole turn is folded
        // into the first, avoiding unstable atan2 and asin inputs.
        double test = q.x * q.y + q.z * q.w;
        if (test > 0.499)
        {
            angles[0] = 2 * Math.atan2(q.x, q.w);
            angles[1] = Math.PI/2;
            angles[2] = 0;
        }
        else if (test < -0.499)
        {
            angles[0] = -2 * Math.atan2(q.x, q.w);
            angles[1] = -Math.PI/2;
            angles[2] = 0;
        }
        else
        {
            double sqx = q.x*q.x;
            double sqy = q.y*q.y;
            double sqz = q.z*q.z;
            angles[0] = Math.atan2(2*q.y * q.w - 2 * q.x * q.z, 1 - 2 * sqy - 2 * sqz);
            // For the identity (0, 0, 0, 1), test is 0 and all three angles come out 0.
            angles[1] = Math.asin(2*test);
            angles[2] = Math.atan2(2*q.x * q.w - 2*q.y * q.z, 1 - 2 * sqx - 2 * sqz);
        }

        return angles;
    }

}
