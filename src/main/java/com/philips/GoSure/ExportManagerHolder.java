package com.philips.GoSure;

import android.content.Context;

import com.melsatra.insta360.export.services.ExportManager;

/**
 * One ExportManager for the whole app, on the application context, so the screen that registers
 * it and the one that enqueues work share its receiver and listeners.
 */
public class ExportManagerHolder {

    private static ExportManager instance;

    public static synchronized ExportManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExportManager(context.getApplicationContext());
        }
        return instance;
    }
}
