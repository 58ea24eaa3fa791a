/*
 * Opens a command session with the device over Wi-Fi and checks it with a heartbeat through the
 * NVTKitModel and SocketHBModel calls. connect decides from the phone's current Wi-Fi whether the
 * device is reachable: on a network whose SSID contains PHILIPS it sets a fixed device address,
 * and with the phone's hotspot enabled it restores the stored device address; either way it then
 * runs heartbeatLoop. heartbeatLoop and connectDevice each make up to three open-then-heartbeat
 * tries, stopping the heartbeat socket and closing the session before retries. disconnect performs
 * that teardown on its own. The class is a lazily created singleton whose fields are overwritten
 * by each connect call.
 */
package com.philips.GoSure.helper;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;

import java.lang.reflect.Method;

public class DeviceConnector {
    private static DeviceConnector instance = null;
    private WifiManager wifiManager;
    private Context context;
    private static WifiInfo wifiInfo;

    private DeviceConnector() {

    }

    public static synchronized DeviceConnector getInstance() {
        if (instance == null) {
            instance = new DeviceConnector();
        }

        return instance;
    }

    /**
     * Returns true as soon as a heartbeat reply is neither null nor "-22". A null from
     * devAPPSessionOpen ends the loop at once with false. A null or "-22" heartbeat sleeps 300 ms
     * and tries again, so the worst case is three tries with about 900 ms of sleeping.
     */
    private boolean heartbeatLoop(Context ctx, boolean force) {
        boolean result = false;

        boolean doStopAll = false;

        // The loop update sets doStopAll, so it is false only on the first pass; the teardown
        // therefore runs before the first try only when force is true, and before every later try
        // regardless.
        for (int i = 0; i < 3; i++, doStopAll = true) {
            if (force || doStopAll)
            {
                try {
                    SocketHBModel.stopSocketHB();
                    Log.e("DeciveConnector", "SocketHBModel.stopSocketHB()");

                    int result1 = NVTKitModel.devAPPSessionClose();
                    Log.e("DeciveConnector", "devAPPSessionClose()=" + result1);
                } catch (Exception e) {
                }
            }

            String result2 = NVTKitModel.devAPPSessionOpen();

            Log.e("DeciveConnector", "devAPPSessionOpen()=" + result2);
            Log.e("devuser", "devAPPSessionOpen :" + result2);
            if (result2 != null) {
                NVTKitModel kitModel = new NVTKitModel(ctx);
                String strHeartBeat = NVTKitModel.devHeartBeat();
                Log.e("devuser", "hb in connector:" + strHeartBeat);

                if (strHeartBeat != null) {
                    // The string "-22" is handled like a failed heartbeat and triggers a retry.
                    if (!"-22".equals(strHeartBeat)) {
                        Log.e("devuser", "devHeartBeat not null");
                        result = true;

                        break;
                    } else {
                        Log.e("devuser", "devHeartBeat DEVICE_HEART_BEAT_ERROR");
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    DebugLog.error("DeciveConnector", "devHeartBeat no");
                    Log.e("devuser", "devHeartBeat null");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            } else {
                break;
            }
        }

        return result;
    }


    /**
     * Runs the same three-try loop as heartbeatLoop with two differences. The first try sends a
     * heartbeat on whatever session already exists, without opening one. Later tries reopen the
     * session inside the try block, so an exception there is swallowed and the heartbeat is still
     * sent. A null reopen ends the loop with false.
     */
    public boolean connectDevice(Context context) {
        boolean result = false;
        boolean doStopAll = false;
        for (int i = 0; i < 3; i++, doStopAll = true) {
            if (doStopAll)
            {
                try {
                    SocketHBModel.stopSocketHB();
                    Log.e("DeciveConnector", "SocketHBModel.stopSocketHB()");
                    int result1 = NVTKitModel.devAPPSessionClose();
                    Log.e("DeciveConnector", "devAPPSessionClose()=" + result1);
                    String result2 = NVTKitModel.devAPPSessionOpen();
                    Log.e("DeciveConnector", "devAPPSessionOpen()=" + result2);
                    Log.e("devuser", "devAPPSessionOpen :" + result2);

                    if (result2 != null) {
                        NVTKitModel kitModel = new NVTKitModel(context);
                    } else {
                        break;
                    }
                }catch (Exception e){

                }

            }

            String strHeartBeat = NVTKitModel.devHeartBeat();
            Log.e("devuser", "hb in connector:" + strHeartBeat);

            if (strHeartBeat != null) {
                if (!"-22".equals(strHeartBeat)) {
                    Log.e("devuser", "devHeartBeat not null");
                    result = true;

                    break;
                } else {
                    Log.e("devuser", "devHeartBeat DEVICE_HEART_BEAT_ERROR");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                DebugLog.error("DeciveConnector", "devHeartBeat no");
                Log.e("devuser", "devHeartBeat null");
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        return result;
    }

    /**
     * Stores the context and WifiManager and caches the connection info in the static wifiInfo. If
     * the SSID does not contain PHILIPS and the hotspot is not reported enabled, this returns
     * false without contacting the device.
     */
    public boolean connect(Context ctx, boolean force) {

        this.context = ctx;
        wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        Log.e("devuser", "wifiInfo :" + wifiInfo.getSSID());
        if (wifiInfo != null && wifiInfo.getSSID() != null && wifiInfo.getSSID().contains("PHILIPS")) {
            Util.setDeciceIP("192.168.1.254");
            return heartbeatLoop(ctx, force);
        } else if (queryApState(wifiManager).equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
            // The hotspot path also turns on resume in DeviceConfig before restoring the saved
            // device address.
            DeviceConfig.getInstance().setResumeEnabled(true);
            Log.e("DeciveConnector", "hotspot");

            DeviceConfig.restoreDeviceIp(ctx);

            return heartbeatLoop(ctx, force);
        }

        return false;
    }

    public void disconnect() {
        // Any exception is swallowed, and if stopSocketHB throws, the session close is skipped.
        try {
            SocketHBModel.stopSocketHB();

            Log.e("DeciveConnector", "SocketHBModel.stopSocketHB()");

            int result1 = NVTKitModel.devAPPSessionClose();
            Log.e("DeciveConnector", "devAPPSessionClose()=" + result1);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the hotspot state by reflectively calling getWifiApState, which is not part of the
     * public SDK, and maps the returned int to the Util.WIFI_AP_STATE constant at that ordinal.
     * Values above 10 have 10 subtracted first, so 13 maps to ordinal 3. Any failure, including a
     * missing method or an out-of-range ordinal, yields WIFI_AP_STATE_FAILED.
     */
    private Util.WIFI_AP_STATE queryApState(WifiManager wifiManager) {
        Util.WIFI_AP_STATE wifiAPState = null;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int tmp = ((Integer) method.invoke(wifiManager));
            if (tmp > 10) {
                tmp = tmp - 10;
            }
            wifiAPState = Util.WIFI_AP_STATE.class.getEnumConstants()[tmp ];
        } catch (Exception e) {
            wifiAPState = Util.WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
            e.printStackTrace();
        }

        return wifiAPState;
    }

}
