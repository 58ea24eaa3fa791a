/*
 * Holds one timestamp and a six-value array read back through named getters: indexes 0 to 2 as
 * gravity x, y, z and 3 to 5 as rotation x, y, z.
 */
package com.melsatra.insta360.arutils.protobuf;

/**
 * One gyro sample: time in milliseconds, gravity and angular rate on the three axes.
 */
public class GyroInfo {

    private final long timestamp;
    private final double[] values;

    public GyroInfo(long timestamp, double[] values) {
        this.timestamp = timestamp;
        // Kept as given, not copied; it needs at least six entries or a getter throws.
        this.values = values;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getGravity_x() {
        return values[0];
    }

    public double getGravity_y() {
        return values[1];
    }

    public double getGravity_z() {
        return values[2];
    }

    public double getRotation_x() {
        return values[3];
    }

    public double getRotation_y() {
        return values[4];
    }

    public double getRotation_z() {
        return values[5];
    }
}
