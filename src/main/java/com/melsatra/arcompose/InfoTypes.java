/*
 * Integer codes for texture encoder info kinds, each a distinct value from 1 to 3.
 */
package com.melsatra.arcompose;

public class InfoTypes {
    public static final int INFO_TEXTURE_ENCODER_LIVE_PUSH_STARTED = 2;
    public static final int INFO_TEXTURE_ENCODER_OUTPUT_FPS = 1;
    public static final int INFO_TEXTURE_ENCODER_FIRST_FRAME_SYS_TIME_NS = 3;
}
