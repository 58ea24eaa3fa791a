package com.melsatra.insta360.export.services;

/**
 * The request's parameters do not allow an export.
 */
public class ExportParamsException extends Exception {
    public ExportParamsException(String message) {
        super(message);
    }
}
