/*
 * Implements Renderer on top of native methods. The constructor only stores the offset string,
 * target height, OES-texture flag and Y-rotation flag, and these reach native code only when init
 * runs. deInit, render and setTargetFb pass straight through to their native counterparts and
 * return any native result unchanged.
 */
package com.melsatra.arcompose;

public class NativeFisheyeRenderer implements Renderer {

    static {
        NativeLibsLoader.load();
    }

    private String mOffset;
    private int mTargetHeight;
    private final boolean mOESTexture;
    private boolean mRotateY;

    private long mNativeInstance;

    public NativeFisheyeRenderer(String offset, int height, boolean oesTexture, boolean rotateY) {
        mOffset = offset;
        mTargetHeight = height;
        mOESTexture = oesTexture;
        mRotateY = rotateY;
    }

    @Override
    public void deInit() {
        nativeDeinit();
    }

    @Override
    public int init() {
        // The native result is returned to the caller.
        return nativeInit(mOffset, mTargetHeight, mOESTexture, mRotateY);
    }

    @Override
    public int render(int textureId, float[] imageMatrix, float[] gyroMatrix) {
        return nativeRender(textureId, imageMatrix);
    }

    @Override
    public void setTargetFb(int fb) {
        nativeSetTargetFb(fb);
    }

    private native void nativeDeinit();

    private native int nativeInit(String offset, int targetHeight, boolean oesTexture, boolean rotateY);

    private native int nativeRender(int textureId, float[] imageMatrix);

    private native void nativeSetTargetFb(int fb);
}
