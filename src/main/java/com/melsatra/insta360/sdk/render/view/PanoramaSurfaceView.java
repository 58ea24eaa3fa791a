/*
 * Adapts Rajawali's SurfaceView to PanoramaRenderSurface, with every interface method inherited
 * from the superclass; both constructors ask to keep the EGL context while paused.
 */
package com.melsatra.insta360.sdk.render.view;

import android.content.Context;
import android.util.AttributeSet;

import org.rajawali3d.view.SurfaceView;

class PanoramaSurfaceView extends SurfaceView implements PanoramaRenderSurface {

    public PanoramaSurfaceView(Context context) {
        super(context);
        setPreserveEGLContextOnPause(true);
    }

    public PanoramaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPreserveEGLContextOnPause(true);
    }

}
