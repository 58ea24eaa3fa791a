// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls: the camera's address,
// local media folders and the string checks the app uses.
package com.ntk.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Pattern;

public class Util {
    /** The camera's own address on its Wi-Fi, as the app names it. */
    public static final String CAMERA_IP = "192.168.1.254";
    /**
     * The setting that points the camera's address elsewhere: a system property holding host:port.
     * Runs and tests set it to the camera stand-in on loopback; unset, it is this machine.
     */
    public static final String CAMERA_PROPERTY = "camera.address";

    public static String device_ip = CAMERA_IP;
    public static String movie_url;
    public static String photo_url;
    public static String local_photo_path;
    public static String local_movie_path;
    public static String local_thumbnail_path;
    public static String local_exoport_movie_path;

    /** Ordinals follow WifiManager's hotspot states 10..14. */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED,
        WIFI_AP_STATE_FAILED
    }

    static {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DashCam/";
        local_photo_path = root + "Photo";
        local_movie_path = root + "Movie";
        local_thumbnail_path = root + "Thumbnail";
        local_exoport_movie_path = root + "Export";
        for (String path : new String[]{local_photo_path, local_movie_path, local_thumbnail_path, local_exoport_movie_path}) {
            new File(path).mkdirs();
        }
    }

    public static String getDeciceIP() {
        return CAMERA_IP.equals(device_ip) ? System.getProperty(CAMERA_PROPERTY, "127.0.0.1") : device_ip;
    }

    public static void setDeciceIP(String ip) {
        device_ip = ip;
    }

    /** A URL on the camera's own address goes to the address the setting names. */
    public static String toCamera(String url) {
        return url.replace("//" + CAMERA_IP, "//" + System.getProperty(CAMERA_PROPERTY, "127.0.0.1"));
    }

    /** GET of a camera URL; the body of the answer. */
    public static String request(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(toCamera(url)).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    /** Whether the pattern (a word or a regular expression) occurs in text; case counts. */
    public static boolean isContainExactWord(String text, String word) {
        return text != null && Pattern.compile(word).matcher(text).find();
    }

    public static boolean isContainExtension(String path, String extension) {
        return path.toLowerCase().endsWith("." + extension.toLowerCase());
    }
}
