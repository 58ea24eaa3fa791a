package com.melsatra.insta360.sdk.render.source;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;

/**
 * Tells the app whether the current source loaded.
 */
public interface OnLoadSourceListener {

    void loadSourceFinish(ISource source);

    void loadSourceError(SourceException e);
}
