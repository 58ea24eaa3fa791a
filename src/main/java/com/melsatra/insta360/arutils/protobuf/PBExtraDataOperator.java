/*
 * Reads and writes a protobuf-encoded PBExtraData message kept as a trailer block inside a media
 * file, reached either by a file path or by a content Uri. Each write lays down the payload, its
 * 4-byte length, 8 zero bytes and the 32-byte 9c792b… marker. Each read finds that marker in the
 * last 4096 bytes, steps back to the length field, then steps back to the payload start. commit
 * and getPBExtraData take the path branch when mFilePath is set and the Uri branch otherwise; each
 * read, save and offset helper exists once over RandomAccessFile and once over a descriptor's
 * FileChannel, with the same arithmetic. Saving replaces an existing 9c792b… block in place, or
 * inserts ahead of a readable older 8db42d… block, or appends at the end, and then writes back the
 * bytes that followed the cut.
 */
package com.melsatra.insta360.arutils.protobuf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.insta360.arutils.utils.BinaryUtils;
import com.melsatra.insta360.arutils.utils.ExtraDataFormat;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;
import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class PBExtraDataOperator implements ExtraDataFormat {

    /**
     * Preferred target: when non-null, commit and getPBExtraData use the RandomAccessFile branch
     * even if mUri is also set.
     */
    private String mFilePath;
    /**
     * Used only while mFilePath is null; it is read and written through mContext's
     * ContentResolver.
     */
    private Uri mUri;
    private Context mContext;

    /**
     * Path-only instance: mUri and mContext stay null, so every access goes through
     * RandomAccessFile.
     */
    public PBExtraDataOperator(String filePath) {
        mFilePath = filePath;
    }

    /**
     * A file: Uri also sets mFilePath, which then wins over mUri. The settings ringtone Uri is
     * swapped for the actual default ringtone's Uri; if that cannot be resolved, the constructor
     * returns with both targets null, so commit returns false and getPBExtraData returns null.
     */
    public PBExtraDataOperator(Context context, Uri uri) {
        mContext = context;

        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            mFilePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme) //
            && Settings.AUTHORITY.equalsIgnoreCase(uri.getAuthority())) {
            // Redirect ringtone to default sound
            final int ringtoneType = RingtoneManager.getDefaultType(uri);
            uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);

            if (uri == null) {
                Log.e("error", "Failed to resolve default ringtone");
                return;
            }
        }
        // The descriptor is opened only to check that the Uri can be read; it is closed in
        // finally, and mUri is set only after the open succeeds.
        AssetFileDescriptor fd = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            fd = resolver.openAssetFileDescriptor(uri, "r");
            // A null descriptor leaves mUri unset, so the instance falls back to mFilePath, which
            // is set only for file: Uris, or does nothing.
            if (fd == null) return;
            // Both branches store the same Uri; the declared length does not change how the Uri is
            // accessed later.
            if (fd.getDeclaredLength() < 0) {
                // Length is unknown; content provider will need to serve as stream
                mUri = uri;
            } else {
                mUri = uri;
            }
        } catch (SecurityException | IOException e) {
            Log.e("error", "Couldn't open file on client side; trying server side: " + e);
            // After a failed open, the Uri's string form becomes mFilePath, so later reads and
            // saves take the path branch with that string.
            mFilePath = uri.toString();
            Log.i("PB", "mFilePath:" +mFilePath + " mUri:" + mUri);
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Returns the payload of the 9c792b… block whose marker appears first in the last 4096 bytes.
     * Returns null when there is no such marker, when the file is under 4096 bytes, or when the
     * block fails validation. Every read goes through the channel of one input stream on the
     * read-only descriptor, which is closed in finally.
     */
    private static byte[] read(Context context, Uri uri) {
        byte[] buf = null;
        AssetFileDescriptor fd = null;
        try {
            fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            FileInputStream fileInputStream = fd.createInputStream();
            long size = fileInputStream.getChannel().size();

            // uuid2Offset counts the bytes between the end of the marker and the end of the file;
            // -1 means the marker was not found or the file is too short to scan.
            int uuid2Offset = getUUID2Offset(fileInputStream.getChannel(),size);


            if (uuid2Offset < 0){
                // no pb extra data in the file
                return buf;
            }else{
                // Zero means the marker ends the file; pbExtraOffset = size - 0 gives the same
                // result as the general path below, and this branch only adds a log line.
                if (uuid2Offset == 0){
                    Log.e("tip", "the last info is pbextradata!!!!!");
                    long pbExtraOffset = size;
                    int length = getData2Length(fileInputStream.getChannel(), pbExtraOffset);
                    long dataPosition = getData2Position(pbExtraOffset, length);

                    buf = BinaryUtils.readBytesFromChannel(fileInputStream.getChannel(), dataPosition, length);
                    return buf;
                }
                // Example: size 10000 and uuid2Offset 64 give pbExtraOffset 9936. With a stored
                // length of 100, getData2Position returns 9936 - 100 - 44 = 9792, and 100 bytes
                // are read from there.
                long pbExtraOffset = size - uuid2Offset;
                int length = getData2Length(fileInputStream.getChannel(), pbExtraOffset);
                long dataPosition = getData2Position(pbExtraOffset, length);
                buf = BinaryUtils.readBytesFromChannel(fileInputStream.getChannel(), dataPosition, length);
                return buf;
            }
        } catch (ExtraDataOperator.FailedException e) {
            Log.e("extra", uri + " FailedException:" + e.getMessage());
        } catch (SecurityException | IOException e) {
            Log.w("error", "Couldn't open file on client side; trying server side: " + e);
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buf;
    }

    /**
     * Same lookup as the Uri overload, over a RandomAccessFile opened read-only; any IOException,
     * including a missing file, is logged and null is returned.
     */
    private static byte[] read(String filePath) {
        byte[] buf = null;
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filePath, "r");
            long size = file.length();

            int uuid2Offset = getUUID2Offset(file,size);


            if (uuid2Offset < 0){
                // no pb extra data in the file
                return buf;
            }else{
                if (uuid2Offset == 0){
                    Log.e("tip", "the last info is pbextradata!!!!!");
                    long pbExtraOffset = size;
                    int length = getData2Length(file, pbExtraOffset);
                    long dataPosition = getData2Position(pbExtraOffset, length);

                    buf = BinaryUtils.readBytesFromFile(file, dataPosition, length);
                    return buf;
                }
                // pbExtraOffset is the file offset just past the marker; the payload ends 44 bytes
                // before it (4-byte length, 8 zero bytes, 32-byte marker).
                long pbExtraOffset = size - uuid2Offset;
                int length = getData2Length(file, pbExtraOffset);
                long dataPosition = getData2Position(pbExtraOffset, length);
                buf = BinaryUtils.readBytesFromFile(file, dataPosition, length);
                return buf;
            }
        } catch (ExtraDataOperator.FailedException e) {
            Log.e("extra", filePath + " FailedException:" + e.getMessage());
        } catch (IOException e) {
            Log.e("extra", filePath + " error:" + e.getMessage());
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buf;
    }

    /**
     * Writes bytes as a trailer block through a read-write descriptor. The input and output
     * streams come from the same descriptor, so the reads, the truncate and the writes all act on
     * one file. Returns true once the writes finish, and false when a FailedException,
     * SecurityException or IOException is caught.
     */
    private static boolean save(byte[] bytes, Context context, Uri uri) {
        AssetFileDescriptor fd = null;
        try {
            fd = context.getContentResolver().openAssetFileDescriptor(uri, "rw");
            FileInputStream fileInputStream = fd.createInputStream();
            FileOutputStream fileOutputStream = fd.createOutputStream();
            long size = fileInputStream.getChannel().size();

            int uuid2Offset = getUUID2Offset(fileInputStream.getChannel(), size);

            // With no 9c792b… block present, the code looks for an older 8db42d… block so the new
            // block can go in front of it rather than at the very end.
            if (uuid2Offset < 0){

                int uuidOffset = getUUIDOffset(fileInputStream.getChannel(),size);
                long pbExtraOffset = size;
                int length = 0;
                if (uuidOffset >= 0) {
                    pbExtraOffset = size - uuidOffset;
                    // A malformed older block is passed over: length stays 0, getDataPosition then
                    // returns pbExtraOffset, and the new block goes right after that block's
                    // marker.
                    try {
                        length = getDataLength(fileInputStream.getChannel(), pbExtraOffset);
                    } catch (ExtraDataOperator.FailedException e1) {
                    }
                }
                // With no older block, dataPosition = size and the block is simply appended. With
                // an older block ending at 9000 and holding 200 bytes, dataPosition = 9000 - 200 -
                // 40 = 8760.
                long dataPosition = getDataPosition(pbExtraOffset, length);
                byte[] buf = null;
                // Everything from dataPosition to the end, the older block included, is copied out
                // before the truncate cuts it off, and is written back after the new block.
                if (dataPosition != size){
                    //先读取再写入
                    buf = BinaryUtils.readBytesFromChannel(fileInputStream.getChannel(), dataPosition, (int) (size - dataPosition));
                    Log.i("ggggggg", "bytes:" + bytes.length + " l:" + buf.length);
                    Log.i("ggggggg", "bytes:" + new String(bytes) + " l:" + new String(buf));
                }

                // FileChannel.truncate moves a file position lying past dataPosition back to it;
                // the writes below do no seek and go to the current position.
                fileOutputStream.getChannel().truncate(dataPosition);
                // The block layout read back by getData2Length and getData2Position is payload,
                // 4-byte length, 8 zero bytes, then the 32-byte marker: 44 bytes of overhead in
                // all.
                fileOutputStream.write(bytes);
                fileOutputStream.write(BinaryUtils.intToBytes(bytes.length));
                fileOutputStream.write(new byte[8]);
                fileOutputStream.write("9c792b1ac55c40418d36ffb0d1d16b58".getBytes());

                if (buf != null){
                    fileOutputStream.write(buf);
                }
                return true;
            }else{
                // The existing block ends the file, so nothing follows it: the file is cut at that
                // block's payload start and the new block ends the file again.
                if (uuid2Offset == 0){
                    Log.e("tip", "the last info is pbextradata!!!!!");

                    int data2Length = getData2Length(fileInputStream.getChannel(), size);
                    long data2Position = getData2Position(size, data2Length);
                    fileOutputStream.getChannel().truncate(data2Position);
                    fileOutputStream.write(bytes);
                    fileOutputStream.write(BinaryUtils.intToBytes(bytes.length));
                    fileOutputStream.write(new byte[8]);
                    fileOutputStream.write("9c792b1ac55c40418d36ffb0d1d16b58".getBytes());
                    return true;
                }
                // Replace in place: pbExtraOffset marks the old block's end, dataPosition marks
                // its payload start, and the uuid2Offset bytes after the old block are kept in
                // buf.
                long pbExtraOffset = size - uuid2Offset;
                int length = getData2Length(fileInputStream.getChannel(), pbExtraOffset);

                long dataPosition = getData2Position(pbExtraOffset, length);

                // buf is read before the truncate below, which drops these bytes from the file;
                // they are written back after the new block.
                byte[] buf = BinaryUtils.readBytesFromChannel(fileInputStream.getChannel(), pbExtraOffset, (int) (size-pbExtraOffset));
                fileOutputStream.getChannel().truncate(dataPosition);
                Log.i("ggggggg", "bytes:" + bytes.length + " l:" + buf.length);
                Log.i("ggggggg", "bytes:" + new String(bytes) + " l:" + new String(buf));
                fileOutputStream.write(bytes);
                fileOutputStream.write(BinaryUtils.intToBytes(bytes.length));
                fileOutputStream.write(new byte[8]);
                fileOutputStream.write("9c792b1ac55c40418d36ffb0d1d16b58".getBytes());
                fileOutputStream.write(buf);
                return true;
            }
        } catch (ExtraDataOperator.FailedException e) {
            Log.e("extra", uri + " FailedException:" + e.getMessage());
        } catch (SecurityException | IOException e) {
            Log.w("error", "Couldn't open file on client side; trying server side: " + e);
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    /**
     * Path counterpart of the Uri save, with the same three cases. The file is opened "rw", so a
     * missing path is created empty and then receives only the new block. Writes go through the
     * RandomAccessFile at its file pointer, which its channel shares.
     */
    private static boolean save(byte[] bytes, String filePath) {
        RandomAccessFile file = null;
        try {

            file = new RandomAccessFile(filePath,"rw");

            long size = file.length();

            int uuid2Offset = getUUID2Offset(file, size);

            if (uuid2Offset < 0){
                int uuidOffset = getUUIDOffset(file,size);
                long pbExtraOffset = size;
                int length = 0;
                if (uuidOffset >= 0) {
                    pbExtraOffset = size - uuidOffset;
                    try {
                        length = getDataLength(file, pbExtraOffset);
                    } catch (ExtraDataOperator.FailedException e1) {
                    }
                }
                long dataPosition = getDataPosition(pbExtraOffset, length);
                byte[] buf = null;
                if (dataPosition != size){
                    //先读取再写入
                    buf = BinaryUtils.readBytesFromFile(file, dataPosition, (int) (size - dataPosition));
                    Log.i("ggggggg", "bytes:" + bytes.length + " l:" + buf.length);
                    Log.i("ggggggg", "bytes:" + new String(bytes) + " l:" + new String(buf));
                }

                file.getChannel().truncate(dataPosition);
                file.write(bytes);
                // The 4-byte length goes through BinaryUtils.bytesToString and
                // RandomAccessFile.writeBytes, which writes only the low 8 bits of each char.
                file.writeBytes(BinaryUtils.bytesToString(BinaryUtils.intToBytes(bytes.length)));
                file.write(new byte[8]);
                // writeBytes on the ASCII marker writes one byte per char, 32 in all, which is the
                // span getData2Length checks.
                file.writeBytes("9c792b1ac55c40418d36ffb0d1d16b58");

                if (buf != null){
                    file.write(buf);
                }
                return true;
            }else{

                if (uuid2Offset == 0) {
                    Log.e("tip", "the last info is pbextradata!!!!!");
                    int data2Length = getData2Length(file, size);
                    long data2Position = getData2Position(size, data2Length);
                    file.getChannel().truncate(data2Position);
                    file.write(bytes);
                    file.writeBytes(BinaryUtils.bytesToString(BinaryUtils.intToBytes(bytes.length)));
                    file.write(new byte[8]);
                    file.writeBytes("9c792b1ac55c40418d36ffb0d1d16b58");
                    return true;
                }
                long pbExtraOffset = size - uuid2Offset;
                int length = getData2Length(file, pbExtraOffset);

                long dataPosition = getData2Position(pbExtraOffset, length);

                // The bytes after the old block are kept: with size 10000 and uuid2Offset 64, that
                // is 64 bytes starting at 9936.
                byte[] buf = BinaryUtils.readBytesFromFile(file, pbExtraOffset, (int) (size - pbExtraOffset));
                file.getChannel().truncate(dataPosition);


                Log.i("ggggggg", "bytes:" + bytes.length + " l:" + buf.length);
                Log.i("ggggggg", "bytes:" + new String(bytes) + " l:" + new String(buf));


                file.write(bytes);
                file.writeBytes(BinaryUtils.bytesToString(BinaryUtils.intToBytes(bytes.length)));
                file.write(new byte[8]);
                file.writeBytes("9c792b1ac55c40418d36ffb0d1d16b58");
                file.write(buf);
                return true;
            }
        } catch (ExtraDataOperator.FailedException e) {
            // the extra data block is invalid; nothing has been written
        } catch (IOException e) {
            Log.e("extra", filePath + " error:" + e.getMessage());
        }finally {
            if (file != null){
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    // find the last extra data
    private static int getUUIDOffset(FileChannel fileChannel, long size) throws IOException {
        // Only the last 4096 bytes are scanned; a file shorter than that, or a negative size,
        // returns -1 without reading.
        int UUID_LENGTH = 4096;
        int i = -1;
        if (size < 0 || size - UUID_LENGTH < 0) {
            Log.e("extra", "file to small or is empty!! ");
            return i;
        }
        byte[] tmpBuff = BinaryUtils.readBytesFromChannel(fileChannel, size - UUID_LENGTH, UUID_LENGTH);
        String tempStr = tmpBuff != null ? new String(tmpBuff) : null;
        if (tempStr != null && tempStr.contains("8db42d694ccc418790edff439fe026bf")) {
            int index = getByteIndexOf(tmpBuff, "8db42d694ccc418790edff439fe026bf".getBytes());
            // i is the count of bytes between the marker's end and the file's end. A marker at
            // window index 4000 gives 4096 - (32 + 4000) = 64, and a marker that ends the file
            // gives 0. getByteIndexOf returns the first match, so an earlier copy in the window
            // wins over a later one.
            i = UUID_LENGTH - ("8db42d694ccc418790edff439fe026bf".getBytes().length + index);
            if (i > 0) {
                Log.w("extra", "tempStr:   " + tempStr);
                Log.e("extra", "length:" + UUID_LENGTH + " index:" + index + " offset:" + i);
            }
        }else{
            Log.w("extra", "file don't have extra data!!");
        }
        return i;
    }


    private static int getUUID2Offset(FileChannel fileChannel, long size) throws IOException {
        // Same window scan and arithmetic as getUUIDOffset, for the 9c792b… marker; -1 means the
        // marker is absent or the file is under 4096 bytes.
        int UUID_LENGTH = 4096;
        int i = -1;
        if (size < 0 || size - UUID_LENGTH < 0) {
            Log.e("extra", "file to small or is empty!! ");
            return i;
        }
        byte[] tmpBuff = BinaryUtils.readBytesFromChannel(fileChannel, size - UUID_LENGTH, UUID_LENGTH);
        String tempStr = tmpBuff != null ? new String(tmpBuff) : null;
        if (tempStr != null && tempStr.contains("9c792b1ac55c40418d36ffb0d1d16b58")) {
            int index = getByteIndexOf(tmpBuff, "9c792b1ac55c40418d36ffb0d1d16b58".getBytes());
            i = UUID_LENGTH - ("9c792b1ac55c40418d36ffb0d1d16b58".getBytes().length + index);
            if (i > 0) {
                Log.w("extra", "tempStr:   " + tempStr);
                Log.e("extra", "length:" + UUID_LENGTH + " index:" + index + " offset:" + i);
            }
        }else{
            Log.w("extra", "file don't have extra data!!");
        }
        return i;
    }
    // find the last extra data
    private static int getUUIDOffset(RandomAccessFile file, long size) throws IOException {
        // RandomAccessFile twin of the channel scan for the 8db42d… marker, with the same window
        // and arithmetic.
        int UUID_LENGTH = 4096;
        int i = -1;
        if (size < 0 || size - UUID_LENGTH < 0) {
            Log.e("extra", "file to small or is empty!! ");
            return i;
        }
        byte[] tmpBuff = BinaryUtils.readBytesFromFile(file, size - UUID_LENGTH ,UUID_LENGTH);
        String tempStr = tmpBuff != null ? new String(tmpBuff) : null;
        if (tempStr != null && tempStr.contains("8db42d694ccc418790edff439fe026bf")) {
            int index = getByteIndexOf(tmpBuff, "8db42d694ccc418790edff439fe026bf".getBytes());
            i = UUID_LENGTH - ("8db42d694ccc418790edff439fe026bf".getBytes().length + index);
            if (i > 0) {
                Log.w("extra", "tempStr:   " + tempStr);
                Log.e("extra", "length:" + UUID_LENGTH + " index:" + index + " offset:" + i);
            }
        }else{
            Log.w("extra", "file don't have extra data!!");
        }
        return i;
    }

    private static int getUUID2Offset(RandomAccessFile file, long size) throws IOException {
        // RandomAccessFile twin of the channel scan for the 9c792b… marker.
        int UUID_LENGTH = 4096;
        int i = -1;
        if (size < 0 || size - UUID_LENGTH < 0) {
            Log.e("extra", "file to small or is empty!! ");
            return i;
        }
        byte[] tmpBuff = BinaryUtils.readBytesFromFile(file, size - UUID_LENGTH ,UUID_LENGTH);
        String tempStr = tmpBuff != null ? new String(tmpBuff) : null;
        if (tempStr != null && tempStr.contains("9c792b1ac55c40418d36ffb0d1d16b58")) {
            int index = getByteIndexOf(tmpBuff, "9c792b1ac55c40418d36ffb0d1d16b58".getBytes());
            i = UUID_LENGTH - ("9c792b1ac55c40418d36ffb0d1d16b58".getBytes().length + index);
            if (i > 0) {
                Log.w("extra", "tempStr:   " + tempStr);
                Log.e("extra", "length:" + UUID_LENGTH + " index:" + index + " offset:" + i);
            }
        }else{
            Log.w("extra", "file don't have extra data!!");
        }
        return i;
    }
    /**
     * In the older layout (payload, 4-byte length, 4 more bytes, 32-byte marker), the payload
     * starts 40 bytes plus the length before pbExtraOffset. A length of 0 returns pbExtraOffset
     * unchanged.
     */
    private static long getDataPosition(long pbExtraOffset, int length) {
        int s = 8;
        int uuidLength = 32;

        if (length>0){
            return pbExtraOffset - length - s/2 - s/2 - uuidLength;
        }
        return pbExtraOffset;
    }

    /**
     * Checks that the 32 bytes ending at pbExtraOffset are the 8db42d… marker, then returns the
     * 4-byte length stored 40 bytes before pbExtraOffset. An offset of 32 or less cannot hold the
     * marker: 0 raises IOException, and any other such value raises FailedException.
     */
    private static int getDataLength(RandomAccessFile fileInputStream, long pbExtraOffset) throws ExtraDataOperator.FailedException, IOException {
        int size;
        if (pbExtraOffset > 32) {
            String uuid2 = BinaryUtils.readStringFromFile(fileInputStream,pbExtraOffset - 32, 32);
            if (TextUtils.isEmpty(uuid2) || !uuid2.equals("8db42d694ccc418790edff439fe026bf")) {
                throw new ExtraDataOperator.FailedException("the file don't have extra data !!");
            }
            long position = pbExtraOffset - 32 - 4;
            // The result of this 4-byte read at position is dropped; the length comes from the 4
            // bytes just before it.
            BinaryUtils.readBytesFromFile(fileInputStream, position, 4);
            byte[] sizeBuff = BinaryUtils.readBytesFromFile(fileInputStream, position - 4, 4);
            if (sizeBuff == null) {
                throw new IOException("string size is empty or null!!");
            }
            size = BinaryUtils.bytesToInt(sizeBuff);
            // Keeps the payload start, position - 4 - size, from going negative. With
            // pbExtraOffset 100, position is 64 and the largest accepted size is 60, which puts
            // the payload start at 0.
            if (size < 0 || size > position - 4) {
                throw new ExtraDataOperator.FailedException("invalid extra data size: " + size);
            }
            Insta360Log.i("extra", "===============================");
            Insta360Log.i("extra", "size:" + size);
            return size;
        }else if (pbExtraOffset ==0){
            throw new IOException("The file is not exist!!");
        }else {
            throw new ExtraDataOperator.FailedException("The file is too small!!");
        }
    }

    /**
     * FileChannel twin of the RandomAccessFile reader above, with the same marker check, offsets
     * and bounds.
     */
    private static int getDataLength(FileChannel fileInputStream, long pbExtraOffset) throws ExtraDataOperator.FailedException, IOException {
        int size;
        if (pbExtraOffset > 32) {
            String uuid2 = BinaryUtils.readStringFromChannel(fileInputStream,pbExtraOffset - 32, 32);
            if (TextUtils.isEmpty(uuid2) || !uuid2.equals("8db42d694ccc418790edff439fe026bf")) {
                throw new ExtraDataOperator.FailedException("the file don't have extra data !!");
            }
            long position = pbExtraOffset - 32 - 4;
            BinaryUtils.readBytesFromChannel(fileInputStream, position, 4);
            byte[] sizeBuff = BinaryUtils.readBytesFromChannel(fileInputStream, position - 4, 4);
            if (sizeBuff == null) {
                throw new IOException("string size is empty or null!!");
            }
            size = BinaryUtils.bytesToInt(sizeBuff);
            if (size < 0 || size > position - 4) {
                throw new ExtraDataOperator.FailedException("invalid extra data size: " + size);
            }
            Insta360Log.i("extra", "===============================");
            Insta360Log.i("extra", "size:" + size);
            return size;
        }else if (pbExtraOffset ==0){
            throw new IOException("The file is not exist!!");
        }else {
            throw new ExtraDataOperator.FailedException("The file is too small!!");
        }
    }

    /**
     * Reads the length of a 9c792b… block. The marker must be the 32 bytes ending at
     * pbExtraOffset, and the length sits 44 bytes before pbExtraOffset, past the 8 zero bytes that
     * save writes.
     */
    private static int getData2Length(FileChannel fileInputStream, long pbExtraOffset) throws ExtraDataOperator.FailedException, IOException {
        int size2;
        if (pbExtraOffset > 32) {
            String uuid2 = BinaryUtils.readStringFromChannel(fileInputStream,pbExtraOffset - 32, 32);
            if (TextUtils.isEmpty(uuid2) || !uuid2.equals("9c792b1ac55c40418d36ffb0d1d16b58")) {
                throw new ExtraDataOperator.FailedException("the file don't have extra data !!");
            }
            Insta360Log.i("extra", "===============================");
            Insta360Log.i("extra", "uuid2:" + uuid2);
            int length = 32;

            byte[] size2Buff = BinaryUtils.readBytesFromChannel(fileInputStream, pbExtraOffset - length - 8 - 4, 4);
            if (size2Buff == null) {
                throw new IOException("string size is empty or null!!");
            }
            size2 = BinaryUtils.bytesToInt(size2Buff);
            // Keeps the payload start, pbExtraOffset - 44 - size2, at or above 0; for example,
            // pbExtraOffset 144 accepts size2 up to 100.
            if (size2 < 0 || size2 > pbExtraOffset - length - 8 - 4) {
                throw new ExtraDataOperator.FailedException("invalid extra data size: " + size2);
            }
            Insta360Log.i("extra", "===============================");
            Insta360Log.i("extra", "size2:" + size2);
            return size2;
        }else if (pbExtraOffset ==0){
            throw new IOException("The file is not exist!!");
        }else {
            throw new ExtraDataOperator.FailedException("The file is too small!!");
        }
    }
    /**
     * RandomAccessFile twin of the channel reader, with the same layout, exceptions and bounds.
     */
    private static int getData2Length(RandomAccessFile file, long pbExtraOffset) throws ExtraDataOperator.FailedException, IOException {
        int size2;
        if (pbExtraOffset > 32) {
            String uuid2 = BinaryUtils.readStringFromFile(file, pbExtraOffset - 32, 32);
            if (TextUtils.isEmpty(uuid2) || !uuid2.equals("9c792b1ac55c40418d36ffb0d1d16b58")) {
                throw new ExtraDataOperator.FailedException("the file don't have extra data !!");
            }
            Insta360Log.i("extra", "===============================");
            Insta360Log.i("extra", "uuid2:" + uuid2);
            int length = 32;
            byte[] size2Buff = BinaryUtils.readBytesFromFile(file, pbExtraOffset - length - 8 - 4, 4);
            if (size2Buff == null) {
                throw new IOException("string size is empty or null!!");
            }
            size2 = BinaryUtils.bytesToInt(size2Buff);
            if (size2 < 0 || size2 > pbExtraOffset - length - 8 - 4) {
                throw new ExtraDataOperator.FailedException("invalid extra data size: " + size2);
            }
            Insta360Log.i("extra", "===============================");
            Insta360Log.i("extra", "size2:" + size2);
            return size2;
        }else if (pbExtraOffset ==0){
            throw new IOException("The file is not exist!!");
        }else {
            throw new ExtraDataOperator.FailedException("The file is too small!!");
        }
    }

    /**
     * The payload start for the current layout lies 44 bytes plus the length before pbExtraOffset.
     * A zero length returns pbExtraOffset, so a block with an empty payload is left in place and a
     * later save puts its new block after it.
     */
    private static long getData2Position(long pbExtraOffset, long length) {
        int s = 8;
        int uuidLength = 32;

        if (length>0){
            return pbExtraOffset - length - s/2 - s - uuidLength;
        }
        return pbExtraOffset;

    }

    /**
     * Straight search that returns the first index where the whole pattern matches, or -1. The
     * length check keeps source[i+j] in bounds, and an empty pattern never enters the inner loop,
     * so it also returns -1.
     */
    private static int getByteIndexOf(byte[] source, byte[] bytes) {
        int result = -1;
        for (int i = 0; i < source.length; i++) {
            if (source.length - i >= bytes.length) {
                for (int j = 0; j < bytes.length; j++) {
                    if (bytes[j] == source[i+j]) {
                        if ( j == bytes.length - 1){
                            return i;
                        }
                    }else{
                        break;
                    }
                }
            }
        }
        return result;
    }
    /**
     * Encodes the message with its ADAPTER and saves it, preferring mFilePath over mUri. Returns
     * false for a null message or when neither target was set.
     */
    @Override
    public boolean commit(PBExtraData extraData) {
        byte[] bytes = null;
        if (extraData != null) {
            bytes = PBExtraData.ADAPTER.encode(extraData);
        }
        if (bytes!=null) {
            if (mFilePath != null) {
                return save(bytes, mFilePath);
            } else if (mUri != null) {
                return save(bytes, mContext, mUri);
            }
        }
        return false;
    }

    /**
     * Reads the payload bytes and decodes them with ADAPTER. Returns null when no target is set or
     * no valid block is found; an IOException from decoding propagates to the caller.
     */
    @Override
    public PBExtraData getPBExtraData() throws IOException {
        byte[] mCache = null;
        Log.i("dddd", "read....1");
        if (mFilePath != null) {
            Log.i("dddd", "read....2");
            mCache = read(mFilePath);
        } else if (mUri != null) {
            Log.i("dddd", "read....3");
            mCache = read(mContext, mUri);
        }
        Log.i("dddd", "read....4");
        return mCache != null ? PBExtraData.ADAPTER.decode(mCache) : null;
    }
}
