package com.melsatra.insta360.sdk.render.cache;

/**
 * Per-renderer cache settings: the renderer id it belongs to and whether caching is on.
 */
public class RenderCache {

    private final String id;
    private final boolean enabled;

    public RenderCache(String id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }
}
