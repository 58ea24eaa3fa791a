package com.melsatra.arcompose;

/**
 * How frames reach the output; value() is the number the native side uses.
 */
public enum RenderWay {
    PlanarKeep(0),
    DualFishEyeStitchingPlanar(1),
    DirectDecoding(2);

    private final int mValue;

    RenderWay(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
