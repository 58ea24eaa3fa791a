package com.melsatra.insta360.sdk.render.player;

import android.content.Context;

/**
 * What a player reports to the renderer that owns it.
 */
public interface PlayerCallback {

    void onPlayerPrepareOK();

    void onPlayerError(int what, int extra);

    Context getContext();
}
