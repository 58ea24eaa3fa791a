package com.melsatra.insta360.sdk.render.view;

import android.content.Context;

import org.rajawali3d.g.e;

/**
 * Created only in code by PanoramaView when usedTextureView is true.
 */
class PanoramaTextureView extends e implements PanoramaRenderSurface {

    public PanoramaTextureView(Context context) {
        super(context);
        setPreserveEGLContextOnPause(true);
    }

}
