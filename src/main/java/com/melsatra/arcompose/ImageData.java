package com.melsatra.arcompose;

/**
 * One compressed video frame handed to the player. Bit 0 of flags marks a key frame; csd is the
 * codec configuration data sent before the first frame.
 */
public class ImageData {
    public byte[] data;
    public int data_offset;
    public int data_size;
    public byte[] csd;
    public int flags;
    public float[] gyroMatrix;
    public long timestampNs;
}
