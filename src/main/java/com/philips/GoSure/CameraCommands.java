package com.philips.GoSure;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The app's own camera commands, sent through NVTKitModel as
 * http://camera/?custom=1&cmd=n[&par=p][&str=s]. The camera answers XML: Cmd, Status (0 = done) and,
 * for a query, Value. A setter answers "success", a getter its value, both null on failure. A
 * setting's number is its key in NVTKitModel.qryDeviceStatus().
 * Numbers: 8001 time (str h:m:s), 8002 car-system pairing (str ssid:password:code), 8003 panorama
 * calibration, 8004 mounting direction (20, 21 upside down), 8005 record mode, 8006 fatigue value,
 * 8007 fatigue warning, 8009 firmware upload target (answers a String), 8012 LCD auto off (920:
 * language), 8013 headlight warning, 8014 parking monitor, 8020 show address, 8021-8024 card
 * total, video, photo and other space.
 */
public class CameraCommands {

    public static String customFunctionForCommand(String url) {
        return NVTKitModel.customFunctionForCommand(url);
    }

    private static String send(int cmd, Object par, String str) {
        String url = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=" + cmd;
        if (par != null) {
            url += "&par=" + par;
        }
        try {
            if (str != null) {
                url += "&str=" + URLEncoder.encode(str, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return customFunctionForCommand(url);
    }

    private static String element(String xml, String tag) {
        int start = xml == null ? -1 : xml.indexOf("<" + tag + ">");
        int end = start < 0 ? -1 : xml.indexOf("</" + tag + ">", start);
        return end < 0 ? null : xml.substring(start + tag.length() + 2, end).trim();
    }

    private static String run(int cmd, Object par, String str) {
        return "0".equals(element(send(cmd, par, str), "Status")) ? "success" : null;
    }

    private static String value(int cmd) {
        String xml = send(cmd, null, null);
        return "0".equals(element(xml, "Status")) ? element(xml, "Value") : null;
    }

    /**
     * Sets the camera's clock time; the date goes through NVTKitModel.setMovieDate.
     */
    public static String sendWifiCredentials(String hour, String minute, String second) {
        return run(8001, null, hour + ":" + minute + ":" + second);
    }

    /**
     * Pairs the camera with the car system's network.
     */
    public static String setWifiCredentials(String ssid, String password, String code) {
        return run(8002, null, ssid + ":" + password + ":" + code);
    }

    public static String setAutoRecord(boolean on) {
        return NVTKitModel.setMovieRecOnConnect(on);
    }

    public static String getDeviceString() {
        return value(8003);
    }

    public static String getDeviceMode() {
        return value(8004);
    }

    /**
     * 0 normal, 1 VR, 2 race, 3 privacy, 4 baby zoomer.
     */
    public static String setRecordMode(int mode) {
        return run(8005, mode, null);
    }

    public static String getStatusValue() {
        return value(8006);
    }

    public static String setLedEnabled(boolean on) {
        return run(8007, on ? 1 : 0, null);
    }

    /**
     * The camera's XML answer as it is: Status, and in String the upload target.
     */
    public static String checkStatus() {
        return send(8009, null, null);
    }

    public static String setResolution(String index) {
        return run(8012, index, null);
    }

    public static String setResolution(int index) {
        return setResolution(String.valueOf(index));
    }

    public static String setPowerSaving(boolean on) {
        return run(8013, on ? 1 : 0, null);
    }

    public static String setSlot(String index) {
        return run(8014, index, null);
    }

    public static String setTimelapse(boolean on) {
        return run(8020, on ? 1 : 0, null);
    }

    /**
     * 0 total, 1 video, 2 photo, 3 other space on the card.
     */
    public static String getParamValue(int index) {
        return value(8021 + index);
    }

    public static String stopRecording() {
        return NVTKitModel.recordStop();
    }
}
