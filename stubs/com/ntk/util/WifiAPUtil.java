// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls: watches the phone's
// hotspot and, once it is up, tells the listener the MAC address of the camera that answers.
package com.ntk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ntk.nvtkit.NVTKitModel;

public class WifiAPUtil {
    public WifiAPUtil(Context context, final WifiListener listener) {
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("wifi_state", 0) == 13) { // enabled
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWpsCallback(NVTKitModel.getDeviceMac());
                        }
                    }).start();
                }
            }
        }, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
    }
}
