/*
 * Collects an 8-character password for the Wi-Fi network named by the SSID extra and hands off the
 * connection. On confirm it removes any saved configuration for that SSID through AdrWifiManager.
 * If no entry survives, it starts ResumingWifiActivity with the SSID, password and CAP, marks the
 * state CONNECTING and finishes. If one remains, a dialog registers connectionReceiver and opens
 * the system Wi-Fi settings; once the phone joins that SSID, the receiver saves SSID and password
 * and starts checkDeviceConnection. That check runs on a worker thread and reports through
 * handler, which goes to HomeActivity on success or back to WifiListActivity on failure.
 */
package com.philips.GoSure.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.AdrWifiManager;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.home.view.ConfirmDialog;
import com.philips.GoSure.ui.base.BaseActivity2;

import java.util.List;

public class WifiConnectActivity extends BaseActivity2 {

    private static final String TAG = "WifiConnectActivity";

    private TextView ssidText;

    private EditText passwordInput;

    private View confirmButton;

    /**
     * Network name from the SSID extra; it is compared against system values in the quoted form
     * "name".
     */
    private String ssid;

    /**
     * Set from the input only when confirm is clicked; connectionReceiver later saves this value,
     * so it holds the text entered at that click.
     */
    private String password;

    /**
     * Received as the CAP extra and forwarded unchanged; WifiListActivity fills it with a security
     * label such as PSK, WEP or Open.
     */
    private String capabilities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug(TAG, "onCreate");
        setContentView(R.layout.wifi_connect);

        passwordInput = (EditText) findViewById(R.id.password);
        // Caps input at 8 characters; together with passwordWatcher, which enables confirm only at
        // exactly 8, every accepted password has length 8.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(8);
        passwordInput.setFilters(filters);
        passwordInput.addTextChangedListener(passwordWatcher);

        TextView passwordTip = (TextView) findViewById(R.id.password_title);
        String tip = getResources().getText(R.string.set_recorder_pwd).toString() + getResources().getText(R.string.string_common_colon);
        passwordTip.setText(tip);

