/*
 * Holds one screen-capture request: the source rectangle (x, y, width, height), the bitmap pixel
 * format, a scale factor, a blur flag with its radius, and the callback to notify. Values are set
 * once in the constructor and only read back through getters, since no setters exist. Nothing here
 * checks ranges or nulls, so callers must pass usable values.
 */
package com.melsatra.insta360.sdk.render.util;

import android.graphics.Bitmap;

public class CaptureConfig {

    private int x;
    private int y;
    private int width;
    private int height;
    private Bitmap.Config config;
    private int scale;
    private boolean needBlur;
    private int radius;

    private CaptureScreenCallback callback;

    public CaptureConfig(int x, int y, int width, int height, Bitmap.Config config, int scale, boolean needBlur, int radius, CaptureScreenCallback callback) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.config = config;
        this.scale = scale;
        this.needBlur = needBlur;
        this.radius = radius;
        this.callback = callback;

    }
    public CaptureScreenCallback getCallback() {
        return callback;
    }

    public Bitmap.Config getConfig() {
        return config;
    }

    public int getHeight() {
        return height;
    }

    public int getRadius() {
        return radius;
    }

    public int getScale() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isNeedBlur() {
        return needBlur;
    }

    @Override
    public String toString() {
        // Includes the callback's own toString, so the output also identifies which callback
        // object is attached.
        return "CaptureConfig{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                ", config=" + config +
                ", scale=" + scale +
                ", needBlur=" + needBlur +
                ", radius=" + radius +
                ", callback=" + callback +
                '}';
    }
}
