package com.melsatra.arcompose;

import android.content.Context;

/**
 * Holds the context that the image pipeline was created with, for renderers built later by
 * RendererBridge.
 */
public class AppContextStab {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }
}
