/*
 * Declares the view operations PanoramaView calls, so it can drive either a Rajawali SurfaceView
 * or TextureView through one type.
 */
package com.melsatra.insta360.sdk.render.view;

import android.graphics.Bitmap;

import org.rajawali3d.renderer.ISurfaceRenderer;

public interface PanoramaRenderSurface {

    void setDrawingCacheEnabled(boolean enabled);

    Bitmap getDrawingCache();

    void setFrameRate(double frameRate);

    void setRenderMode(int renderMode);

    void setSurfaceRenderer(ISurfaceRenderer renderer);

    void onResume();

    void onPause();

    void queueEvent(Runnable runnable);
}
