package com.melsatra.insta360.arutils.source;

/**
 * A video on a server, shown by its thumbnail until the first video frame arrives.
 */
public class RemoteVideoSource extends VideoSource {

    private String thumbUrl;

    public RemoteVideoSource(String url, String thumbUrl) {
        super(url);
        this.thumbUrl = thumbUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
