/*
 * A singleton Handler that runs posted Runnables one at a time on its own background
 * RequestHandlerThread, logging the start and end of each dispatch. getInstance creates and starts
 * that thread on first use, and again after quit2. quit2 lets messages already due finish, stops
 * the thread and drops the instance, so the next getInstance builds a fresh thread and handler.
 */
package com.philips.GoSure.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.philips.GoSure.helper.DebugLog;

import java.util.ArrayList;

public class RequestSendHandler extends Handler {
    private static RequestSendHandler instance = null;
    private static RequestHandlerThread handlerThread = null;

    private ArrayList<RequestThread> pendingRequests = new ArrayList<RequestThread>();

    private RequestSendHandler(Looper looper) {
        super(looper);
    }

    public synchronized static RequestSendHandler getInstance() {
        if (instance == null) {
            handlerThread = new RequestHandlerThread();
            // The thread must be started before getLooper, which blocks until the new thread has
            // prepared its looper.
            handlerThread.start();

            instance = new RequestSendHandler(handlerThread.getLooper());
        }

        return instance;
    }

    @Override
    public void dispatchMessage(Message msg) {
        Log.e("RequestSendHandler", "dispatchMessage start");
        if (msg != null)
        {
            Runnable ru = msg.getCallback();
            if (ru != null)
            {
                Log.e("RequestSendHandler", "dispatchMessage runnable: " + ru.toString());
            }
        }
        super.dispatchMessage(msg);
        Log.e("RequestSendHandler", "dispatchMessage end");
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    /**
     * Takes the class lock as well as the instance lock, matching getInstance's static
     * synchronization, so getInstance cannot run while the fields are being cleared. Handlers
     * obtained earlier still point at the quit looper, and posts through them are not run.
     */
    public synchronized void quit2() {
        synchronized (RequestSendHandler.class) {
            DebugLog.error("RequestSendHandler", "quit() call");

            if (handlerThread != null)
            {
                handlerThread.quitSafely();

                handlerThread = null;
            }

            instance = null;
        }
    }
}
