/*
 * Maps the wire number of the gyro data type to its enum constant and back. ADAPTER decodes
 * numbers through fromValue, and getValue gives the number written for each constant.
 */
package com.melsatra.insta360.arutils.protobuf;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.WireEnum;

/**
 * Which camera recorded the gyro samples; the two store their axes differently.
 */
public enum PBGyroDataType implements WireEnum {
    PBGyroDataType_nano(0),
    PBGyroDataType_air(1);

    public static final ProtoAdapter<PBGyroDataType> ADAPTER = new EnumAdapter<PBGyroDataType>(PBGyroDataType.class) {
        @Override
        protected PBGyroDataType fromValue(int value) {
            // Any number other than 0 or 1 decodes to null.
            return value == 1 ? PBGyroDataType_air : value == 0 ? PBGyroDataType_nano : null;
        }
    };

    private final int value;

    PBGyroDataType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
