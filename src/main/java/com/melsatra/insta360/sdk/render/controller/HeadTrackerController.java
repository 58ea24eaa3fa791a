/*
 * Turns phone head tracking into panorama rotation. On each render-callback update it reads the
 * latest head view, converts it to a quaternion corrected for the screen rotation, and sets it on
 * every holder, easing in after a reset. A device orientation listener requests a new screen
 * orientation, limited to the rotations that the activity's requested mode allows. All instances
 * share one static HeadTracker, and static counters decide when it stops; tracking starts only
 * through setEnabled(true).
 */
package com.melsatra.insta360.sdk.render.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.OrientationEventListener;

import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.google.vrtoolkit.cardboard.sensors.HeadTracker;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class HeadTrackerController extends PanoramaController {
    /**
     * Counts instances that are constructed but not yet destroyed; the last destroy stops and
     * drops the shared tracker.
     */
    private static int activeInstances = 0;
    private OrientationEventListener orientationListener;
    private Activity activity;

    private static HeadTracker headTracker;
    /**
     * Counts instances that are currently tracking; the shared tracker is stopped only when this
     * count returns to zero.
     */
    private static int trackingCount = 0;

    private boolean tracking = false;
    /**
     * This is the slerp factor used while easing in: each step moves 10% of the way from the
     * holder's current orientation toward the head orientation.
     */
    private float smoothing = .1f;
    /**
     * Holds the remaining easing steps; reset sets it to 60 and applyHeadTracking counts it down.
     */
    private int resetFrames = 0;

    private int currentOrientation = 0;

    // bit 0x1 = 0, 0x2 = 90, 0x4 = 180, 0x8 = 270 degrees
    private int allowedOrientations = 0x2 | 0x4;

    private float[] headView = new float[16];
    private Matrix4 headMatrix = new Matrix4();
    private Quaternion headQuaternion = new Quaternion();

    public HeadTrackerController(Activity activity) {
        super();

        this.activity = activity;

        // Derives the allowed-rotation mask from the orientation the activity currently requests,
        // before the listener starts.
        setScreenOrientation(this.activity.getRequestedOrientation());

        if (headTracker == null) {
            headTracker = new HeadTracker(activity.getApplicationContext());
        }

        flags = ControllerManager.FLAG_RENDER_CALLBACK;

        orientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                HeadTrackerController.this.onDeviceOrientationChanged(orientation);
            }
        };
        orientationListener.enable();
        activeInstances++;
    }

    private void updateCurrentOrientation() {
        // The bit index is degrees/90, so 270 tests 0x8, and listing 0 then 270 decides the
        // fallback order. For example, mask 0x2|0x8 with current 0 gives allowed [270, 90], so
        // currentOrientation becomes 270.
        int[] orientations = {0, 270, 180, 90};
        List<Integer> allowed = new ArrayList<Integer>();
        for (int i = 0; i < orientations.length; i++) {
            int curr = orientations[i];
            boolean add = (allowedOrientations & (int) Math.pow(2, curr / 90)) != 0;
            if (add)
                allowed.add(curr);
        }
        if (!allowed.isEmpty() && !allowed.contains(currentOrientation))
            currentOrientation = allowed.get(0);

    }

    private void updateHeadQuaternion() {
        headTracker.getLastHeadView(headView, 0);
        headMatrix.setAll(headView);

        headQuaternion.fromMatrix(headMatrix);

        // Each screen rotation is compensated about Z: 0 by -90, 90 by -180 and 180 by -270
        // degrees. For 270, negating x, y and z conjugates the quaternion, which inverts a unit
        // rotation.
        switch (currentOrientation) {
            case 0:
                Matrix4 m = headQuaternion.toRotationMatrix();
                m.rotate(Vector3.Axis.Z, -90);
                headQuaternion.fromMatrix(m);
                break;
            case 90:
                m = headQuaternion.toRotationMatrix();
                m.rotate(Vector3.Axis.Z, -180);
                headQuaternion.fromMatrix(m);
                break;
            case 180:
                m = headQuaternion.toRotationMatrix();
                m.rotate(Vector3.Axis.Z, -270);
                headQuaternion.fromMatrix(m);
                break;
            case 270:
                headQuaternion.x *= -1;
                headQuaternion.y *= -1;
                headQuaternion.z *= -1;
                break;
        }
    }

    private boolean isOrientationAllowed(int orientation) {
        boolean allowed = (allowedOrientations & (int) Math.pow(2, orientation / 90)) != 0;
        return allowed;
    }

    private void applyHeadTracking() {
        updateHeadQuaternion();
        ATransformable3D[] holders = getHolders();
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                if (holder != null) {
                    // The post-decrement runs once per non-null holder, so with two holders the 60
                    // easing steps last 30 updates. Afterwards the counter keeps falling below
                    // zero, which still selects direct assignment.
                    if (resetFrames-- > 0) {
                        holder.setOrientation(new Quaternion().slerp(holder.getOrientation(), headQuaternion, smoothing));
                    } else {
                        holder.setOrientation(headQuaternion);
                    }
                }
            }
        }

    }

    private void onDeviceOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        // This is the angular distance on the circle: a device angle of 350 against a current 0
        // gives 350, which folds to 10.
        int distance = Math.abs(orientation - currentOrientation);
        if (distance > 180)
            distance = 360 - distance;
        // The rotation changes only after the device tilts more than 60 degrees from the current
        // one, so it does not flip back and forth near a 45-degree boundary.
        if (distance > 60) {
            // Rounds to the nearest quadrant: 80 gives 125/90*90 = 90, and 330 gives 375/90*90 =
            // 360, which wraps to 0.
            int normalized = (orientation + 45) / 90 * 90 % 360;
            if (normalized == currentOrientation)
                return;
            if (!isOrientationAllowed(normalized))
                return;
            currentOrientation = normalized;
            switch (currentOrientation) {
                case 0:
                    Log.i("devlog", "mCurrentOrientation:" + currentOrientation);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 90:
                    Log.i("devlog", "mCurrentOrientation:" + currentOrientation);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case 180:
                    Log.i("devlog", "mCurrentOrientation:" + currentOrientation);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case 270:
                    Log.i("devlog", "mCurrentOrientation:" + currentOrientation);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
    }

    private void startTracking() {
        if (!tracking && headTracker != null) {
            tracking = true;
            Insta360Log.i("track", "start");
            headTracker.startTracking();
            trackingCount++;
        }
    }

    private void stopTracking() {
        if (tracking && headTracker != null) {
            tracking = false;
            Insta360Log.i("track", "stop");
            trackingCount--;
            if (headTracker != null && trackingCount == 0) {
                headTracker.stopTracking();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        stopTracking();
        // The last live instance stops and discards the shared tracker, so the next constructor
        // creates a new one; any exception from stopping is ignored.
        activeInstances--;
        if (activeInstances == 0) {
            try{
                if (headTracker != null) {
                    headTracker.stopTracking();
                    headTracker = null;
                }
            } catch (Throwable t){

            }
        }
        headQuaternion = null;
        headMatrix = null;
        headView = null;
        activity = null;
        // Without disable, the listener keeps calling back into this instance after its activity
        // has been cleared.
        orientationListener.disable();
        orientationListener = null;
    }

    @Override
    public void onUpdate(int message, Object... params) {
        // The message is tested as a bitmask against flags; nothing happens while the controller
        // is disabled or has no holders.
        if (enabled && getHolders() != null && hasFlag(message))
            applyHeadTracking();
    }

    @Override
    public void reset() {
        resetFrames = 60;
    }

    public void resetHeadTracker() {

        // Replaces the tracker that every instance shares; the new one is started only if some
        // instance is tracking, so all of them continue on it.
        if (headTracker != null && trackingCount > 0)
            headTracker.stopTracking();
        headTracker = new HeadTracker(activity.getApplicationContext());
        if (trackingCount > 0)
            headTracker.startTracking();
    }

    @Override
    public void setEnabled(boolean value) {
        // Acts only on a change of state: enabling resets easing and starts tracking, and
        // disabling stops it. enabled still holds the old value until super stores the new one.
        if (value && !enabled) {
            reset();

            startTracking();

        } else if (enabled && !value){
            stopTracking();

        }
        super.setEnabled(value);
    }

    public void setScreenOrientation(int orientation) {

        // Maps the requested activity orientation to the mask of rotations the listener may switch
        // to, and modes that let the sensor rotate freely allow all four (0xF). For example,
        // SENSOR_LANDSCAPE allows 90 and 270 (0x2|0x8).
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                allowedOrientations = 0x8;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
                allowedOrientations = 0x1;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                allowedOrientations = 0x2 | 0x8;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                allowedOrientations = 0x1 | 0x4;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                allowedOrientations = 0x2;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                allowedOrientations = 0x4;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
            case ActivityInfo.SCREEN_ORIENTATION_USER:
            case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
            default:
                allowedOrientations = 0xF;
        }

        updateCurrentOrientation();
    }

}
