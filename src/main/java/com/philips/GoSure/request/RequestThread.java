/*
 * A Thread subclass used as a handle for one request Runnable. Its start does not spawn a thread;
 * it posts the Runnable to the shared RequestSendHandler. stopRequest and pauseRequest remove the
 * Runnable from that queue if it has not yet run. stopRequest also forgets the Runnable, so later
 * start or pause calls do nothing, whereas after pauseRequest another start posts it again.
 */
package com.philips.GoSure.request;

import android.util.Log;

public class RequestThread extends Thread {
    private Runnable task;

    public RequestThread(Runnable r) {
        super(r);
        task = r;
    }

    public synchronized void stopRequest()
    {
        Log.d("RequestThread", "stopReq() call : " + this);
        if (task != null) {
            // removeCallbacks only drops posts that are still waiting; a task that is already
            // running finishes.
            RequestSendHandler.getInstance().removeCallbacks(task);
            task = null;
        }
    }

    /**
     * 暂停 request 任务
     */
    public synchronized void pauseRequest()
    {
        Log.d("RequestThread", "pauseReq() call : " + this);
        if (task != null)
            RequestSendHandler.getInstance().removeCallbacks(task);
    }

    @Override
    public synchronized void start() {
        Log.d("RequestThread", "start() call : " + this);
        // call stack
        Log.d("RequestThread", "-----------start() call stack start ---------: ");
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        if (ste != null) {
            for (StackTraceElement s : ste) {
                Log.w("RequestThread", s.toString());
            }
        }
        Log.d("RequestThread", "-----------start() call stack end ---------: ");

        if (task != null) {
            Log.d("RequestThread", "start() call mTarget : " + task.toString());
            RequestSendHandler.getInstance().post(task);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }


}
