/*
 * Stores per-file settings as a JSON trailer at the end of a media file and keeps parsed copies in
 * a cache keyed by file name. The trailer is the JSON text, a 4-byte size, a 4-byte version and a
 * fixed 32-character marker, so it is located from the end of the file. findExtraDataOffset finds
 * the marker in the last 4096 bytes, readSizeFromTail checks it and reads the size, and
 * computeDataStart gives where the JSON begins. getData parses the trailer on first use through
 * readExtraData, save serializes the cached Data and rewrites the trailer in place, and the
 * updateData overloads replace a cached entry. One shared instance comes from getInstace, and its
 * synchronized methods take turns on the cache and on file reads and rewrites.
 */
package com.melsatra.insta360.arutils.utils;

import android.text.TextUtils;
import android.util.Log;

import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ExtraDataOperator implements ExtraDataFormat {

    /**
     * One Gson object, used both to parse trailers in readExtraData and to produce them in save.
     */
    private static Gson gson = new Gson();
    /** The 4-byte version field of the trailer, which the reader skips. */
    private static final byte[] formatHeader = BinaryUtils.intToBytes(1);

    /**
     * Thrown by readExtraDataString when bytes follow the marker. It carries the start offset, the
     * byte size and the text of the JSON read before those bytes were cut off, so readExtraData
     * can still use the data.
     */
    class WriteRepeatException extends Exception {
        WriteRepeatException(long position, int length, String data) {
            this.mPosition = position;
            this.mLength = length;
            this.mData = data;
        }

        long mPosition;
        int mLength;
        String mData;
    }

    /**
     * Signals a missing or malformed trailer: no marker at the expected place, a size out of
     * range, or a file that is too small. Both private callers in this class catch it, so it does
     * not escape getData or save.
     */
    public static class FailedException extends Exception {
        public FailedException(String message) {
            super(message);
        }
    }

    /**
     * Parsed Data for each file-name string. A null value is stored when a file has no usable
     * trailer, and getData then retries the read on its next call. It is touched only from
     * synchronized methods.
     */
    private HashMap<String, Data> dataCache;
    /**
     * Volatile so the double-checked locking in getInstace hands out a fully built instance.
     */
    private static volatile ExtraDataOperator instance;

    private ExtraDataOperator() {
        this.dataCache = new HashMap<>();
    }

    /**
     * Validates a trailer that ends exactly at length and returns its JSON size. The last 32 bytes
     * must be the marker, the 4 bytes before them are the version (read and ignored), and the 4
     * bytes before those are the size. The size must lie in 0..length-40 so the JSON fits before
     * the 40 trailer bytes; for example, length 1000 allows sizes up to 960. A length of 0 gives
     * an IOException, and 1 to 32 or a negative length gives a FailedException.
     */
    private int readSizeFromTail(RandomAccessFile flyfile, long length) throws FailedException, IOException {
        if (length > 32) {
            String tempStr = BinaryUtils.readStringFromFile(flyfile, length - 32, 32);
            if (TextUtils.isEmpty(tempStr) || !tempStr.equals("8db42d694ccc418790edff439fe026bf")) {
                throw new FailedException("the file don't have extra data !!");
            }
            // Walks back from the marker: the version is at length-36 and the size at length-40.
            long seek = length - 32;

            seek -= 4;
            byte[] version = BinaryUtils.readBytesFromFile(flyfile, seek, 4);//version
            seek -= 4;
            byte[] size = BinaryUtils.readBytesFromFile(flyfile, seek, 4);//size
            if (size == null) {
                throw new IOException("string size is empty or null!!");
            }
            int sizeV = BinaryUtils.bytesToInt(size);
            if (sizeV < 0 || sizeV > length - 32L - 4L - 4L) {
                throw new FailedException("the extra data size is out of range !!");
            }
            Insta360Log.i("extra", "===============================");
            Insta360Log.i("extra", "size:" + sizeV);
            return sizeV;
        } else if (length == 0) {
            throw new IOException("The file is not exist!!");
        } else {
            throw new FailedException("The file is too small!!");
        }
    }

    /**
     * Returns how many bytes follow the end of the first marker in the file's last 4096 bytes. It
     * returns -1 when the file is under 4096 bytes or that window has no marker, so a trailer on a
     * smaller file is never found. A result of 0 means the file ends exactly with the marker, as
     * save leaves it. For example, a marker starting at index 4000 of the window gives
     * 4096-(4000+32)=64 trailing bytes, and that case is logged.
     */
    private int findExtraDataOffset(String fileName, RandomAccessFile flyfile, long length) throws IOException {
        if (length < 0 || (length - 4096) < 0) {
            Log.e("extra", "file to small or is empty!! " + fileName);
            return -1;
        }
        byte[] tail = BinaryUtils.readBytesFromFile(flyfile, length - 4096, 4096);
        if (tail == null || !new String(tail).contains("8db42d694ccc418790edff439fe026bf")) {
            Log.w("extra", "file don't have extra data!!:" + fileName);
            return -1;
        }
        int index = indexOfBytes(tail, "8db42d694ccc418790edff439fe026bf".getBytes());
        int temp = index + "8db42d694ccc418790edff439fe026bf".getBytes().length;
        int offset = 4096 - temp;
        if (offset > 0) {
            Log.w("extra", "tempStr:   " + new String(tail));
            Log.w("extra", "fileName:" + fileName);
            Log.e("extra", "length:" + 4096 + " index:" + index + " offset:" + offset);
        }
        return offset;
    }

    /**
     * Naive search that returns the start index of the first occurrence of restElement in value,
     * or -1. It skips start positions too close to the end to hold the whole pattern.
     */
    private int indexOfBytes(byte[] value, byte[] restElement) {
        int stackx = 0;
        while (stackx < value.length) {
            if (value.length - stackx >= restElement.length) {
                int count = 0;
                while (count < restElement.length) {
                    if (restElement[count] != value[stackx + count]) {
                        break;
                    }
                    if (count == restElement.length - 1) {
                        return stackx;
                    }
                    count++;
                }
            }
            stackx++;
        }
        return -1;

    }

    /**
     * Returns where the JSON starts in a file whose trailer ends at length. That is length minus
     * the JSON size and the 40 bytes of size, version and marker; for example, 10000 - 200 - 40 =
     * 9760. A size of 0 returns length unchanged.
     */
    private long computeDataStart(long length, int maxValue) {
        long originDataLength = maxValue > 0 ? length - maxValue - 4L - 4L - 32L : length;
        return originDataLength;
    }

    private Data readExtraData(String fileName) throws IOException {
        Data data = null;
        if (fileName.startsWith("/") || fileName.startsWith("file://")) {
            String result = null;
            try {
                result = readExtraDataString(fileName);
            } catch (WriteRepeatException e) {
                result = e.mData;
                ARMetadataRetriever.getInstance().updateARMetadata(fileName);
                Log.e("WriteRepeatException", "fileName:" + fileName + " position:" + e.mPosition + " length:" + e.mLength
                        + " \ndata:" + e.mData);
            }
            Insta360Log.i("extra", "result:" + result);
            try {
                if (result != null) {
                    data = gson.fromJson(result, new TypeToken<Data>() {
                    }.getType());
                }
            } catch (Exception e) {
                Log.e("extra", "json error:" + fileName);
                e.printStackTrace();
            }

            // With no usable JSON but an existing file, a default Data is built; its Info offset
            // comes from ARMetadataRetriever for the file's source type.
            if (data == null && new File(fileName).exists()) {
                data = new Data();
                Data.ExtraData extraData = new Data.ExtraData();
                extraData.setEuler(new Data.ExtraData.Euler());
                data.setExtraData(extraData);
                Data.Info info = new Data.Info();

                info.setGps(new Data.Info.Gps());
                info.setGyro(new Data.Info.Gyro());
                info.setOrientation(new Data.Info.Orientation());
                ISource source = SourceFactory.create(fileName);
                info.setOffset(ARMetadataRetriever.getInstance().getOffset(fileName, source.getType()));
                data.setInfo(info);
            } else if (data != null) {
                if (data.getExtraData() == null) {
                    data.setExtraData(new Data.ExtraData());
                }
                if (data.getExtraData().getEuler() == null) {
                    data.getExtraData().setEuler(new Data.ExtraData.Euler());
                }
                if (data.getInfo() == null) {
                    data.setInfo(new Data.Info());
                }
                if (data.getInfo().getGyro() == null) {
                    data.getInfo().setGyro(new Data.Info.Gyro());
                }
            }
        }
        return data;
    }

    /**
     * Replaces any existing trailer with jsonData, or appends it when findExtraDataOffset returns
     * -1. When the old trailer validates, the file is cut at the start of the old JSON before
     * writing. writeBytes keeps only the low 8 bits of each char, which is why save builds
     * jsonData with one char per byte.
     */
    private synchronized void writeExtraData(String fileName, String jsonData) throws IOException {
        RandomAccessFile flyfile = null;
        try {
            flyfile = new RandomAccessFile(fileName, "rw");
            long curLength = flyfile.length();
            int maxValue = findExtraDataOffset(fileName, flyfile, curLength);
            if (maxValue >= 0) {
                curLength -= maxValue;
                try {
                    // A FailedException here leaves curLength at the marker's end, so an invalid
                    // trailer stays and the new one is written after it.
                    int size = readSizeFromTail(flyfile, curLength);
                    curLength = computeDataStart(curLength, size);
                } catch (FailedException e) {

                }
            }
            // The file pointer is placed at the new length, which is where writeBytes then
            // writes.
            flyfile.getChannel().truncate(curLength);
            flyfile.seek(curLength);
            flyfile.writeBytes(jsonData);
        } catch (IOException e) {
            Log.e("extra", fileName + " error:" + e.getMessage());
            throw e;
        } finally {
            if (flyfile != null) {
                try {
                    flyfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns the trailer's JSON text, or null when the last 4096 bytes have no marker or the
     * trailer fails validation. The file is opened read-write because, when bytes follow the
     * marker, it is truncated to end at the marker. In that case the JSON is delivered through
     * WriteRepeatException rather than returned. IOException is logged and rethrown.
     */
    private synchronized String readExtraDataString(String fileName) throws WriteRepeatException, IOException {
        RandomAccessFile flyfile = null;
        String data = null;
        try {
            flyfile = new RandomAccessFile(fileName, "rw");
            long originLength = flyfile.length();
            long curLength = originLength;
            int maxValue = findExtraDataOffset(fileName, flyfile, originLength);
            if (maxValue < 0) {
                return null;
            }
            // Runs at most once, because its body always throws.
            while (maxValue != 0) {
                curLength = curLength - maxValue;

                int size = readSizeFromTail(flyfile, curLength);
                long dataLength = computeDataStart(curLength, size);
                String tempData = BinaryUtils.readStringFromFile(flyfile, dataLength, size);
                data = tempData;
                // Cuts off the bytes after the marker so the file again ends with the trailer.
                flyfile.getChannel().truncate(curLength);
                throw new WriteRepeatException(dataLength, size, data);
            }
            // Normal case: the trailer ends at the end of the file.
            int size = readSizeFromTail(flyfile, originLength);
            long dataLength = computeDataStart(originLength, size);
            String tempData = BinaryUtils.readStringFromFile(flyfile, dataLength, size);
            return tempData;
        } catch (IOException e) {
            Log.e("extra", fileName + " error:" + e.getMessage());
            throw e;
        } catch (FailedException e) {
            Log.e("extra", fileName + " error:" + e.getMessage());
        } finally {
            if (flyfile != null) {
                try {
                    flyfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Creates the single instance lazily, using double-checked locking on the class object.
     */
    public static ExtraDataOperator getInstace() {
        if (instance == null) {
            synchronized (ExtraDataOperator.class) {
                if (instance == null) {
                    instance = new ExtraDataOperator();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cached Data, reading it from the file when the cached value is absent or null.
     * An IOException leaves the entry unset and returns null. The object returned is the cached
     * one, so changes made to it are what save later writes.
     */
    public synchronized Data getData(String fileName) {
        if (dataCache.get(fileName) == null) {
            try {
                dataCache.put(fileName, readExtraData(fileName));
            } catch (IOException e) {
                Log.e("extra", "open file failed!! :" + fileName);
            }
        }
        return dataCache.get(fileName);
    }

    /**
     * Serializes the cached Data and writes it as the file's trailer. Nothing is written when
     * getData returns null, and I/O failures are only logged. The JSON's bytes in the platform
     * encoding (UTF-8 on Android) are reread as ISO-8859-1 so each char holds one byte. That makes
     * length() the byte count, for example 200 JSON bytes plus 4 + 4 + 32 gives a 240-byte
     * trailer.
     */
    public void save(String fileName) {
        Data data = getData(fileName);
        if (data != null) {
            String jsonText = new String(gson.toJson(data).getBytes(), StandardCharsets.ISO_8859_1);
            Insta360Log.i("extra", "write size: " + jsonText.length());
            // The size is taken before anything is appended, so it counts only the JSON, matching
            // what readSizeFromTail checks.
            jsonText += BinaryUtils.bytesToString(BinaryUtils.intToBytes(jsonText.length()));
            jsonText += BinaryUtils.bytesToString(formatHeader);
            jsonText += "8db42d694ccc418790edff439fe026bf";
            try {
                writeExtraData(fileName, jsonText);
            } catch (IOException e) {
                Log.e("extra", "open file failed!! :" + fileName);
            }
        }
    }


    /**
     * Discards the cached entry and reads the file again. An IOException leaves no entry for that
     * name.
     */
    public synchronized void updateData(String fileName) {
        dataCache.remove(fileName);
        try {
            dataCache.put(fileName, readExtraData(fileName));
        } catch (IOException e) {
            Log.e("extra", "open file failed!! :" + fileName);
        }
    }

    /**
     * Replaces the cached entry with the given object without touching the file; the next save
     * writes this object.
     */
    public synchronized void updateData(String fileName, Data data) {
        dataCache.remove(fileName);
        dataCache.put(fileName, data);
    }

    /**
     * JSON model of the trailer. Gson maps the package-private fields by name, so renaming a field
     * changes the stored format.
     */
    public static class Data implements Serializable {
        private static final long serialVersionUID = -3996687259187252242L;

        public static class ExtraData implements Serializable {
            private static final long serialVersionUID = -4155913220756095172L;

            /**
             * Holds a quaternion (x, y, z, w), defaulting to the identity with w = 1, and separate
             * yaw, pitch and roll values. Setting one form does not update the other.
             */
            public static class Euler implements Serializable {

                private static final long serialVersionUID = 7832899955581351254L;
                double x = 0, y = 0, z = 0, w = 1;//x,y,z w
                double yaw;
                double pitch;
                double roll;

                /**
                 * The order is w, x, y, z, matching setSrcValues.
                 */
                public double[] getSrcValues() {
                    return new double[]{w, x, y, z};
                }

                public String getStringId() {
                    return "[" + yaw + "," + pitch + "," + roll + "]";
                }

                public double[] getValues() {
                    return new double[]{yaw, pitch, roll};
                }

                /**
                 * Expects at least four values, in w, x, y, z order.
                 */
                public void setSrcValues(double[] src) {
                    this.w = src[0];
                    this.x = src[1];
                    this.y = src[2];
                    this.z = src[3];
                }

                public void setValues(double yaw, double pitch, double roll) {
                    this.yaw = yaw;
                    this.pitch = pitch;
                    this.roll = roll;
                }

                /**
                 * Expects at least three values: yaw, pitch, roll.
                 */
                public void setValues(double[] euler) {
                    setValues(euler[0], euler[1], euler[2]);
                }

                @Override
                public String toString() {
                    return "Euler{" +
                            "yaw=" + yaw +
                            ", pitch=" + pitch +
                            ", roll=" + roll +
                            '}';
                }
            }

            String filter;
            String befilter;
            Euler euler;
            /**
             * Gson builds these classes through their no-argument constructors, so flags absent
             * from the JSON stay true.
             */
            boolean gyroEnabled = true;
            boolean eulerEnabled = true;
            boolean rmPurple;

            public String getBefilter() {
                return befilter;
            }

            public Euler getEuler() {
                return euler;
            }

            public String getFilter() {
                return filter;
            }

            public boolean isEulerEnabled() {
                return eulerEnabled;
            }

            public boolean isGyroEnabled() {
                return gyroEnabled;
            }

            public boolean isRmPurple() {
                return rmPurple;
            }

            public void setBefilter(String befilter) {
                this.befilter = befilter;
            }

            public void setEuler(Euler euler) {
                this.euler = euler;
            }

            public void setEulerEnabled(boolean eulerEnabled) {
                this.eulerEnabled = eulerEnabled;
            }

            public void setFilter(String filter) {
                this.filter = filter;
            }

            public void setGyroEnabled(boolean gyroEnabled) {
                this.gyroEnabled = gyroEnabled;
            }

            public void setRmPurple(boolean rmPurple) {
                this.rmPurple = rmPurple;
            }

            /**
             * Only the two filter names are included.
             */
            @Override
            public String toString() {
                return "ExtraData{" +
                        "filter='" + filter + '\'' +
                        ", befilter='" + befilter + '\'' +
                        '}';
            }
        }

        public static class Info implements Serializable {
            private static final long serialVersionUID = 2702991102378851440L;

            String cameraType;

            String serialNumber;

            String firmwareVersion;

            Gyro gyro;

            Gps gps;

            Orientation orientation;

            String offset;

            String ip;

            long creationTime;

            long exportTime;

            public String getCameraType() {
                return cameraType;
            }

            public long getCreationTime() {
                return creationTime;
            }

            public long getExportTime() {
                return exportTime;
            }

            public String getFirmwareVersion() {
                return firmwareVersion;
            }

            public Gps getGps() {
                return gps;
            }

            public Gyro getGyro() {
                return gyro;
            }

            public String getIp() {
                return ip;
            }

            public String getOffset() {
                return offset;
            }

            public Orientation getOrientation() {
                return orientation;
            }

            public String getSerialNumber() {
                return serialNumber;
            }

            public void setCameraType(String cameraType) {
                this.cameraType = cameraType;
            }

            public void setCreationTime(long creationTime) {
                this.creationTime = creationTime;
            }

            public void setExportTime(long exportTime) {
                this.exportTime = exportTime;
            }

            public void setFirmwareVersion(String firmwareVersion) {
                this.firmwareVersion = firmwareVersion;
            }

            public void setGps(Gps gps) {
                this.gps = gps;
            }

            public void setGyro(Gyro gyro) {
                this.gyro = gyro;
            }

            public void setIp(String ip) {
                this.ip = ip;
            }

            public void setOffset(String offset) {
                this.offset = offset;
            }

            public void setOrientation(Orientation orientation) {
                this.orientation = orientation;
            }

            public void setSerialNumber(String serialNumber) {
                this.serialNumber = serialNumber;
            }

            public static class Orientation implements Serializable {
                private static final long serialVersionUID = -5150889309022852168L;
                /**
                 * Defaults to the identity quaternion, as in Euler.
                 */
                double x = 0, y = 0, z = 0, w = 1;

                public double getW() {
                    return w;
                }

                public double getX() {
                    return x;
                }

                public double getY() {
                    return y;
                }

                public double getZ() {
                    return z;
                }

                public void setW(double w) {
                    this.w = w;
                }

                public void setX(double x) {
                    this.x = x;
                }

                public void setY(double y) {
                    this.y = y;
                }

                public void setZ(double z) {
                    this.z = z;
                }
            }

            public static class Gps implements Serializable {
                private static final long serialVersionUID = 4668672860157232549L;
                double latitude;
                double longitude;
                double altitude;

                public double getAltitude() {
                    return altitude;
                }

                public double getLatitude() {
                    return latitude;
                }

                public double getLongitude() {
                    return longitude;
                }

                public void setAltitude(double altitude) {
                    this.altitude = altitude;
                }

                public void setLatitude(double latitude) {
                    this.latitude = latitude;
                }

                public void setLongitude(double longitude) {
                    this.longitude = longitude;
                }
            }

            public static class Gyro implements Serializable {

                private static final long serialVersionUID = 1254803974596548257L;
                double gx;
                double gy;
                double gz;
                double ax;
                double ay;
                double az;

                double aax;
                double aay;
                double aaz;

                public double getAax() {
                    return aax;
                }

                public void setAax(double aax) {
                    this.aax = aax;
                }

                public double getAay() {
                    return aay;
                }

                public void setAay(double aay) {
                    this.aay = aay;
                }

                public double getAaz() {
                    return aaz;
                }

                public void setAaz(double aaz) {
                    this.aaz = aaz;
                }

                public double getAx() {
                    return ax;
                }

                public double getAy() {
                    return ay;
                }

                public double getAz() {
                    return az;
                }

                public double getGx() {
                    return gx;
                }

                public double getGy() {
                    return gy;
                }

                /**
                 * Returns gx, gy, gz, ax, ay, az as floats in that order; aax, aay and aaz are
                 * left out.
                 */
                public float[] getGyro() {
                    return new float[]{(float) gx, (float) gy, (float) gz, (float) ax, (float) ay, (float) az};
                }

                public double getGz() {
                    return gz;
                }

                public String getStringId() {
                    return "[" + gx + "," + gy + "," + gz + "]";
                }

                public void setAx(double ax) {
                    this.ax = ax;
                }

                public void setAy(double ay) {
                    this.ay = ay;
                }

                public void setAz(double az) {
                    this.az = az;
                }

                public void setGx(double gx) {
                    this.gx = gx;
                }

                public void setGy(double gy) {
                    this.gy = gy;
                }

                public void setGz(double gz) {
                    this.gz = gz;
                }
            }
        }


        /**
         * Stays 0 in the default Data that readExtraData builds.
         */
        int version;
        Info info;
        String fileType;
        ExtraData extraData;

        public ExtraData getExtraData() {
            return extraData;
        }

        public String getFileType() {
            return fileType;
        }

        public Info getInfo() {
            return info;
        }

        /**
         * Builds a key from filter, befilter, the Euler angles (not the quaternion), the three
         * flags, offset, gyro gx/gy/gz and ip, then returns Md5FileNameGenerator's output for it.
         * Version, fileType, GPS, orientation and the other Info fields are not part of it, so
         * changing only them keeps the same result. Null strings append as "null", and with
         * extraData and info both null the builder is empty.
         */
        public String getStringId() {
            StringBuilder builder = new StringBuilder();
            if (extraData != null) {
                builder.append("filter_").append(extraData.getFilter());
                builder.append("_befilter_").append(extraData.getBefilter());
                if (extraData.getEuler() != null) {
                    builder.append("_euler_").append(extraData.getEuler().getStringId());
                }
                builder.append("_eulerEnabled_").append(extraData.isEulerEnabled());
                builder.append("_gyroEnabled_").append(extraData.isGyroEnabled());
                builder.append("_rmPurple_").append(extraData.isRmPurple());

            }
            if (info != null) {
                builder.append("_offset_").append(info.getOffset());
                if (info.getGyro() != null) {
                    builder.append("_gyro_").append(info.getGyro().getStringId());
                }
                builder.append("_ip_").append(info.getIp());

            }
            Log.i("devlog", "getStringId:" + builder.toString());
            return new Md5FileNameGenerator().generate(builder.toString());
        }

        public int getVersion() {
            return version;
        }

        public void setExtraData(ExtraData extraData) {
            this.extraData = extraData;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setInfo(Info info) {
            this.info = info;
        }

        public void setVersion(int version) {
            this.version = version;
        }
    }
}
