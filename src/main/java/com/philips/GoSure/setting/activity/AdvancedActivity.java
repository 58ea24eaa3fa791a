/*
 * Shows the camera's advanced settings screen and sends each change to the device. On every resume
 * it looks up the views again and attaches listeners. When DeviceConfig reports CONNECTED, it also
 * registers mEventHandler for device events, marks itself busy and reads the current values in
 * requestInitValue on a RequestThread, then fills the views on the UI thread. User choices and
 * device auto-test events both follow the same pattern: update the label, send the command on a
 * RequestThread, then clear busy. The hotspot row moves the device between the phone's hotspot and
 * the device's own Wi-Fi, using fixed sleeps and polling to wait for the device to come back;
 * onPause saves all device settings.
 */
package com.philips.GoSure.setting.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.FinishScanListener;
import com.ntk.util.ProfileItem;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.SettingOptions;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.home.view.ConfirmDialog;
import com.philips.GoSure.setting.adapter.SpinnerAdapter;
import com.philips.GoSure.ui.base.BaseActivity;
import com.zcw.togglebutton.ToggleButton;

import java.util.Map;

/**
 * Most device calls run on RequestThread workers, and view updates go back through runOnUiThread.
 * The int fields below are written by those workers and read later in UI-thread runnables.
 */
public class AdvancedActivity extends BaseActivity {

    private static final String TAG = "ADAS";
    private static final String HOTSPOT_TAG = "hotSpot820";
    private String logTag = "AdvancedActivity";
    private TextView tv_hotspot;

    private ToggleButton tb_hotspot_auto, tb_adas_header_light_warn;
    private RelativeLayout rl_hotspot;

    private RelativeLayout rl_close;
    private TextView tv_close;
    private RelativeLayout rl_detection;
    private TextView tv_detection, tv_detection_title;
    private ToggleButton ll_dang_hint;
    private ListView wifi_ls;

    /**
     * Set to true only when the status map contains key "2011". While false, tapping the collision
     * row does nothing and the label reads "Not support".
     */
    private boolean supported = false;
    /**
     * Filled from status key "3007" and used as the index into list_auto_power_off for the
     * power-off label, not for the collision label.
     */
    private int detection;
    /**
     * Filled from status key "8007" and drives ll_dang_hint. The hint toggle's worker thread also
     * overwrites it after each send.
     */
    private int ledState;
    /**
     * Filled from status key "8013" and drives tb_adas_header_light_warn, not the hotspot toggle.
     */
    private int hotspot_auto = 0;

