package com.melsatra.insta360.arutils.protobuf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

/**
 * Unpacks the gyro samples of PBExtraData: 56 bytes each, little-endian, an int64 timestamp in
 * milliseconds then six doubles (gravity x, y, z, rotation x, y, z). A trailing partial sample is
 * dropped.
 */
public class PBUtils {

    private static final int SAMPLE_SIZE = 8 + 6 * 8;

    public static List<GyroInfo> toList(ByteString data) {
        List<GyroInfo> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        ByteBuffer buf = data.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        while (buf.remaining() >= SAMPLE_SIZE) {
            long timestamp = buf.getLong();
            double[] values = new double[6];
            for (int i = 0; i < 6; i++) {
                values[i] = buf.getDouble();
            }
            list.add(new GyroInfo(timestamp, values));
        }
        return list;
    }
}
