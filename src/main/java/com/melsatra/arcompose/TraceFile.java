/*
 * Writes a plain-text trace file: the constructor opens the path, replacing any existing content,
 * and writes the current date line; write appends a string and a newline; release writes a closing
 * date line and closes the file. Static helpers format bytes as uppercase hex. Every IOException
 * is rethrown as RuntimeException.
 */
package com.melsatra.arcompose;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TraceFile {
    private FileOutputStream mFile;

    /**
     * Copies the remaining bytes, then resets to the mark, so the position is unchanged
     * afterwards; any earlier mark is overwritten.
     */
    public static String byteBufferToHex(ByteBuffer bb) {
        byte[] bytes = new byte[bb.remaining()];
        bb.mark();
        bb.get(bytes);
        bb.reset();
        return bytesToHex(bytes);
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes, int offset, int length) {
        // Each byte takes three chars and every 16th adds a newline, so 4 * length is always
        // enough; only the first p chars are kept. Example: 17 bytes give 17 * 3 + 1 = 52 chars.
        char[] hexChars = new char[4 * length];
        int p = 0;
        for (int j = offset; j < offset + length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[p++] = hexArray[v >>> 4];
            hexChars[p++] = hexArray[v & 0x0F];
            hexChars[p++] = ' ';
            if (((j - offset) & 0xF) == 0xF) { // 16 bytes per line
                hexChars[p++] = '\n';
            }
        }
        return new String(hexChars, 0, p);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    TraceFile(String path) {
        try {
            mFile = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        writeDate();
    }

    private void writeDate() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dataStr = df.format(new Date());
        write(dataStr);
    }

    void release() {
        writeDate();
        try {
            mFile.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    void write(String s) {
        try {
            // getBytes uses the platform default charset.
            mFile.write(s.getBytes());
            mFile.write('\n');
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
