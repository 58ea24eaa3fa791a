/*
 * A process-wide singleton around the platform WifiManager that joins the network stored in
 * DeviceConfig and later removes it. connectWifi writes a fresh configuration for an SSID,
 * password and capability, deletes any saved configuration with the same name, enables the new one
 * and records its id as pending. disconnectPhilipsNetwork removes the currently connected network
 * if its SSID contains PHILIPS, removes the pending network, and clears the pending id. When
 * scanReceiver sees scan results listing the stored SSID, it calls connectWifi with the stored
 * credentials and unregisters itself from the application once that succeeds.
 */
package com.philips.GoSure.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.MyApplication;

import java.util.List;

public class AdrWifiManager {
    private static AdrWifiManager instance = null;
    private WifiManager wifiManager;
    private final String tag = "ADRWifiManager";
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                List<ScanResult> wifiList = wifiManager.getScanResults();
                try {

                    for (ScanResult scanResult : wifiList) {
                        // Scan results report SSIDs without quotes, so the raw names are compared
                        // here; connectWifi adds the quotes itself.
                        if (scanResult.SSID.equals(DeviceConfig.getInstance().getSsid(context))) {
                            String newSsid = "\"" + scanResult.SSID + "\"";
                            String ssid = DeviceConfig.getInstance().getSsid(context);
                            String pass = DeviceConfig.getInstance().getPassword(context);
                            String cap = DeviceConfig.getInstance().getCapability(context);
                            if (connectWifi(ssid, pass, cap)) {
                                // The receiver is unregistered only when enableNetwork succeeds;
                                // on failure the loop still stops, so the receiver stays
                                // registered for later scan broadcasts.
                                MyApplication.getInstance().unregisterReceiver(scanReceiver);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {

                } finally {

                }
            }
        }
    };
    /**
     * The id returned by the last connectWifi call, or -1 when nothing is pending; it is read and
     * written only through the synchronized accessors.
     */
    private int pendingNetworkId = -1;

    public synchronized void setPendingNetworkId(int pendingNetworkId) {
        this.pendingNetworkId = pendingNetworkId;
    }

    private AdrWifiManager(MyApplication ctx) {
        wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized AdrWifiManager getInstance() {
        if (instance == null) {
            instance = new AdrWifiManager(MyApplication.getInstance());
        }

        return instance;
    }

    public void removeNetworkBySsid(String ssid) {
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        if (wifiConfigList != null) {
            for (WifiConfiguration config : wifiConfigList) {
                // Saved configurations hold SSIDs wrapped in double quotes, so the name is quoted
                // before comparing, and every matching entry is removed, not just the first.
                if (config.SSID.equals("\"" + ssid + "\""))
                    wifiManager.removeNetwork(config.networkId);
            }
        }
    }

    /**
     * Wi-Fi is turned on before scanning; with disconnect set, the current association is dropped
     * before startScan.
     */
    public void rescan(boolean disconnect) {
        enableWifi();
        if (disconnect) {
            wifiManager.disconnect();
        }
        wifiManager.startScan();
    }

    public boolean connectWifi(String ssid, String password, String capability) {
        enableWifi();
        //create a new configuration
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects SSIDs in double quotes, so a name ABC is stored as "ABC".
        config.SSID = "\"" + ssid + "\"";
        //according to capability to set Key
        switch (capability) {
            case "WEP":
                Log.e(tag, "WEP");
                // Quoting the key marks it as an ASCII passphrase rather than hex digits.
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            case "PSK":
                Log.e("PSK", "PSK");
                config.preSharedKey = "\"" + password + "\"";
                break;
            case "Open":
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        //remove saved configurations with the same SSID
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        if (wifiConfigList != null) {
            for (WifiConfiguration config1 : wifiConfigList) {
                if (config1.SSID.equals("\"" + ssid + "\""))
                    wifiManager.removeNetwork(config1.networkId);
            }
        }
        // addNetwork returns -1 on failure; that -1 is still stored as the pending id, which
        // disconnectPhilipsNetwork treats as nothing pending.
        int netId = wifiManager.addNetwork(config);
        Log.i(tag, "add SSID:" + ssid + ",return id:" + netId);
        //connect the new configuration
        boolean rst = wifiManager.enableNetwork(netId, true);
        setPendingNetworkId(netId);
        return rst;
    }

    private int savedNetworkId = -1;

    /**
     * The SSID test is a substring match, so any network name containing PHILIPS is removed. The
     * pending network is removed whether or not the current network matched, and the pending id is
     * then reset to -1.
     */
    public void disconnectPhilipsNetwork() {
        WifiInfo currnetWifi = wifiManager.getConnectionInfo();
        if (currnetWifi != null && currnetWifi.getSSID() != null && currnetWifi.getSSID().contains("PHILIPS")) {
            savedNetworkId = currnetWifi.getNetworkId();
            wifiManager.removeNetwork(currnetWifi.getNetworkId());
        }
        if (getPendingNetworkId() != -1) {
            wifiManager.removeNetwork(getPendingNetworkId());
            setPendingNetworkId(-1);
        }
    }

    public void restoreWifi() {
        DebugLog.error(tag, "restoreWifi run a dummy");
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
    }

    /**
     * setWifiEnabled is only requested when Wi-Fi is off; the switch is asynchronous, so Wi-Fi may
     * still be off when this returns.
     */
    public void enableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public synchronized int getPendingNetworkId() {
        return pendingNetworkId;
    }
}
