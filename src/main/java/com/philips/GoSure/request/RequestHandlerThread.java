/*
 * A named HandlerThread at background priority whose looper RequestSendHandler uses to run posted
 * tasks.
 */
package com.philips.GoSure.request;

import android.os.HandlerThread;
import android.os.Process;

public class RequestHandlerThread extends HandlerThread {
    public RequestHandlerThread() {
        super("RequestHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
    }
}