    /**
     * Either 1 or 0, copied from the local "Hotspot" preference in requestInitValue; it sets the
     * starting position of tb_hotspot_auto.
     */
    private int device_tv = 0;
    /**
     * Read while the phone is still on the device's network, so checkDeviceConnect can later find
     * the same device on the hotspot.
     */
    private String mac;
    private WifiManager wifiManager;
    /**
     * Reset to false before the 20-step polling loop and set to true on the first poll that
     * returns a MAC.
     */
    private boolean isConnectSuccess;
    private int detectionIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
    }

    @Override
    protected void onPause() {
        // The save runs on a RequestThread, so onPause returns without waiting for the device to
        // answer.
        super.onPause();
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                NVTKitModel.devSaveAllSettings();
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so view lookups, listeners and the hotspot label are rebuilt each
        // time the screen returns.
        initViews();
        // When not connected, no event listener is set and no initial query runs, so the views
        // keep their layout defaults.
        if(DeviceConfig.getInstance().getConnectionState()== DeviceConfig.ConnectionState.CONNECTED){

            NVTKitModel.setWifiEventListener(mEventHandler);
            setBusy(true);
            requestInitValue();
        }
    }

    // Device events arrive as "code&value" for auto tests, or as a plain code
    private Handler mEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String response = msg.obj.toString();
            int auto_test = 0;
            if (Util.isContainExactWord(response, "&")) {
                String tmp[] = response.split("&");
                // The part before "&" is mapped to a local case number, for example "161&2" gives
                // tmp[0] "161", auto_test 4, and setDetection(2).
                switch (tmp[0]) {
                    case "100":
                        auto_test = 0;
                        break;
                    case "101":
                        auto_test = 1;
                        break;
                    case "102":
                        auto_test = 2;
                        break;
                    case "160":
                        auto_test = 3;
                        break;
                    case "161":
                        auto_test = 4;
                        break;
                    case "170":
                        auto_test = 5;
                        break;
                    case "180":
                        auto_test = 6;
                        break;
                    default:
                        auto_test = -1;
                        break;
                }
                // Codes not in the table become -1 and only report autoTestDone. Cases 1 and 2
                // only log and report nothing.
                switch (auto_test) {
                    case 0:
                        finish();
                        break;
                    case 1:
                        Log.e(logTag, "Auto test SSID not implemented");
                        break;
                    case 2:
                        Log.e(logTag, "Auto test PWD not implemented");
                        break;
                    case 3:
                        // tmp[1] must exist and be numeric, as in "160&3". It is used directly as
                        // an index into the power-off lists.
                        setPowerOff(Integer.parseInt(tmp[1]));
                        break;
                    case 4:
                        setDetection(Integer.parseInt(tmp[1]));
                        break;
                    case 5:
                        resetDevice();
                        break;
                    case 6:
                        resetDevice();
                        break;
                    default:
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                NVTKitModel.autoTestDone();
                            }
                        }).start();
                        break;
                }
            } else {
                // Without an "&", only the plain code "6" is handled. It stops the heartbeat and
                // goes to the connection-error screen, flagged as a power-off.
                if (response.equals(String.valueOf(6))) {
                    Toast.makeText(AdvancedActivity.this, R.string.string_poweroff, Toast.LENGTH_LONG).show();
                    SocketHBModel.stopSocketHB();
                    Intent intent = new Intent(AdvancedActivity.this, ConnectErrorActivity.class);
                    intent.putExtra("isPoweroff", true);
                    startActivity(intent);
                }
            }


        }
    };


    /**
     * Looks up every view and attaches all click and toggle listeners. It only reads the AP state
     * and does not query device values; requestInitValue fills those in.
     */
    public void initViews() {
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        tv_close = (TextView) findViewById(R.id.tv_advanced_close);
        rl_close = (RelativeLayout) findViewById(R.id.rl_advanced_close);
        tv_detection = (TextView) findViewById(R.id.tv_advanced_detection);
        tv_detection_title = (TextView) findViewById(R.id.tv_advanced_detection_title);
        rl_detection = (RelativeLayout) findViewById(R.id.rl_advanced_detection);
        ll_dang_hint = (ToggleButton) findViewById(R.id.tb_advanced_hint);
        // The dialog position `which` indexes both list_auto_power_off for the label and
        // list_auto_power_off_index for the value sent, so the two lists must stay the same length
        // and order.
        final SpinnerAdapter powerOffAdapter = new SpinnerAdapter(this, ProfileItem.list_auto_power_off);
        rl_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AdvancedActivity.this)
                        .setTitle("PowerOff").setAdapter(powerOffAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        setBusy(true);
                        // The label changes before the command is sent. A null reply is only
                        // logged and the label is not reverted.
                        tv_close.setText(ProfileItem.list_auto_power_off.get(which));
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                if (NVTKitModel.setPowerOffTime(ProfileItem.list_auto_power_off_index.get(which)) == null) {
                                    Log.e(logTag, "setPowerOffTime fail");
                                }

                                setBusy(false);
                            }
                        }).start();
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });

        // Options come from SettingOptions, while the value sent comes from
        // list_movie_gsensor_sens_index at the same position, so both must line up.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, R.id.item1, SettingOptions.getCollisionDetectionOptions(this));

        rl_detection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (supported) {

                    View dialogView = LayoutInflater.from(AdvancedActivity.this).inflate(R.layout.customer_dialog, null);
                    wifi_ls = (ListView) dialogView.findViewById(R.id.ls_dialog);
                    wifi_ls.setAdapter(adapter);
                    // The dialog is created before the item listener is set, so the listener can
                    // dismiss it after a pick.
                    final android.support.v7.app.AlertDialog wifiDialog = new android.support.v7.app.AlertDialog.Builder(AdvancedActivity.this, R.style.myCorDialog).setView(dialogView).setTitle((CharSequence) null).create();
                    wifi_ls.requestFocus();
                    wifi_ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
                                                long arg3) {
                            setBusy(true);
                            // The options list is fetched again here instead of reusing the
                            // adapter, so it must return the same order as the one built above.
                            tv_detection.setText(SettingOptions.getCollisionDetectionOptions(AdvancedActivity.this).get(position));
                            new RequestThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (NVTKitModel.setMovieGSensorSens(ProfileItem.list_movie_gsensor_sens_index.get(position)) == null) {
                                        Log.e(logTag, "movie_gsensor_sens fail");
                                    }

                                    setBusy(false);
                                }
                            }).start();
                            wifiDialog.dismiss();
                        }

                    });
                    wifiDialog.show();

                }
            }
        });

        ll_dang_hint.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {

                new RequestThread(new Runnable() {
                    public void run() {
                        // ledState is set from `on` after the command, whatever rtnString returns,
                        // so the field follows the toggle even when the device refuses.
                        String rtnString = CameraCommands.setLedEnabled(on);
                        if (on) {
                            ledState = 1;
                        } else {
                            ledState = 0;
                        }
                        DebugLog.info(logTag, "setFatigueWarning return:" + rtnString);
                    }
                }).start();

            }
        });


        tb_adas_header_light_warn = (ToggleButton) findViewById(R.id.tb_adas_header_light_warn);
        tb_adas_header_light_warn.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {

                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        // This toggle sends setPowerSaving, while its starting state comes from
                        // status key "8013" through hotspot_auto.
                        String rtn = CameraCommands.setPowerSaving(on);

                        DebugLog.info(TAG, "setHeadLightWarning return:" + rtn);
                    }
                }).start();
            }
        });

        rl_hotspot = (RelativeLayout) findViewById(R.id.rl_hotspot);
        tb_hotspot_auto = (ToggleButton) findViewById(R.id.tb_hotspot_auto);
        tv_hotspot = (TextView) findViewById(R.id.tv_hotspot);
        // 若目前已為hotspot status, 將打開hotspot按鈕改為設定wifi.
        if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
            tv_hotspot.setText(R.string.set_wifi);
        }

        tb_hotspot_auto.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {
                // Stored only on the phone; no device command is sent. requestInitValue reads it
                // back into device_tv on the next resume.
                SharedPreferences settings = getSharedPreferences("Hotspot", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("Hotspot", on);
                editor.commit();
            }
        });


        rl_hotspot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 開啟 Hotspot 並連線
                if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {

                    // Everything below runs on one worker: open a session, read the phone's AP
                    // credentials, send them to the device, switch the device to station mode,
                    // then wait for it to appear on the hotspot.
                    setBusy(true);
                    new RequestThread(new Runnable() {
                        public void run() {

                            NVTKitModel.devAPPSessionOpen();
                            NVTKitModel.devHeartBeat();
                            String apSSID = NVTKitModel.getWifiApSSID();
                            String apPwd = NVTKitModel.getWifiApPWD();

                            // If the SSID contains whitespace or the password is null, nothing is
                            // sent to the device: busy is cleared, a confirm dialog appears and
                            // the worker ends.
                            if (Util.isContainExactWord(apSSID, "\\s+") || apPwd == null) {
                                setBusy(false);
                                openDialog();
                                return;
                            }
                            String qry = NVTKitModel.qryDeviceCapForTVOut();
                            if (qry != null) {
                                // Integer.parseInt throws on a non-numeric reply. When qry is
                                // null, isMacHotSpotAble keeps whatever value it already had.
                                int tv_mode = Integer.parseInt(qry);
                                // bit 3 of the capability selects ip hotspot instead of mac hotspot
                                if (((tv_mode >> 3) & 1) == 1) {
                                    NVTKitModel.isMacHotSpotAble = false;
                                    DebugLog.error(HOTSPOT_TAG, "ip hotspot ok");
                                } else {
                                    NVTKitModel.isMacHotSpotAble = true;
                                    DebugLog.error(HOTSPOT_TAG, "mac hotspot ok");
                                }
                            }

                            mac = NVTKitModel.getDeviceMac();

                            // send ssid & pwd, then switch the device to station mode
                            try {
                                NVTKitModel.send_hotspot_ssid_pwd(apSSID, apPwd);
                                // The fixed 500 ms pauses space out the credential send, the mode
                                // switch and the reconnect.
                                Thread.sleep(500);
                                NVTKitModel.set_station_mode(true);
                                Thread.sleep(500);
                                NVTKitModel.netReConnect();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            // check device connect success or not


                            DebugLog.error(HOTSPOT_TAG, "is AP Success " + NVTKitModel.setWifiApEnabled(null, true));
                            // Waits up to 30000 ms for the device with the saved MAC to join. The
                            // listener receives null on timeout, otherwise the device's new IP.
                            NVTKitModel.checkDeviceConnect(mac, 30000, new FinishScanListener() {
                                @Override
                                public void onDeviceConnect(String ip) {
                                    // timeout
                                    if (ip == null) {
                                        DebugLog.error(HOTSPOT_TAG, "timeout!!");
                                        // On timeout the hotspot is turned off and the device IP
                                        // goes back to the fixed default. The label stays
                                        // unchanged and resume is not re-enabled.
                                        NVTKitModel.setWifiApEnabled(null, false);
                                        Util.setDeciceIP("192.168.1.254");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setBusy(false);
                                            }
                                        });

                                        // 連線失敗
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DebugLog.error(HOTSPOT_TAG, "SWITCH FAIL!!");
                                            }
                                        });

                                        // 連線成功
                                    } else {
                                        // Saves the new IP first, so the session and heartbeat
                                        // opened next go to the device's hotspot address.
                                        saveDeviceIp(ip);
                                        DebugLog.error(HOTSPOT_TAG, "switch to AP mode, device new ip = " + ip);

                                        DebugLog.error(HOTSPOT_TAG, "hotspot connected success");

                                        Thread open_session = new RequestThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                NVTKitModel.devAPPSessionOpen();
                                                NVTKitModel.devHeartBeat();
                                            }
                                        });
                                        // join() blocks the listener's thread until the session is
                                        // open, so the label and resume flag change only after
                                        // that.
                                        open_session.start();
                                        try {
                                            open_session.join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_hotspot.setText(R.string.set_wifi);
                                                setBusy(false);
                                                // Resume is re-enabled only on this success path;
                                                // the switch back below disables it.
                                                DeviceConfig.getInstance().setResumeEnabled(true);
                                            }
                                        });
                                    }
                                }

                            });
                        }
                    }).start();

                    // 由切換網路
                } else if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
                    setBusy(true);
                    // Resume is turned off before anything else, while the background switch back
                    // to the device's Wi-Fi is running.
                    DeviceConfig.getInstance().setResumeEnabled(false);
                    new RequestThread(new Runnable() {
                        public void run() {

                            // The heartbeat stops before station mode is left, so no heartbeat
                            // goes out during the network change.
                            SocketHBModel.stopSocketHB();
                            // remove wifiEventListener
                            NVTKitModel.removeWifiEventListener();
                            // turn off hotspot

                            NVTKitModel.set_station_mode(false);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            NVTKitModel.netReConnect();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }

                            NVTKitModel.setWifiApEnabled(null, false);
                            isConnectSuccess = false;
                            // Polls at most 20 times at 500 ms each, about 10 s, and counts
                            // success when getDeviceMac returns non-null.
                            for (int i = 20; i > 0; i--) {

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (NVTKitModel.getDeviceMac() != null) {
                                    isConnectSuccess = true;
                                    break;
                                }
                            }

                            if (isConnectSuccess) {
                                // On success the default IP is restored, a session is reopened and
                                // the event listener reattached; the label then offers the hotspot
                                // again.
                                Util.setDeciceIP("192.168.1.254");
                                NVTKitModel.devAPPSessionOpen();
                                DebugLog.error(HOTSPOT_TAG, "WIFI connected success");

                                NVTKitModel.resetWifiEventListener();
                                setBusy(false);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        tv_hotspot.setText(R.string.set_hotspot);
                                    }
                                });
                            } else {
                                setBusy(false);

                                // If the device never answers, WifiListActivity opens and this
                                // screen finishes.
                                final Intent intent = new Intent(AdvancedActivity.this, WifiListActivity.class);
                                startActivity(intent);
                                AdvancedActivity.this.finish();
                            }
                            setBusy(false);
                        }
                    }).start();
                    // The system Wi-Fi settings open right after the worker starts, without
                    // waiting for its result.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        });
    }


    // 修改 ip
    private void saveDeviceIp(String ip) {
        // Saves a flag and the device's hotspot IP in the "ip" preferences, then points Util at
        // the new IP so later commands reach the device at that address; commit writes
        // synchronously.
        SharedPreferences settings = getSharedPreferences("ip", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // 儲存是否與 device ap mode 連線
        editor.putBoolean("ip", true);
        // 儲存 ap mode 下的 ip
        editor.putString("device_ip", ip);
        editor.commit();
        Util.setDeciceIP(ip);
    }

    /**
     * Same steps as the power-off dialog, but driven by an auto-test event, and it reports
     * autoTestDone once the command returns.
     */
    private void setPowerOff(final int index) {
        setBusy(true);
        tv_close.setText(ProfileItem.list_auto_power_off.get(index));
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                if (NVTKitModel.setPowerOffTime(ProfileItem.list_auto_power_off_index.get(index)) == null) {
                    Log.e(logTag, "setPowerOffTime fail");
                }
                setBusy(false);
                NVTKitModel.autoTestDone();
            }
        }).start();
    }

    /**
     * Same steps as the collision dialog pick, for auto-test event 161, ending with autoTestDone.
     */
    private void setDetection(final int index) {
        setBusy(true);
        tv_detection.setText(SettingOptions.getCollisionDetectionOptions(this).get(index));
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                if (NVTKitModel.setMovieGSensorSens(ProfileItem.list_movie_gsensor_sens_index.get(index)) == null) {
                    Log.e(logTag, "movie_gsensor_sens fail");
                }
                setBusy(false);
                NVTKitModel.autoTestDone();
            }
        }).start();

    }

    /**
     * Reads the device status map and the local hotspot preference on a worker, waits 500 ms, then
     * pushes every value into the views on the UI thread and clears busy.
     */
    private void requestInitValue() {
        new RequestThread(new Runnable() {

            @Override
            public void run() {
                String device_tv_support_s = NVTKitModel.qryDeviceCapForTVOut();
                try {
                    Integer.parseInt(device_tv_support_s);
                } catch (Exception e) {
                }
                Map<String, String> status = NVTKitModel.qryDeviceStatus();

                // Keys other than the four below are ignored. A missing key leaves its field
                // unchanged (initially 0 or false), and Integer.valueOf throws on a non-numeric
                // value.
                for (Map.Entry<String, String> entry : status.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    switch (key) {
                        case "2011":
                            supported = true;
                            detectionIndex = Integer.valueOf(value);
                            break;
                        case "3007":
                            detection = Integer.valueOf(value);
                            break;
                        case "8007":
                            ledState = Integer.valueOf(value);
                            break;
                        case "8013":
                            hotspot_auto = Integer.valueOf(value);
                            break;
                    }
                }
                // device_tv comes from the phone's own preference, not from the device status.
                SharedPreferences mysettings = getSharedPreferences(
                        "Hotspot", Context.MODE_PRIVATE);

                if (mysettings.getBoolean("Hotspot", false)) {
                    device_tv = 1;
                } else {
                    device_tv = 0;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, status "3007" = "2" gives detection 2, so the label shows
                        // list_auto_power_off.get(2).
                        tv_close.setText(ProfileItem.list_auto_power_off.get(detection));

                        if (!supported) {
                            tv_detection.setText("Not support");
                        } else {
                            // detectionIndex from key "2011" must be a valid position in the
                            // collision options list.
                            tv_detection.setText(SettingOptions.getCollisionDetectionOptions(AdvancedActivity.this).get(detectionIndex));
                        }

                        if (ledState == 0) {
                            ll_dang_hint.toggleOff();
                        } else {
                            ll_dang_hint.toggleOn();
                        }

                        if (hotspot_auto == 0) {
                            tb_adas_header_light_warn.toggleOff();
                        } else {
                            tb_adas_header_light_warn.toggleOn();
                        }

                        if (device_tv == 0) {
                            tb_hotspot_auto.toggleOff();
                        } else {
                            tb_hotspot_auto.toggleOn();
                        }

                        setBusy(false);
                    }
                });


            }

        }).start();


    }


    /**
     * Handles auto-test codes 170 and 180. When devSysReset returns non-null, the views are
     * rebuilt on the UI thread and the activity finishes; on null nothing further runs.
     */
    private void resetDevice() {
        setBusy(true);
        new RequestThread(new Runnable() {

            @Override
            public void run() {
                if (NVTKitModel.devSysReset() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initViews();
                        }
                    });
                    AdvancedActivity.this.finish();
                }
            }

        }).start();
    }


    /**
     * Called from the hotspot worker, so it posts to the UI thread. The confirm listener is empty,
     * and the confirm button is labelled with common_cancel, so the dialog only informs.
     */
    private void openDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {

                    }
                };

                ConfirmDialog dialog = new ConfirmDialog(AdvancedActivity.this, confirmListener, R.string.string_hotspot_change);
                dialog.setConfirmText(R.string.common_cancel);
                dialog.show();
            }
        });
    }


}
