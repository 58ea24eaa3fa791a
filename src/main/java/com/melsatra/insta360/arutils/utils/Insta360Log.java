/*
 * Wraps android.util.Log behind a global switch: verbose, debug, info and warning calls are
 * dropped when it is off, and each logging call skips a null tag or message.
 */
package com.melsatra.insta360.arutils.utils;

import android.util.Log;

public class Insta360Log {

    /**
     * One flag shared by all callers; it starts on.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void v(String tag, String msg) {
        if(enabled && tag!=null && msg!=null){
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if(enabled && tag!=null && msg!=null){
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if(enabled && tag!=null && msg!=null){
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if(enabled && tag!=null && msg!=null){
            Log.w(tag, msg);
        }
    }

    // Errors are logged even when logging is disabled.
    public static void e(String tag, String msg) {
        if(tag!=null && msg!=null){
            Log.e(tag, msg);
        }
    }

    public static void printStackTrace(String tag){
        if(enabled && tag!=null){
        }
    }
}
