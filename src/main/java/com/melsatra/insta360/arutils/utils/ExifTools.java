/*
 * Static helpers that write, copy and dump the EXIF date and GPS tags of an image file through
 * Android's ExifInterface. saveExifInfoToFile converts decimal coordinates to degree/minute/second
 * rationals with separate hemisphere reference tags. It stamps the GPS date and time from the
 * current UTC clock and sets DateTime from a millisecond timestamp in the default time zone. Each
 * public method catches I/O errors and prints the stack trace instead of throwing, so callers get
 * no signal when a file is left unchanged.
 */
package com.melsatra.insta360.arutils.utils;

import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExifTools {

    /**
     * Formats in UTC with the device's default locale.
     */
    private static String currentDate() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Truncates rather than rounds at each step. For 22.5431: 22 degrees; 0.5431*60 = 32.586, so
     * 32 minutes; 0.586*60 = 35.16, so 35 seconds; result "22/1,32/1,35/1". An input of -22.5431
     * gives the same string, and fractions of a second are dropped.
     */
    private static String toExifCoordinate(double dCoordinate) {
        // EXIF rationals are unsigned; the sign is carried by the matching *Ref tag
        String strDegree = String.valueOf(Math.abs((int) dCoordinate));
        // The % operator keeps the sign of the dividend, so negative input gives negative minutes
        // and seconds, which are flipped below.
        double dTmpMinutes = dCoordinate % 1 * 60;
        double second = dTmpMinutes % 1;
        int minute = (int) dTmpMinutes;
        String strMinute = String.valueOf((minute < 0) ? minute * -1 : minute);
        int finalSecond = (int) (second * 60);
        String strSecond = String.valueOf((finalSecond < 0) ? finalSecond * -1 : finalSecond);
        return strDegree + "/1," + strMinute + "/1," + strSecond + "/1";
    }

    private static String formatExifDateTime(long dateTime) {
        Date date = new Date(dateTime);
        System.currentTimeMillis();
        // No time zone is set, so the timestamp is formatted in the device's default zone, unlike
        // the GPS stamps, which use UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        return sdf.format(date);
    }

    private static String currentTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * GPS tags are written only when the file has no latitude yet, so existing coordinates are
     * kept. The DateTime tag is written either way.
     */
    public static void saveExifInfoToFile(String filePath, double latitude, double longitude, double altitude, long time) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            String strLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            if (TextUtils.isEmpty(strLatitude)) {
                strLatitude = toExifCoordinate(latitude);
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, strLatitude);

                String strLatitudeRef;
                // A latitude of exactly 0 is tagged S, and a longitude of exactly 0 is tagged W.
                if (latitude > 0) {
                    strLatitudeRef = "N";
                } else {
                    strLatitudeRef = "S";
                }
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, strLatitudeRef);

                String strLongitude = toExifCoordinate(longitude);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, strLongitude);

                String strLongitudeRef;
                if (longitude > 0) {
                    strLongitudeRef = "E";
                } else {
                    strLongitudeRef = "W";
                }
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, strLongitudeRef);

                // Altitude is a single unsigned rational in metres, so 12.5 becomes
                // "1250/100".
                String strAltitude = Math.round(Math.abs(altitude) * 100) + "/100";
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, strAltitude);

                // In EXIF, ref "0" means above sea level and "1" means below; an altitude of
                // exactly 0 gets "1".
                String strAltitudeRef = altitude > 0 ? "0" : "1";
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, strAltitudeRef);

                // The GPS date and time come from the clock at save time, not from the time
                // parameter.
                String strGpsDate = currentDate();
                exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, strGpsDate);

                String strGpsTime = currentTime();
                exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, strGpsTime);
            }

            String strDateTime = formatExifDateTime(time);
            exif.setAttribute(ExifInterface.TAG_DATETIME, strDateTime);

            // Nothing set above reaches the file until saveAttributes writes it.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a readable dump of the nine tags this class writes, one "name :value" per line.
     * Absent tags print as null, and a file that cannot be opened gives "".
     */
    public static String getExifInfoFromFile(String filePath) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            ExifInterface exif = new ExifInterface(filePath);

            String strLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            stringBuilder.append("strLatitude :" + strLatitude + "  \n");

            String strLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            stringBuilder.append("strLatitudeRef :" + strLatitudeRef + "  \n");

            String strLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            stringBuilder.append("strLongitude :" + strLongitude + "  \n");

            String strLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            stringBuilder.append("strLongitudeRef :" + strLongitudeRef + "  \n");

            String strAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
            stringBuilder.append("strAltitude :" + strAltitude + "  \n");

            String strAltitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
            stringBuilder.append("strAltitudeRef :" + strAltitudeRef + "  \n");

            String strGpsDate = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            stringBuilder.append("strGpsDate :" + strGpsDate + "  \n");

            String strGpsTime = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
            stringBuilder.append("strGpsTime :" + strGpsTime + "  \n");

            String strDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            stringBuilder.append("strDateTime :" + strDateTime + "  ");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Sets only the DateTime tag and leaves the GPS tags as they are.
     */
    public static void saveExifInfoToFile(String filePath, long time) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
             String strDateTime = formatExifDateTime(time);
            exif.setAttribute(ExifInterface.TAG_DATETIME, strDateTime);
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the eight GPS tags as raw strings and skips any that are empty in the source, so the
     * target's existing values survive. Throwable is caught, so even runtime errors are only
     * printed.
     */
    public static void copyExifFromOtherFile(String fromPath, String toPath) {
        try {
            ExifInterface fromExif = new ExifInterface(fromPath);
            String strLatitude = fromExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String strLatitudeRef = fromExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String strLongitude = fromExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String strLongitudeRef = fromExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            String strAltitude = fromExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
            String strAltitudeRef = fromExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
            String strGpsDate = fromExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            String strGpsTime = fromExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);

            // Both files are opened before anything is written, and the target is saved once at
            // the end.
            ExifInterface toExif = new ExifInterface(toPath);
            if (!TextUtils.isEmpty(strLatitude)) {
                toExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, strLatitude);
            }
            if (!TextUtils.isEmpty(strLatitudeRef)) {
                toExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, strLatitudeRef);
            }
            if (!TextUtils.isEmpty(strLongitude)) {
                toExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, strLongitude);
            }
            if (!TextUtils.isEmpty(strLongitudeRef)) {
                toExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, strLongitudeRef);
            }
            if (!TextUtils.isEmpty(strAltitude)) {
                toExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, strAltitude);
            }
            if (!TextUtils.isEmpty(strAltitudeRef)) {
                toExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, strAltitudeRef);
            }
            if (!TextUtils.isEmpty(strGpsDate)) {
                toExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, strGpsDate);
            }
            if (!TextUtils.isEmpty(strGpsTime)) {
                toExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, strGpsTime);
            }

            toExif.saveAttributes();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
