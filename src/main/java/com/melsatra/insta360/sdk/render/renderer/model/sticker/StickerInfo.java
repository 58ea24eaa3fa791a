/*
 * Serializable value holder describing one sticker: its source as a resource id or a file path, a
 * numeric angle, a center vector, a rotation, an alpha and a logo flag. Instances can be created
 * only inside this package through the package-private constructors, which StickerFactory calls.
 * After construction, every field is exposed only through getters.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import java.io.Serializable;

import org.rajawali3d.math.vector.Vector3;

public class StickerInfo implements Serializable {
    private String mFile;
    /**
     * -1 means no resource; the file constructor leaves it at -1, while the resource constructor
     * leaves mFile null.
     */
    private int mResid = -1;
    private int mAngle;
    private Vector3 mCenter;
    private int mRotation;
    private float mAlpha;

    private boolean mIsLogoMode;

    /**
     * The value stored as mAngle is whatever the factory's distance argument was.
     */
    StickerInfo(int resid, int angle, Vector3 center, int rotation, float alpha, boolean isLogoMode) {
        mResid = resid;
        mAngle = angle;
        mCenter = center;
        mRotation = rotation;
        mAlpha = alpha;
        mIsLogoMode = isLogoMode;
    }

    StickerInfo(String file, int angle, Vector3 center, int rotation, float alpha, boolean isLogoMode) {
        mFile = file;
        mAngle = angle;
        mCenter = center;
        mRotation = rotation;
        mAlpha = alpha;
        mIsLogoMode = isLogoMode;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public int getAngle() {
        return mAngle;
    }

    public Vector3 getCenter() {
        return mCenter;
    }

    public String getFile() {
        return mFile;
    }

    public int getResid() {
        return mResid;
    }

    /**
     * 旋转角度
     */
    public int getRotation() {
        return mRotation;
    }

    public boolean isLogoMode() {
        return mIsLogoMode;
    }

    @Override
    public String toString() {
        return "StickerInfo{" +
                ", mResid=" + mResid +
                ", mAngle=" + mAngle +
                ", mCenter=" + mCenter +
                ", mRotation=" + mRotation +
                ", mRotation=" + mRotation +
                ", mAlpha=" + mAlpha +
                ", mFile=" + mFile +
                ", mIsLogoMode=" + mIsLogoMode +
                '}';
    }
}
