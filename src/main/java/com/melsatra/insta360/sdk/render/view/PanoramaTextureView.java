/*
 * TextureView counterpart of PanoramaSurfaceView, likewise asking to keep its EGL context when
 * paused.
 */
package com.melsatra.insta360.sdk.render.view;

import android.content.Context;

import org.rajawali3d.view.TextureView;

class PanoramaTextureView extends TextureView implements PanoramaRenderSurface {

    public PanoramaTextureView(Context context) {
        super(context);
        setPreserveEGLContextOnPause(true);
    }

}
