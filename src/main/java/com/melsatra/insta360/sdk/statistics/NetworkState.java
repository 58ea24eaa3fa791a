/*
 * Answers whether Wi-Fi or mobile data is connected or connecting, using system services that are
 * looked up once at construction when statistics are enabled.
 */
package com.melsatra.insta360.sdk.statistics;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class NetworkState {
    private WifiManager mWifiManager = null;
    private WifiInfo mWifiInfo = null;
    private ConnectivityManager mConnectivityManager = null;

    public NetworkState(Context context, boolean enabled) {
        // When statistics are disabled the managers stay null, so isNetworkAvailable falls into
        // its catch and reports true.
        if (enabled) {
            initServices(context);
        }
    }

    private void initServices(Context context) {
        if(mWifiManager == null){
            // System services are looked up from the application context rather than from the
            // Activity.
            if(context instanceof Activity){
                context = context.getApplicationContext();
            }
            mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi connection info is captured once and never refreshed.
            mWifiInfo = mWifiManager.getConnectionInfo();
            mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    public void release(){
        // After release the connectivity manager is null, so isNetworkAvailable again falls into
        // the catch and returns true.
        mWifiManager = null;
        mConnectivityManager = null;

        mWifiManager = null;
    }

    public boolean isNetworkAvailable() {
        // find the state of mobile and wifi state
        try {
            NetworkInfo wifiInfo = mConnectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // A network that is still connecting counts as available.
            boolean wifiConnected = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
            boolean mobileConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();

            return wifiConnected || mobileConnected;
        } catch (Throwable e) {
            // an error while querying counts as available
            return true;
        }
    }
}
