// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls.
//
// Every call is an HTTP GET to the camera at Util.getDeciceIP():
//     http://<camera>/?custom=1&cmd=<n>[&par=<n>][&str=<s>]
// answered by XML: <Function><Cmd>n</Cmd><Status>0</Status> ... </Function>, Status 0 meaning done.
// A command with par or str sets the camera's value under that number; without them it asks for it
// (<Value>). Strings answer "success", or null when the camera did not do it or did not answer.
//
// Command numbers: 1xxx photo, 2xxx movie, 3xxx system, 4xxx files, 8xxx the app's own commands
// (CameraCommands). A setting's number is also its key in qryDeviceStatus().
//   1001 take photo (answers FREEPICNUM)      1002 photo size
//   2002 record size    2003 loop length    2004 WDR          2005 EV           2006 motion detection
//   2007 audio          2008 date stamp     2009 record sizes (comma list)       2011 G-sensor
//   2012 record on connect                  2013 bit rate set by the firmware    2016 record (1 on, 0 off)
//   2017 photo while recording              2019 live view links
//   3001 mode (1 live view, 2 playback)     3002 session open  3003 session close
//   3004 SSID   3005 passphrase   3006 date (str y-m-d)   3007 auto power off   3010 format   3011 reset
//   3012 firmware version   3013 save settings   3014 all settings (Cmd/Status pairs)   3015 file list
//   3016 heartbeat   3017 card status   3018 Wi-Fi reconnect   3019 MAC address
//   3020 capabilities (bit 3: camera joins a hotspot by IP)   3021 auto test done
//   named by the app: 3028 picture in picture, 3032 hotspot "ssid:password", 3033 station mode,
//   3035 (920, before the hotspot switch)
//   4003 delete file (str = URL-encoded A:\ path)
package com.ntk.nvtkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ntk.util.FileItem;
import com.ntk.util.FinishScanListener;
import com.ntk.util.ParseResult;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class NVTKitModel {
    public static boolean isRecAble;
    public static boolean isMacHotSpotAble;
    public static volatile boolean isHeartbeat;

    private static Context context;
    private static Handler eventListener;
    private static Handler lastEventListener;
    /** 0 ok, 2 the camera refused the session, 3 no camera answered. */
    private static int initState;
    private static MediaPlayer player;

    /** Takes the app's context (for Wi-Fi and hotspot calls) and starts the heartbeat. */
    public NVTKitModel(Context ctx) {
        context = ctx.getApplicationContext();
        SocketHBModel.startSocketHB();
    }

    // ---- requests

    private static String url(int cmd, Object par, String str) {
        return "http://" + Util.getDeciceIP() + "/?custom=1&cmd=" + cmd + (par == null ? "" : "&par=" + par)
                + (str == null ? "" : "&str=" + str);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera's answer, or null when it does not answer. */
    private static Element answer(int cmd, Object par, String str) {
        try {
            String xml = Util.request(url(cmd, par, str));
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            Log.w("NVTKitModel", "cmd " + cmd + ": " + e);
            return null;
        }
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static boolean done(Element answer) {
        return answer != null && "0".equals(text(answer, "Status"));
    }

    private static String run(int cmd, Object par, String str) {
        return done(answer(cmd, par, str)) ? "success" : null;
    }

    private static String value(int cmd) {
        Element answer = answer(cmd, null, null);
        return done(answer) ? text(answer, "Value") : null;
    }

    /** The named values of an answer (all elements but Cmd and Status). */
    private static Map<String, Object> values(int cmd) {
        Element answer = answer(cmd, null, null);
        if (!done(answer)) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (Node node = answer.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && !"Cmd".equals(node.getNodeName()) && !"Status".equals(node.getNodeName())) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    // ---- session, heartbeat and events

    public static String devAPPSessionOpen() {
        Element answer = answer(3002, null, null);
        initState = answer == null ? 3 : done(answer) ? 0 : 2;
        return done(answer) ? "success" : null;
    }

    public static int devAPPSessionClose() {
        Element answer = answer(3003, null, null);
        return answer == null ? -1 : Integer.parseInt(text(answer, "Status"));
    }

    /** The heartbeat's status ("0"), or null when the camera does not answer. */
    public static String devHeartBeat() {
        Element answer = answer(3016, null, null);
        return answer == null ? null : text(answer, "Status");
    }

    /** One heartbeat for SocketHBModel; throws when the camera does not answer. */
    public static void heartBeat() throws IOException {
        Util.request(url(3016, null, null));
    }

    public static int getInitState() {
        return initState;
    }

    public static void releaseNVTKitModel() {
        SocketHBModel.stopSocketHB();
        videoStop();
        eventListener = null;
    }

    /** The listener gets Message.obj = the event code as a String. */
    public static void setWifiEventListener(Handler handler) {
        eventListener = handler;
        lastEventListener = handler;
    }

    public static void removeWifiEventListener() {
        eventListener = null;
    }

    /** Gives events to the listener removed last again and restarts the heartbeat. */
    public static void resetWifiEventListener() {
        eventListener = lastEventListener;
        SocketHBModel.startSocketHB();
    }

    /** Hands an event code to the Wi-Fi event listener, if one is set. */
    public static void post(String code) {
        Handler handler = eventListener;
        if (handler != null) {
            Message.obtain(handler, 0, code).sendToTarget();
        }
    }

    public static void autoTestDone() {
        run(3021, null, null);
    }

    // ---- queries

    public static String qryFWVersion() {
        return value(3012);
    }

    public static String qryCardStatus() {
        return value(3017);
    }

    public static String getDeviceMac() {
        return value(3019);
    }

    public static String qryDeviceCapForTVOut() {
        return value(3020);
    }

    public static Map<String, String> qryDeviceStatus() {
        Element answer = answer(3014, null, null);
        if (!done(answer)) {
            return null;
        }
        NodeList cmds = answer.getElementsByTagName("Cmd");
        NodeList values = answer.getElementsByTagName("Status");
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 1; i < cmds.getLength(); i++) {
            map.put(cmds.item(i).getTextContent(), values.item(i).getTextContent());
        }
        return map;
    }

    public static Map<String, Object> qrySSID() {
        String ssid = value(3004);
        String passphrase = value(3005);
        if (ssid == null || passphrase == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("ssid", ssid);
        map.put("passphrase", passphrase);
        return map;
    }

    /** Record sizes: indexes (the values setMovieRecordSize sends) and their names; both empty on failure. */
    public static ParseResult qryDeviceRecSizeList() {
        ArrayList<String> indexes = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        String sizes = value(2009);
        if (sizes != null) {
            for (String name : sizes.split(",")) {
                indexes.add(String.valueOf(indexes.size()));
                names.add(name);
            }
        }
        return new ParseResult(null, indexes, names);
    }

    /** Keys MovieLiveViewLink and PhotoLiveViewLink. */
    public static Map<String, Object> get_liveView_FMT() {
        return values(2019);
    }

    public static ParseResult getFileList() {
        Element answer = answer(3015, null, null);
        if (!done(answer)) {
            return null;
        }
        List<FileItem> items = new ArrayList<>();
        NodeList files = answer.getElementsByTagName("File");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            FileItem item = new FileItem();
            item.NAME = text(file, "NAME");
            item.FPATH = text(file, "FPATH");
            item.TIME = text(file, "TIME");
            items.add(item);
        }
        return new ParseResult(items, null, null);
    }

    // ---- recording, photos and live view

    /** "success", the camera's error code (e.g. "-8" card error), or null. */
    public static String recordStart() {
        Element answer = answer(2016, 1, null);
        if (answer == null) {
            return null;
        }
        return done(answer) ? "success" : text(answer, "Status");
    }

    public static String recordStop() {
        return run(2016, 0, null);
    }

    public static String movie_rec_trigger_rawenc() {
        return run(2017, null, null);
    }

    /** The photo's NAME, FPATH and FREEPICNUM (photos that still fit), or null. */
    public static Map<String, Object> takePhoto() {
        return values(1001);
    }

    public static String changeMode(int mode) {
        return run(3001, mode, null);
    }

    public static String setMovieBRCEnableFWAdjust(boolean enable) {
        return run(2013, enable ? 1 : 0, null);
    }

    /** Plays the camera's live stream (Util.movie_url, else the camera's link) on the surface. */
    public static void videoPlayForLiveView(Activity activity, Activity owner, Handler videoInfo,
                                            final SurfaceHolder holder, SurfaceView view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Util.movie_url;
                if (url == null) {
                    Map<String, Object> links = get_liveView_FMT();
                    url = links == null ? null : (String) links.get("MovieLiveViewLink");
                }
                if (url == null) {
                    return;
                }
                synchronized (NVTKitModel.class) {
                    videoStop();
                    try {
                        player = new MediaPlayer();
                        player.setDisplay(holder);
                        player.setDataSource(url);
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        player.prepareAsync();
                    } catch (Exception e) {
                        Log.w("NVTKitModel", "live view " + url + ": " + e);
                    }
                }
            }
        }).start();
    }

    public static synchronized void videoStop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // ---- settings

    public static String setMovieAudio(boolean on) {
        return run(2007, on ? 1 : 0, null);
    }

    public static String setMovieDTOSD(boolean on) {
        return run(2008, on ? 1 : 0, null);
    }

    public static String setMovieWDR(boolean on) {
        return run(2004, on ? 1 : 0, null);
    }

    public static String setMovieMotionDet(boolean on) {
        return run(2006, on ? 1 : 0, null);
    }

    public static String setMovieRecOnConnect(boolean on) {
        return run(2012, on ? 1 : 0, null);
    }

    public static String setMovieEV(String index) {
        return run(2005, index, null);
    }

    public static String setMovieGSensorSens(String index) {
        return run(2011, index, null);
    }

    public static String setMovieCyclicRec(String index) {
        return run(2003, index, null);
    }

    public static String setMovieRecordSize(String index) {
        return run(2002, index, null);
    }

    public static String setPhotoSize(String index) {
        return run(1002, index, null);
    }

    public static String setPowerOffTime(String index) {
        return run(3007, index, null);
    }

    public static String setMovieDate(String year, String month, String day) {
        return run(3006, null, year + "-" + month + "-" + day);
    }

    public static String devSaveAllSettings() {
        return run(3013, null, null);
    }

    public static String devSysReset() {
        return run(3011, null, null);
    }

    public static String devFormatStorage(String par) {
        return run(3010, par, null);
    }

    public static String netSetSSID(String ssid) {
        return run(3004, null, encode(ssid));
    }

    public static String netSetPassword(String password) {
        return run(3005, null, encode(password));
    }

    public static String netReConnect() {
        return run(3018, null, null);
    }

    /** Deletes a camera file; the argument is its A:\ path, already URL-encoded. */
    public static String delFileFromUrl(String encodedPath) {
        return run(4003, null, encodedPath);
    }

    /** Sends a command URL as it is (the camera's own address goes to the setting); the answer, or null. */
    public static String customFunctionForCommand(String url) {
        try {
            return Util.request(url);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- phone hotspot: its configuration through WifiManager (hidden calls, reached by reflection).
    // Android gives apps no call that switches the hotspot, so the stand-in keeps its state and
    // announces each change as the phone does (WIFI_AP_STATE_CHANGED, wifi_state 13 on, 11 off).

    private static Util.WIFI_AP_STATE apState = Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;

    private static Object wifi(String method, Class<?>[] types, Object... args) throws Exception {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return WifiManager.class.getMethod(method, types).invoke(manager, args);
    }

    public static Util.WIFI_AP_STATE getWifiApState() {
        return apState;
    }

    private static WifiConfiguration apConfiguration() {
        try {
            return (WifiConfiguration) wifi("getWifiApConfiguration", new Class[0]);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getWifiApSSID() {
        WifiConfiguration configuration = apConfiguration();
        return configuration == null ? null : configuration.SSID;
    }

    public static String getWifiApPWD() {
        WifiConfiguration configuration = apConfiguration();
        return configuration == null ? null : configuration.preSharedKey;
    }

    /** Turns the phone's hotspot on or off (with its saved configuration when none is given). */
    public static boolean setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
        try {
            if (configuration != null) {
                wifi("setWifiApConfiguration", new Class[]{WifiConfiguration.class}, configuration);
            }
        } catch (Exception e) {
            return false;
        }
        apState = enabled ? Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED : Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
        context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", enabled ? 13 : 11));
        return true;
    }

    public static String send_hotspot_ssid_pwd(String ssid, String password) {
        return run(3032, null, encode(ssid + ":" + password));
    }

    public static String set_station_mode(boolean on) {
        return run(3033, on ? 1 : 0, null);
    }

    /**
     * Waits up to timeout ms for the camera with this MAC address (any camera when mac is null) to
     * answer at the camera address, then gives the listener that address, or null.
     */
    public static void checkDeviceConnect(String mac, int timeout, FinishScanListener listener) {
        long end = System.currentTimeMillis() + timeout;
        do {
            String answer = getDeviceMac();
            if (answer != null && (mac == null || mac.equalsIgnoreCase(answer))) {
                listener.onDeviceConnect(Util.getDeciceIP());
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        } while (System.currentTimeMillis() < end);
        listener.onDeviceConnect(null);
    }
}
