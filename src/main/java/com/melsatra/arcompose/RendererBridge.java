/*
 * Chooses a concrete Renderer for a RenderWay and exposes it through RendererBridge, whose init,
 * render, setTargetFb and deInit just delegate to it. DualFishEyeStitchingPlanar needs a non-empty
 * offset; without one, creation falls back to PlanarKeep and a DefaultTexRenderer. getOutputSize
 * fills in missing output dimensions for each way.
 */
package com.melsatra.arcompose;

import android.text.TextUtils;

import com.melsatra.arcompose.Insta360Renderer.PlanarStitchingRenderer;
import com.melsatra.nativeutils.Log;

public class RendererBridge {

    private Renderer mImpl;

    private RendererBridge(Renderer impl) {
        mImpl = impl;
    }

    /**
     * Maps a numeric RenderWay value to its enum constant and throws for any value other than
     * PlanarKeep or DualFishEyeStitchingPlanar.
     */
    private static RendererBridge createRenderer(int type, String offset, boolean oesTexture, int width, int height, boolean createFb) {
        RenderWay way;
        if (type == RenderWay.PlanarKeep.value()) {
            way = RenderWay.PlanarKeep;
        } else if (type == RenderWay.DualFishEyeStitchingPlanar.value()){
            way = RenderWay.DualFishEyeStitchingPlanar;
        } else {
            throw new RuntimeException("renderer type: " + type + " not support");
        }
        return createRenderer(way, offset, oesTexture, width, height, createFb);
    }

    /**
     * A null or empty offset turns any way other than PlanarKeep into PlanarKeep.
     */
    public static RendererBridge createRenderer(RenderWay type, String offset, boolean oesTexture, int width, int height, boolean createFb) {
        if (TextUtils.isEmpty(offset) && type != RenderWay.PlanarKeep) {
            // stitch not available
            Log.w("Insta360", "RendererBridge: offset empty, fallback renderer to PlanarKeep");
            type = RenderWay.PlanarKeep;
        }
        Renderer renderer;
        if (type == RenderWay.PlanarKeep) {
            renderer = new DefaultTexRenderer(oesTexture ? TextureType.GL2_OES : TextureType.GL2_2D, width, height, createFb);
        } else if (type == RenderWay.DualFishEyeStitchingPlanar) {
            renderer = new PlanarStitchingRenderer(AppContextStab.getContext(), offset, width, height, oesTexture, createFb);
        } else {
            throw new RuntimeException("Renderer type " + type + " not support");
        }

        return new RendererBridge(renderer);
    }

    // w, h when target fb
    public static Resolution getOutputSize(RenderWay way, int inputWidth, int inputHeight,
                                           int displayWidth, int displayHeight) {
        // A zero display dimension is derived with integer math. PlanarKeep keeps the input ratio:
        // input 3840x1920 with width 1280 gives height 1920*1280/3840 = 640, and both zero use the
        // input size. DualFishEyeStitchingPlanar forces 2:1: both zero with input height 1440 give
        // 2880x1440, and width 2000 gives height 1000. Other ways return the display size
        // unchanged.
        int width = displayWidth;
        int height = displayHeight;
        if (way == RenderWay.PlanarKeep) {
            if (width == 0 || height == 0) {
                if (width == 0 && height == 0) {
                    width = inputWidth;
                    height = inputHeight;
                } else if (width != 0) {
                    height = inputHeight * width / inputWidth;
                } else {
                    width = inputWidth * height / inputHeight;
                }
            }
        } else if (way == RenderWay.DualFishEyeStitchingPlanar) {
            if (width == 0 || height == 0) {
                if (width == 0 && height == 0) {
                    width = inputHeight * 2;
                    height = inputHeight;
                } else if (width != 0) {
                    height = width / 2;
                } else {
                    width = height * 2;
                }
            }
        }
        return new Resolution(width, height);
    }

    public void deInit() {
        mImpl.deInit();
    }

    public int init() {
        return mImpl.init();
    }

    public int render(int inputTexture, float[] imageMatrix, float[] gyroMatrix) {
        return mImpl.render(inputTexture, imageMatrix, gyroMatrix);
    }

    public void setTargetFb(int fbId) {
        mImpl.setTargetFb(fbId);
    }
}
