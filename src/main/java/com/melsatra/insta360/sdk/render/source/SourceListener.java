package com.melsatra.insta360.sdk.render.source;

/**
 * A renderer that loads the sources of its SourceManager.
 */
public interface SourceListener extends SourceOwner {
}
