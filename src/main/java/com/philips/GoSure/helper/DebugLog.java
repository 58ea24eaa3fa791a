/*
 * Static wrappers over android.util.Log. When the tag or message is null they return 0 and log
 * nothing. Otherwise they pass the message to logMessage, a hook with an empty body, and then
 * return the platform call's result.
 */
package com.philips.GoSure.helper;

import android.util.Log;

public class DebugLog {
    public static int info(String tag, String msg) {
		if (tag == null || msg == null) return 0;
        logMessage(tag, msg);
        return Log.i(tag, msg);
    }

    public static int debug(String tag, String msg) {
		if (tag == null || msg == null) return 0;
        logMessage(tag, msg);
        return Log.d(tag, msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
		if (tag == null || msg == null) return 0;
        logMessage(tag, msg + " " + tr.getMessage());
        return Log.e(tag, msg, tr);
    }

    public static int warn(String tag, String msg) {
		if (tag == null || msg == null) return 0;
        logMessage(tag, msg);
        return Log.w(tag, msg);
    }

    public static int error(String tag, String msg) {
		if (tag == null || msg == null) return 0;
        logMessage(tag, msg);
        return Log.e(tag, msg);
    }

    static private void logMessage(String tag, String msg) {
    }

}
