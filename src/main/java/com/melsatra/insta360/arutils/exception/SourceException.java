/*
 * Checked exception carrying an integer error code, such as the ERROR_ constants, together with
 * the ISource that failed; its message combines both when the source has data.
 */
package com.melsatra.insta360.arutils.exception;

import com.melsatra.insta360.arutils.source.ISource;

public class SourceException extends Exception
{
    public static final int ERROR_NOT_FOUND_SOURCE = 0x65;
    public static final int ERROR_DECODE_FAILED = 0x66;
    public static final int ERROR_UNKNOW_TYPE = 0x67;
    public static final int ERROR_ILLEGAL_STATE = 0x68;
    
    private ISource source = null;
    
    private int errorCode = -1;
    
    public SourceException(int errorCode, ISource source)
    {
        this.source = source;
        this.errorCode = errorCode;
    }
    
    public int getError()
    {
        return errorCode;
    }
    
    @Override
    public String getMessage()
    {
        // Without a source or its data, falls back to Exception's message, which is null since no
        // message is passed to super.
        if (source == null || source.getData() == null)
        {
            return super.getMessage();
        }
        return "errorCode:" + errorCode + " source:" + source.getData().toString();
    }
    
    public ISource getSource()
    {
        return source;
    }
}
