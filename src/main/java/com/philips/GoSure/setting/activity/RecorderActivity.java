/*
 * Settings screen for the recorder's Wi-Fi name, Wi-Fi password and LCD auto-off time. onCreate
 * binds views, shows a loading dialog and starts refreshSettings on workerThread, which reads the
 * device and phone state and fills the labels. The SSID and password rows open an InputDialog
 * whose result comes back to onConfirm, tagged with the row id. onConfirm sends the new value,
 * forgets the phone's saved network for the camera and opens WifiListActivity so the user can
 * reconnect. The LCD row opens a list dialog that sends the chosen index right away.
 */
package com.philips.GoSure.setting.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.ProfileItem;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.AdrWifiManager;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.SettingOptions;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.home.view.loading.LoadingDialog;
import com.philips.GoSure.setting.view.InputDialog;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.base.BaseActivity;

import java.util.Map;

public class RecorderActivity extends BaseActivity implements InputDialog.InputCallback {

    @Bind(R.id.tv_recorder_ssid)
    TextView mTvSSID;
    @Bind(R.id.tv_recorder_pwd)
    TextView mTvPWD;
    @Bind(R.id.tv_lcd_auto_off)
    TextView mTvLCDAutoOff;
    @Bind(R.id.rl_lcd_auto_off)
    RelativeLayout mRlLCDAutoOff;
    @Bind(R.id.rl_recorder_ssid)
    RelativeLayout rlSsid;
    @Bind(R.id.rl_recorder_pwd)
    RelativeLayout rlpwd;
    private ProgressDialog progressDialog;
    private ListView lcdListView;
    /**
     * Status key 8012 from the device. It indexes the timed-off option list chosen by device
     * model.
     */
    private int lcdAutoOffIndex = 0;
    private int spareIndex = 0;
    /**
     * Replaced by a new instance on every SSID or password click.
     */
    private InputDialog inputDialog;

