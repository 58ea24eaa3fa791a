package com.melsatra.insta360.arutils.source;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

/**
 * A panorama source: its data (path, URL, bitmap or texture id), its type and its lens offset.
 */
public interface ISource<T> {

    T getData();

    SOURCE_TYPE getType();

    MODEL_TYPE getModelType();

    FishEyeMode getTextureVO();

    boolean hasOffset();

    String getOffset();

    void updateOffset(String offset);

    String getString(String key);

    void putString(String key, String value);
}
