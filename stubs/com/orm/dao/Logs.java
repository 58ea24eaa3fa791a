// Stand-in for the cloud SDK's logger: hands each line on to Android's log.
package com.orm.dao;

import android.util.Log;

public class Logs {
    public static class LogWriter {
        public static void log(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
