package com.melsatra.insta360.arutils.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads fixed-size fields from a file and converts them. Integers are 4 bytes, little-endian; a
 * byte string maps each byte to one character, so it survives a round trip through String.
 */
public class BinaryUtils {

    public static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns null when the file holds fewer than length bytes from position.
     */
    public static byte[] readBytesFromFile(RandomAccessFile file, long position, int length) throws IOException {
        if (position < 0 || length < 0 || position + length > file.length()) {
            return null;
        }
        byte[] buf = new byte[length];
        file.seek(position);
        file.readFully(buf);
        return buf;
    }

    public static byte[] readBytesFromChannel(FileChannel channel, long position, int length) throws IOException {
        if (position < 0 || length < 0 || position + length > channel.size()) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.allocate(length);
        while (buf.hasRemaining() && channel.read(buf, position + buf.position()) > 0) {
        }
        return buf.hasRemaining() ? null : buf.array();
    }

    public static String readStringFromFile(RandomAccessFile file, long position, int length) throws IOException {
        byte[] buf = readBytesFromFile(file, position, length);
        return buf == null ? null : bytesToString(buf);
    }

    public static String readStringFromChannel(FileChannel channel, long position, int length) throws IOException {
        byte[] buf = readBytesFromChannel(channel, position, length);
        return buf == null ? null : bytesToString(buf);
    }
}
