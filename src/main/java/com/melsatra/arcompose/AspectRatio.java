/*
 * Holds one choice: keep the source aspect ratio, or use a custom num:den ratio. It is built only
 * through the two static factories, set once at construction, and read by ARComposeConfigurator
 * when sizing output.
 */
package com.melsatra.arcompose;

public class AspectRatio {

    public enum Type {
        KeepSrcAspectRatio,
        CustomRatio
    }

    public static class RatioValue {
        int num;
        int den;
    }

    private Type mType;
    private int mCustomRatioNum;
    private int mCustomRatioDen;

    private AspectRatio(Type type, int num, int den) {
        mType = type;
        // The numbers are stored only for CustomRatio; keepSrcRatio leaves both at 0.
        if (mType == Type.CustomRatio) {
            mCustomRatioNum = num;
            mCustomRatioDen = den;
        }
    }

    public static AspectRatio customRatio(int num, int den) {
        return new AspectRatio(Type.CustomRatio, num, den);
    }

    public static AspectRatio keepSrcRatio() {
        return new AspectRatio(Type.KeepSrcAspectRatio, 0, 0);
    }

    public RatioValue getCustomRatioValue() {
        if (isCustomRatioType()) {
            // Returns a fresh copy on each call and throws for keep-source instances, so callers
            // check isCustomRatioType first.
            RatioValue value = new RatioValue();
            value.num = mCustomRatioNum;
            value.den = mCustomRatioDen;
            return value;
        } else {
            throw new RuntimeException("not custom ratio type");
        }
    }

    public boolean isCustomRatioType() {
        return mType == Type.CustomRatio;
    }
}