    /**
     * Only the exact string "6" (power-off) is acted on; every other device event is ignored here.
     */
    private Handler wifiEventHandler = new Handler() {

        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            String receiveMsg = msg.obj.toString();
            if (receiveMsg.equals(String.valueOf(6))) {
                //power_konkey事件，通知APP退出
                Log.e("VideoFragmert", "poweroff");
                Toast.makeText(RecorderActivity.this, R.string.string_poweroff, Toast.LENGTH_LONG).show();
                //停止心跳
                SocketHBModel.stopSocketHB();
                Intent intent = new Intent(RecorderActivity.this, ConnectErrorActivity.class);
                intent.putExtra("isPoweroff", true);
                startActivity(intent);
            }
        }

    };

    /**
     * Runs on workerThread so onDestroy can stop it. It calls qryDeviceRecSizeList (the result is
     * not kept), reads the device SSID map, the phone's current Wi-Fi info and the device status,
     * then fills the labels on the UI thread.
     */
    private void refreshSettings() {
        workerThread = new RequestThread(new Runnable() {
            @Override
            public void run() {
                NVTKitModel.qryDeviceRecSizeList();
                final Map<String, Object> ssidMap = NVTKitModel.qrySSID();

                final WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

                Map<String, String> map = NVTKitModel.qryDeviceStatus();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    switch (key) {
                        case "8012":
                            lcdAutoOffIndex = Integer.valueOf(value);
                            break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device SSID is shown and then overwritten by the phone's connected
                        // SSID without its first and last characters (the quotes Android adds).
                        // For example "\"CAM_01\"" becomes CAM_01. Likewise the password label
                        // ends up empty.
                        mTvSSID.setText(ssidMap.get("ssid").toString());
                        mTvSSID.setText(wifiInfo.getSSID().subSequence(1, wifiInfo.getSSID().length() - 1));
                        mTvPWD.setText(ssidMap.get("passphrase").toString());
                        mTvPWD.setText("");
                        try {
                            // The 730I model uses its own option list. Any exception, such as an
                            // index past the end of the list, leaves the label empty.
                            if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_730I)
                                mTvLCDAutoOff.setText((CharSequence) SettingOptions.getTimedOff730iOptions(RecorderActivity.this).get(lcdAutoOffIndex));
                            else
                                mTvLCDAutoOff.setText((CharSequence) SettingOptions.getTimedOffOptions(RecorderActivity.this).get(lcdAutoOffIndex));
                        } catch (Exception ex) {
                            mTvLCDAutoOff.setText("");
                        }
                        // Closes the loading dialog that onCreate showed.
                        LoadingDialog.dismissLoading();
                    }
                });
            }
        });
        workerThread.start();

    }

    @Override
    public void onConfirm(String text, int type) {
        final String cleaned = text.replaceAll("\\s*", "");
        LoadingDialog.showLoading(RecorderActivity.this, getString(R.string.string_loading_dialog), false);
        switch (type) {
            case R.id.rl_recorder_ssid:
                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        // Device events stop before the network name changes. The UI step waits 6
                        // s here, compared with 1 s for a password change.
                        NVTKitModel.removeWifiEventListener();
                        if (null == NVTKitModel.netSetSSID(cleaned)) {
                            DebugLog.error("RecorderActivity", "set_ssid fail");
                        }
                        try {
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();
                                String ssid = DeviceConfig.getInstance().getSsid(RecorderActivity.this);
                                // Afterwards the phone forgets its saved network for the camera,
                                // the stored SSID is cleared and the Wi-Fi list opens. This screen
                                // stays open, unlike after a password change.
                                if (ssid != null) {
                                    AdrWifiManager.getInstance().removeNetworkBySsid(ssid);
                                }
                                DeviceConfig.getInstance().saveSsid(RecorderActivity.this,null);
                                Toast.makeText(getApplicationContext(), R.string.string_wifi_set, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(RecorderActivity.this, WifiListActivity.class);
                                startActivity(intent);

                            }
                        });
                    }
                }).start();
                // Runs on the UI thread straight away, before the device has replied.
                mTvSSID.setText(cleaned);
                break;
            case R.id.rl_recorder_pwd:
                // Here the listener is removed on the UI thread before the worker starts, while
                // the SSID branch removes it inside the worker.
                NVTKitModel.removeWifiEventListener();
                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null == NVTKitModel.netSetPassword("" + cleaned)) {
                            DebugLog.error("RecorderActivity", "set_passphrase fail");
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();
                                String ssid = DeviceConfig.getInstance().getSsid(RecorderActivity.this);
                                if (ssid != null) {
                                    AdrWifiManager.getInstance().removeNetworkBySsid(ssid);
                                }
                                DeviceConfig.getInstance().saveSsid(RecorderActivity.this,null);
                                Toast.makeText(getApplicationContext(), R.string.string_wifi_set, Toast.LENGTH_LONG).show();
                                Intent intent =new Intent(RecorderActivity.this,WifiListActivity.class);
                                startActivity(intent);
                                // After a password change the screen closes behind the Wi-Fi list.
                                finish();
                            }
                        });

                    }
                }).start();
                mTvPWD.setText("");
                break;
        }
    }

    /**
     * Reached through the debouncing listeners that RecorderActivity$$ViewBinder attaches to these
     * three rows.
     */
    @OnClick({R.id.rl_lcd_auto_off, R.id.rl_recorder_ssid, R.id.rl_recorder_pwd})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_recorder_ssid:
                inputDialog = new InputDialog(this, this);
                inputDialog.showInput(R.id.rl_recorder_ssid);
                break;
            case R.id.rl_recorder_pwd:
                inputDialog = new InputDialog(this, this);
                inputDialog.showInput(R.id.rl_recorder_pwd);
                break;
            case R.id.rl_lcd_auto_off:
                ArrayAdapter spinnerAdapter = null;
                // The option list depends on the device model and must match the one
                // refreshSettings uses for the label.
                if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_730I)
                    spinnerAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, R.id.item1, SettingOptions.getTimedOff730iOptions(RecorderActivity.this));
                else
                    spinnerAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, R.id.item1, SettingOptions.getTimedOffOptions(RecorderActivity.this));
                View view_main = LayoutInflater.from(this)
                        .inflate(R.layout.customer_dialog, null);

                lcdListView = (ListView) view_main
                        .findViewById(R.id.ls_dialog);
                lcdListView.setAdapter(spinnerAdapter);
                // A support-library dialog that shows the inflated list as its only content, with
                // no title.
                final android.support.v7.app.AlertDialog lcdDialog = new android.support.v7.app.AlertDialog.Builder(RecorderActivity.this, R.style.myCorDialog)
                        .setView(view_main).setTitle((CharSequence) null).create();
                lcdListView.requestFocus();
                lcdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                                            final int position, long id) {
                        setLoading(true);
                        // The label changes at once. A command is sent only if
                        // ProfileItem.mLCDAutoOffIndex has an entry at this position: with 3
                        // entries, position 3 sends nothing but still clears loading.
                        mTvLCDAutoOff.setText(String.valueOf(parent.getItemAtPosition(position)));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (ProfileItem.mLCDAutoOffIndex != null && ProfileItem.mLCDAutoOffIndex.size() > position) {
                                    if (null == CameraCommands.setResolution(ProfileItem.mLCDAutoOffIndex.get(position)))
                                        Log.e("RecorderActivity", "set LCD auto off fail");
                                }
                                setLoading(false);
                            }
                        }).start();
                        lcdDialog.dismiss();
                    }
                });
                lcdDialog.show();

                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        // Binding must come before refreshSettings, because its UI step writes the bound fields.
        ButterKnife.bind(this);
        refreshSettings();
        // The dismiss call in refreshSettings is posted to the UI thread and cannot run until
        // onCreate returns, so it always comes after this show.
        LoadingDialog.showLoading(RecorderActivity.this, getString(R.string.string_loading_dialog), false);
        inputDialog = new InputDialog(this, this);
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the bound fields to null, then stops any settings query still in flight.
        ButterKnife.unbind(this);
        if (workerThread != null) {
            workerThread.stopRequest();
            workerThread = null;
        }
    }

    private RequestThread workerThread = null;

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, because onConfirm removes the listener before it
        // changes the network.
        NVTKitModel.setWifiEventListener(wifiEventHandler);
        // While the phone reports its Wi-Fi AP state as enabled, the SSID and password rows are
        // hidden.
        if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
            rlSsid.setVisibility(View.GONE);
            rlpwd.setVisibility(View.GONE);
        }
    }
}