        confirmButton = findViewById(R.id.confirm);
        // Stays disabled until passwordWatcher sees 8 characters.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                password = passwordInput.getText().toString();
                // Does nothing for an empty field.
                if (password.length() > 0) {
                    // Drops the saved configuration first, then re-reads the configured list to
                    // see whether any entry for this SSID is still there.
                    AdrWifiManager.getInstance().removeNetworkBySsid(ssid);
                    List<WifiConfiguration> neworks = AdrWifiManager.getInstance().getWifiManager().getConfiguredNetworks();
                    boolean exist = false;
                    // getConfiguredNetworks may return null; exist then stays false and the flow
                    // proceeds as if the removal worked.
                    if (neworks != null) {
                        for (WifiConfiguration network : neworks) {
                            // Android keeps configured SSIDs wrapped in double quotes, so the bare
                            // name is quoted before comparing; e.g. ABC matches "ABC".
                            if (network.SSID.equals("\"" + ssid + "\"")) {
                                exist = true;
                                break;
                            }
                        }
                    }

                    // A network with this SSID is still configured: send the user to the system Wi-Fi settings
                    if (exist) {
                        new ConfirmDialog(view.getContext(), confirmCallback, R.string.string_wifi_setup_hint).show();
                    } else {
                        // ResumingWifiActivity receives INIT=true plus the SSID, password and CAP
                        // extras; this activity then finishes, so back does not return here.
                        Intent intent = new Intent(WifiConnectActivity.this, ResumingWifiActivity.class);
                        intent.putExtra("INIT", true);
                        intent.putExtra("SSID", ssid);
                        intent.putExtra("PASSWORD", password);
                        intent.putExtra("CAP", capabilities);
                        startActivity(intent);
                        DeviceConfig.getInstance().setConnectionState(DeviceConfig.ConnectionState.CONNECTING);
                        finish();
                    }
                }
            }
        });

        // The click listener only runs after onCreate returns, so it sees these values.
        ssid = getIntent().getStringExtra("SSID");
        capabilities = getIntent().getStringExtra("CAP");
        ssidText = (TextView) findViewById(R.id.ssid);
        ssidText.setText(ssid);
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
        DebugLog.debug(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.info(TAG, "onStop");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.debug(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.info(TAG, "onDestroy");

        try {
            // The receiver is registered only after the settings dialog is confirmed and
            // unregisters itself on a match, so it may not be registered here; the resulting
            // exception is swallowed.
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {}
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {

    }

    /**
     * Called only from confirmCallback, before the settings screen opens, so network changes made
     * there reach connectionReceiver.
     */
    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(connectionReceiver, filter);
    }

    /**
     * Created on the main thread, so messages sent from checkDeviceConnection's worker are handled
     * on the UI thread, where the activities are started.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what 1: DeviceConnector.connect succeeded; record Wi-Fi as connected and open
                // HomeActivity.
                case 1: {
                    DeviceConfig.getInstance().setWifiConnected(true);
                    startActivity(new Intent(WifiConnectActivity.this, HomeActivity.class));
                    finish();
                    break;
                }
                // what 2: the device check failed; record disconnected and return to the network
                // list to choose again.
                case 2: {
                    DeviceConfig.getInstance().setWifiConnected(false);
                    startActivity(new Intent(WifiConnectActivity.this, WifiListActivity.class));
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private ConfirmDialog.ConfirmListener confirmCallback = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirm() {
            // Lets the user remove the surviving entry by hand in the system Wi-Fi settings.
            // Joining the SSID there is then picked up by connectionReceiver.
            registerConnectionReceiver();
            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        }
    };

    /**
     * Acts on the state handed over on registration and on each change, and unregisters itself
     * once the expected SSID is connected, so the device check starts at most once per registration.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Only a connected state matters; a null extra or any other state leaves the
                // receiver registered.
                Parcelable extra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (extra != null) {
                    NetworkInfo networkInfo = ((NetworkInfo) extra);
                    DebugLog.error(TAG, "mConnectionReceiver:" + networkInfo);
                    if (networkInfo.isConnected()) {
                        // The broadcast only says some network is connected, so the current SSID
                        // is read and compared in quoted form; a different network keeps the
                        // receiver waiting.
                        WifiInfo info = AdrWifiManager.getInstance().getWifiManager().getConnectionInfo();
                        if (info != null && info.getSSID() != null && info.getSSID().equals("\""+ ssid +"\"")) {
                            // Unregistering on the match keeps further broadcasts from starting a
                            // second check while the delayed one is pending.
                            try {
                                unregisterReceiver(connectionReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Stored before the device check, so they are kept whether or not the
                            // check succeeds.
                            DeviceConfig.getInstance().saveSsid(WifiConnectActivity.this, ssid);
                            DeviceConfig.getInstance().savePassword(WifiConnectActivity.this, password);

                            // The check starts 300 ms after the match, from the main thread, and
                            // then spawns its own worker.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkDeviceConnection();
                                }
                            }, 300);
                            return;
                        }
                    }
                    // Not connected to the expected network yet: keep listening
                }
            }
        }
    };

    /**
     * Runs the blocking DeviceConnector.connect off the main thread and turns its boolean into
     * message 1 or 2 for handler, each delivered 200 ms later.
     */
    private void checkDeviceConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean b = DeviceConnector.getInstance().connect(MyApplication.getAppContext(), false);
                if (b) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessageDelayed(msg, 200);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessageDelayed(msg, 200);
                }
            }
        }).start();
    }

    /**
     * Recomputes the enabled state from the whole field on each change, so typing, deleting and
     * pasting are all covered.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String pwd = passwordInput.getText().toString();
            // Exactly 8 enables confirm; e.g. 7 characters keep it disabled, and the length filter
            // stops a ninth.
            if (pwd.length() == 8) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
