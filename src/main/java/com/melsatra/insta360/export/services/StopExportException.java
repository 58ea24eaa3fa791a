package com.melsatra.insta360.export.services;

/**
 * Ends a task's run early, when it has been cancelled.
 */
public class StopExportException extends Exception {
    public StopExportException(String message) {
        super(message);
    }
}
