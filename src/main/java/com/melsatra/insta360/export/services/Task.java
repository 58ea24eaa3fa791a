/*
 * Base for export tasks that marks itself running when run starts and reports results as
 * broadcasts limited to the app's own package. Cancel, error and finish share mSendFlag under the
 * task's lock, so only the first of them is broadcast for a task. Progress broadcasts are not
 * limited that way.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;
import android.content.Intent;

abstract class Task implements ITask, Runnable {

    protected Context mContext;

    /**
     * Error code that ExportTask reports when a RuntimeException ends its run.
     */
    protected final int DEAD_CODE = 999;

    /**
     * Set by run and never cleared here.
     */
    protected boolean mIsRunning;

    /**
     * Set by the first cancel, error or finish broadcast; each later one is then dropped.
     */
    protected boolean mSendFlag;

    @Override
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void run() {
        mIsRunning = true;
    }

    /**
     * setPackage limits delivery to receivers in this app's package.
     */
    protected void sendCancel(String id) {

        synchronized (this) {
            if (!mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.CANCEL");
                intent.putExtra("id", id);
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                mSendFlag = true;
            }
        }
    }

    protected void sendError(String id, int error) {
        synchronized (this) {
            if (!mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.ERROR");
                intent.putExtra("id", id);
                intent.putExtra("error", error);
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                mSendFlag = true;
            }
        }

    }

    protected void sendFinish(String id) {
        synchronized (this) {
            if (!mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.FINISH");
                intent.putExtra("id", id);
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                mSendFlag = true;
            }
        }
    }

    /**
     * Sends the progress as a float extra, so receivers must read it as a float.
     */
    protected void sendProgress(String id, float progress) {
        synchronized (this) {
            if (mContext != null) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.PROGRESS");
                intent.putExtra("id", id);
                intent.putExtra("progress", progress);
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }
        }
    }
}
