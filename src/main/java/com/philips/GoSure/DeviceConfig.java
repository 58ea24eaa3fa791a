package com.philips.GoSure;

import android.content.Context;
import android.content.SharedPreferences;

import com.ntk.util.Util;

/**
 * State of the camera link. The camera's network (SSID, password, security type) and its model
 * are saved in SharedPreferences; the rest lasts as long as the process.
 */
public class DeviceConfig {

    public enum ConnectionState {
        UNINIT, CONNECTING, RESUMING, CONNECTED, DISCONNECTED
    }

    public enum DeviceModel {
        DEVICE_820, DEVICE_730I, DEVICE_920
    }

    private static final String PREFS = "device_config";
    private static DeviceConfig instance;

    private ConnectionState connectionState = ConnectionState.UNINIT;
    private DeviceModel deviceModel;
    private boolean resumeEnabled;
    private boolean ready;
    private int connectRetries;
    private String deviceId;

    public static synchronized DeviceConfig getInstance() {
        if (instance == null) {
            instance = new DeviceConfig();
        }
        return instance;
    }

    /**
     * Points the device address at the one saved when the camera joined the phone's hotspot; with
     * none saved the address stays as it is.
     */
    public static void restoreDeviceIp(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ip", Context.MODE_PRIVATE);
        String ip = sp.getString("device_ip", null);
        if (sp.getBoolean("ip", false) && ip != null) {
            Util.setDeciceIP(ip);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The device check's result, as the connection state that home and its live view read.
     */
    public void setWifiConnected(boolean connected) {
        connectionState = connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState state) {
        connectionState = state;
    }

    /**
     * Null when no network is saved; saving null forgets it.
     */
    public String getSsid(Context context) {
        return prefs(context).getString("ssid", null);
    }

    public void saveSsid(Context context, String ssid) {
        prefs(context).edit().putString("ssid", ssid).commit();
    }

    public String getPassword(Context context) {
        return prefs(context).getString("password", null);
    }

    public void savePassword(Context context, String password) {
        prefs(context).edit().putString("password", password).commit();
    }

    /**
     * "WEP", "PSK" or "Open".
     */
    public String getCapability(Context context) {
        return prefs(context).getString("capability", null);
    }

    public void saveCapability(Context context, String capability) {
        prefs(context).edit().putString("capability", capability).commit();
    }

    /**
     * The model set in this process, else the one last saved; null when neither exists.
     */
    public DeviceModel getDeviceModel() {
        if (deviceModel == null && MyApplication.getAppContext() != null) {
            String type = getDeviceType(MyApplication.getAppContext());
            if (type != null) {
                deviceModel = DeviceModel.valueOf(type);
            }
        }
        return deviceModel;
    }

    public void setDeviceModel(DeviceModel model) {
        deviceModel = model;
    }

    public void saveDeviceType(Context context, String modelName) {
        prefs(context).edit().putString("device_type", modelName).commit();
    }

    public String getDeviceType(Context context) {
        return prefs(context).getString("device_type", null);
    }

    /**
     * True while the camera is reached through the phone's hotspot.
     */
    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    /**
     * True while the camera is recording.
     */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The camera's record mode, 0 to 4 (status key 8005).
     */
    public int getConnectRetries() {
        return connectRetries;
    }

    public void setConnectRetries(int mode) {
        connectRetries = mode;
    }

    /**
     * The 920's panorama calibration string.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
