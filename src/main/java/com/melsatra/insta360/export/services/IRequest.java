package com.melsatra.insta360.export.services;

/**
 * An export request as ExportManager and ExportService track it.
 */
public interface IRequest {
    String getId();

    boolean isForegroundTask();

    String notificationTitle();

    String notificationContent();
}
