/*
 * A running job that can be stopped and asked whether it still runs.
 */
package com.melsatra.insta360.export.services;

public interface ITask {
    void cancel();

    boolean isRunning();
}
