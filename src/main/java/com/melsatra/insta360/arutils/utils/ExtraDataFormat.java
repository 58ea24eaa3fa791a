package com.melsatra.insta360.arutils.utils;

import com.melsatra.insta360.arutils.protobuf.PBExtraData;

import java.io.IOException;

/**
 * Extra data kept at the end of a media file. A format without a protobuf block keeps none.
 */
public interface ExtraDataFormat {

    default boolean commit(PBExtraData extraData) {
        return false;
    }

    default PBExtraData getPBExtraData() throws IOException {
        return null;
    }
}
