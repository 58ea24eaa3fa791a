package com.melsatra.insta360.arutils.vo;

/**
 * Lens type code passed to the stitcher.
 */
public enum LENSTYPE {
    ;

    private final int type;

    LENSTYPE(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
