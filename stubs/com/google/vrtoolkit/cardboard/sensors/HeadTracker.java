// Stand-in for the Cardboard SDK's HeadTracker (not served): head orientation from Android's
// rotation-vector sensor, given as a 4x4 OpenGL (column-major) view matrix of a world with Y up
// and north ahead (-Z).
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class HeadTracker implements SensorEventListener {
    private final SensorManager sensorManager;
    // device-to-world rotation (world: X east, Y north, Z up), row-major 4x4
    private final float[] rotation = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public HeadTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startTracking() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopTracking() {
        sensorManager.unregisterListener(this);
    }

    public void getLastHeadView(float[] headView, int offset) {
        // The view matrix is the inverse (transpose) of Y-up-world <- device. Written column-major,
        // that transpose is the row-major rotation with the world's rows taken as X, Z, -Y.
        synchronized (rotation) {
            for (int c = 0; c < 4; c++) {
                headView[offset + c] = rotation[c];
                headView[offset + 4 + c] = rotation[8 + c];
                headView[offset + 8 + c] = -rotation[4 + c];
                headView[offset + 12 + c] = rotation[12 + c];
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (rotation) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
