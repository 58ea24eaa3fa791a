/*
 * Lists the kinds of data a panorama source can hold, plus UNKNOWN.
 */
package com.melsatra.insta360.arutils.source;

/**
 * 数据源类型
 */
public enum SOURCE_TYPE {
    IMAGE, VIDEO, LIVE_STREAM, BITMAP, TEXTURE, UNKNOWN
}
