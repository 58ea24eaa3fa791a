package com.melsatra.insta360.sdk.render.source;

/**
 * Owner of a SourceManager: rebuilds the model or reloads the texture when the current source
 * changes.
 */
public interface SourceOwner {

    boolean setModelDirty();

    boolean setTextureDirty();
}
