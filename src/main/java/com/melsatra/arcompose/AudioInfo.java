package com.melsatra.arcompose;

/**
 * Format of the encoded audio; csd0 is the codec's configuration data.
 */
public class AudioInfo {
    public int channelCount;
    public int sampleRate;
    public byte[] csd0;
}
