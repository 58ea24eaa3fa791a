/*
 * Scans for Wi-Fi networks whose SSID contains PHILIPS, lists them with a security label and opens
 * WifiConnectActivity for the one tapped. Each scan starts through ensureLocationEnabled. When
 * location is off, it asks the user to switch location on. Otherwise it calls AdrWifiManager to
 * disconnect and rescan and then shows a progress dialog. scanReceiver collects matches and either
 * stops listening and fills the list or triggers another scan. Retry, the banner dialog, returning
 * from location settings and a new intent all re-register scanReceiver and clear the list first.
 * waitingForLocation carries the location-settings round trip across onStop and onStart, and
 * finishReceiver closes the screen on a device-connected broadcast.
 */
package com.philips.GoSure.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.AdrWifiManager;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.home.adapter.WifiDeviceAdapter;
import com.philips.GoSure.home.model.KeyValue;
import com.philips.GoSure.home.view.ConfirmDialog;
import com.philips.GoSure.ui.base.BaseActivity2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiListActivity extends BaseActivity2 {

    private static final String TAG = "WifiListActivity";

    private static int MAX_SCAN_INTERVAL = 100000;

    private WifiManager wifiManager;

    private ListView deviceList;

    private WifiDeviceAdapter adapter;

    /**
     * Matches for the current scan; scanReceiver appends to it, and each restart replaces it with
     * a new list.
     */
    private ArrayList<KeyValue> scanResults = new ArrayList<>();

    private Handler handler = new Handler();

    /**
     * Set when the user is sent to location settings or leaves while the location prompt shows;
     * onStart consumes it to restart the scan.
     */
    private boolean waitingForLocation = false;

    /**
     * Holds the location prompt while it is pending; cleared on confirm.
     */
    private ConfirmDialog locationDialog;

    private TextView retryButton;

    private TextView bannerView;

    /**
     * Confirming the location prompt opens system location settings and flags a scan restart for
     * the next onStart.
     */
    private ConfirmDialog.ConfirmListener locationCallback = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            locationDialog = null;
            waitingForLocation = true;
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    };

    private ConfirmDialog.ConfirmListener noopCallback = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
        }
    };

    ConfirmDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug(TAG, "onCreate");

        setContentView(R.layout.wifi_list);

        deviceList = (ListView) findViewById(R.id.device_list);

        retryButton = (TextView) findViewById(R.id.retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unregister-then-register resets scanReceiver whatever state the previous scan
                // left it in; the exception thrown when it is not registered is ignored.
                try {
                    unregisterReceiver(scanReceiver);
                } catch (Exception e) {}
                registerScanReceiver();
                ensureLocationEnabled();
                // A fresh list goes to the adapter so old entries vanish before new results
                // arrive.
                scanResults = new ArrayList<KeyValue>();
                adapter.setDevices(scanResults);
                adapter.notifyDataSetChanged();
            }
        });

        adapter = new WifiDeviceAdapter(this);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // key is the SSID and value the label from getSecurityType; they travel as the
                // SSID and CAP extras.
                KeyValue keyValue = (KeyValue) parent.getAdapter().getItem(position);
                Intent intent = new Intent(WifiListActivity.this, WifiConnectActivity.class);
                intent.putExtra("SSID", keyValue.key);
                intent.putExtra("CAP", keyValue.value);
                startActivity(intent);
            }
        });


        wifiManager = AdrWifiManager.getInstance().getWifiManager();
        registerScanReceiver();
        registerFinishReceiver();
        // The shared connection state is set to DISCONNECTED when this screen is created and again
        // on each new intent.
        DeviceConfig.getInstance().setConnectionState(DeviceConfig.ConnectionState.DISCONNECTED);

        ensureLocationEnabled();
    }

    private void setupBannerView() {
        bannerView = (TextView) findViewById(R.id.banma_step);
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // The banner shows only for language zh with country CN; e.g. zh_TW or en_CN hide it.
        boolean cn = lang.equals("zh") && "CN".equals(country);
        if (!cn) {
            bannerView.setVisibility(View.GONE);
        } else {
            // Within zh-CN the banner shows unless a stored device type names a DeviceModel other
            // than DEVICE_730I; a missing or unknown type shows it, since valueOf throws for
            // unknown names.
            String devType = DeviceConfig.getInstance().getDeviceType(this);
            if (devType != null) {
                try {
                    DeviceConfig.DeviceModel model = DeviceConfig.DeviceModel.valueOf(devType);
                    if (DeviceConfig.DeviceModel.DEVICE_730I == model) {
                        bannerView.setVisibility(View.VISIBLE);
                    } else {
                        bannerView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    bannerView.setVisibility(View.VISIBLE);
                }
            } else {
                bannerView.setVisibility(View.VISIBLE);
            }
        }

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialog dialog = new ConfirmDialog(WifiListActivity.this, rescanCallback, true, R.string.string_banma_operate_content);
                dialog.setConfirmText(R.string.string_banma_operate);

                WindowManager windowManager = getWindowManager();
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                // Dialog content is 180 px narrower than the screen; e.g. a 1080 px wide display
                // gives 900.
                int width = dm.widthPixels - 180;
                dialog.setContentWidth(width);

                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.info(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        DebugLog.info(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-evaluated on every start, so a locale or stored device type changed elsewhere takes
        // effect on return.
        setupBannerView();
        // Returning from location settings, or after onStop dismissed the prompt, restarts the
        // whole scan, which checks location again first.
        if (waitingForLocation) {
            waitingForLocation = false;
            try {
                unregisterReceiver(scanReceiver);
            } catch (Exception e) {}
            registerScanReceiver();
            ensureLocationEnabled();

            scanResults = new ArrayList<KeyValue>();
            adapter.setDevices(scanResults);
            adapter.notifyDataSetChanged();
        }
        DebugLog.debug(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.info(TAG, "onStop");
        // A prompt still showing when the screen stops is dismissed and recorded, so onStart runs
        // ensureLocationEnabled again instead of leaving a stale dialog.
        if (locationDialog != null && locationDialog.isShowing()) {
            try {
                waitingForLocation = true;
                locationDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Confirm action of the banner dialog: the same restart as the retry button.
     */
    private ConfirmDialog.ConfirmListener rescanCallback = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            try {
                unregisterReceiver(scanReceiver);
            } catch (Exception e) {}
            registerScanReceiver();
            ensureLocationEnabled();

            scanResults = new ArrayList<KeyValue>();
            adapter.setDevices(scanResults);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.debug(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Same restart as retry, plus the state reset; finishReceiver stays registered from
        // onCreate.
        try {
            unregisterReceiver(scanReceiver);
        } catch (Exception e) {}
        registerScanReceiver();

        scanResults = new ArrayList<KeyValue>();
        adapter.setDevices(scanResults);
        adapter.notifyDataSetChanged();
        DeviceConfig.getInstance().setConnectionState(DeviceConfig.ConnectionState.DISCONNECTED);

        ensureLocationEnabled();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second back press within two seconds exits through HomeActivity
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A press more than 2000 ms after the last counted one only shows the toast and
            // restarts the window.
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                Toast.makeText(this, R.string.application_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // On a second press, HomeActivity is brought back with CLEAR_TOP and SINGLE_TOP,
                // which removes the activities above it. It also receives EXIT=true.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.info(TAG, "onDestroy");

        try { unregisterReceiver(scanReceiver); } catch (Exception e) {}

        try { unregisterReceiver(finishReceiver); } catch (Exception e) {}
        // Drops anything still queued on handler so nothing runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        // Reset at each scan-results broadcast so a match from an earlier scan does not carry
        // over.
        private boolean found = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                found = false;
                List<ScanResult> results = wifiManager.getScanResults();
                if (results != null) {
                    for (ScanResult res : results) {
                        // Only SSIDs containing PHILIPS are kept; the match is case-sensitive.
                        if (res.SSID.contains("PHILIPS")) {
                            KeyValue kv = new KeyValue();
                            kv.key = res.SSID;
                            kv.value = getSecurityType(res);
                            scanResults.add(kv);
                            found = true;
                        }
                    }
                }

            }
            // A match ends scanning: the receiver is removed, the list shown and the progress
            // dialog dismissed. With no match, ensureLocationEnabled requests another scan, so
            // this loops until a match appears, the dialog is cancelled or location is found off.
            if (found) {
                try { unregisterReceiver(scanReceiver); } catch (Exception e) {}
                adapter.setDevices(scanResults);
                adapter.notifyDataSetChanged();
                dismissProgressDialog(false);
            } else {
                ensureLocationEnabled();
            }

        }
    };

    /**
     * Checks the last type first, so PSK wins over WEP; e.g. "[WPA2-PSK-CCMP][ESS]" gives PSK,
     * "[WEP][ESS]" gives WEP and "[ESS]" gives Open.
     */
    private String getSecurityType(ScanResult res) {
        String securityType = res.capabilities;
        String[] types = {"WEP", "PSK"};
        for (int i = types.length - 1; i >= 0; i--) {
            if (securityType.contains(types[i])) {
                return types[i];
            }
        }
        return "Open";
    }

    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(scanReceiver, filter);
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog stops listening, which ends the rescan loop in
            // scanReceiver.
            try { unregisterReceiver(scanReceiver); } catch (Exception e) {e.printStackTrace();}
        }
    };

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast of the device-connected action closes the list.
            finish();
        }
    };

    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.GoSure.MyApplication.action_device_connected");
        registerReceiver(finishReceiver, filter);
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {

    }

    private void ensureLocationEnabled() {
        // Wi-Fi scan results need location services to be switched on
        if (Settings.Secure.getInt(getContentResolver(), "location_mode", 0) == 0) {
            locationDialog = new ConfirmDialog(this, locationCallback, R.string.string_location_hint);
            locationDialog.show();
        } else {
            // With location on, AdrWifiManager disconnects and requests a rescan, then a progress
            // dialog tied to cancelListener waits until scanReceiver dismisses it.
            AdrWifiManager.getInstance().disconnectPhilipsNetwork();
            AdrWifiManager.getInstance().rescan(false);
            showProgressDialog(true, true, cancelListener);
        }
    }
}
