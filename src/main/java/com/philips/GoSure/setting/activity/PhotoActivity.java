/*
 * Shows and changes the camera's photo settings: capture size, WDR on/off and EV. Each onResume
 * rebuilds the views and, when the device is connected, registers wifiEventHandler and runs
 * refreshDeviceStatus. refreshDeviceStatus reads the device status map on a worker thread and then
 * updates the labels and toggle on the UI thread. The handler turns device event strings of the
 * form "code&arg" into setting changes, and the exact string "6" into a power-off exit. wdrEnabled
 * is shared between worker threads and the UI, and toggleListening lets the UI mirror the device
 * without sending a command back. onPause asks the device to save all settings.
 */
package com.philips.GoSure.setting.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.ProfileItem;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.base.BaseActivity;
import com.zcw.togglebutton.ToggleButton;

import java.util.Map;

public class PhotoActivity extends BaseActivity {

    private String logTag = "PhotoActivity";
    private TextView tvPhotoSize, tvPhotoEv;
    private RelativeLayout rlPhotoSize;
    private RelativeLayout rlPhotoEv;
    private ToggleButton tbPhotoWdr;
    /**
     * Mirrors the device's WDR state. refreshDeviceStatus writes it from status key 2004, the
     * toggle worker flips it under a lock on the activity, and the handler reads it to decide
     * whether a device request needs any change.
     */
    private boolean wdrEnabled = false;
    /**
     * While false, the toggle listener ignores changes, so syncing the toggle to the device state
     * does not send setMovieWDR back to the device.
     */
    private boolean toggleListening = true;
    /**
     * Index into ProfileItem.list_movie_ev, taken from status key 2005. It falls back to 0 when
     * that value is not a number.
     */
    private int evIndex = 0;
    /**
     * Receives device event strings once NVTKitModel.setWifiEventListener registers it in
     * onResume. Each message's obj is read through toString.
     */
    private Handler wifiEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            String receiveMsg = msg.obj.toString();
            // Splits an event such as "130&2" into received[0]="130" (the code) and
            // received[1]="2" (the argument).
            if (Util.isContainExactWord(receiveMsg, "&")) {
                String[] received = receiveMsg.split("&");

                // Maps the string code to a small status first. Any code not listed stays -1 and
                // ends in the default branch.
                int intStatus = -1;
                switch (received[0]) {
                    case "100":
                        intStatus = 0;
                        break;
                    case "101":
                        intStatus = 1;
                        break;
                    case "102":
                        intStatus = 2;
                        break;
                    case "130":
                        intStatus = 3;
                        break;
                    case "140":
                        intStatus = 4;
                        break;
                    case "170":
                        intStatus = 5;
                        break;
                    case "180":
                        intStatus = 6;
                        break;
                }

                switch (intStatus) {
                    case 0:
                        // Code 100 closes this screen.
                        finish();
                        break;
                    case 1:
                        Log.e(logTag, "Auto test SSID not implemented");
                        break;
                    case 2:
                        Log.e(logTag, "Auto test PWD not implemented");
                        break;
                    case 3:
                        // Code 130 carries a capture-size index. setPhotoSize applies it and
                        // reports autoTestDone itself.
                        setPhotoSize(Integer.parseInt(received[1]));

                        break;
                    case 4:
                        // WDR on/off requested by the device
                        if (received[1].equals("1")) {
                            // If WDR is already in the requested state, the code only reports
                            // done. Otherwise it flips the toggle with toggleListening true, so
                            // onToggle sends setMovieWDR and reports done.
                            if (wdrEnabled) {
                                // autoTestDone runs on a new thread, like every other NVTKitModel
                                // call in this class.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                tbPhotoWdr.toggleOn();
                            }
                        } else if (received[1].equals("0")) {
                            if (!wdrEnabled) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                tbPhotoWdr.toggleOff();
                            }
                        }

                        break;
                    // Codes 170 and 180 are recognised but do nothing, and unlike unknown codes
                    // they do not report autoTestDone.
                    case 5:
                        break;
                    case 6:
                        break;
                    default:
                        // Only reached for unrecognised codes (status -1). Those are acknowledged
                        // with autoTestDone so the device is not left waiting.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                NVTKitModel.autoTestDone();
                            }
                        }).start();
                        break;
                }

            } else if (receiveMsg.equals(String.valueOf(6))) {
                //power_konkey事件，通知APP退出
                Log.e("VideoFragmert", "poweroff");
                // Only the exact string "6" counts; "6&..." takes the branch above. Heartbeat
                // stops and ConnectErrorActivity opens with isPoweroff set.
                Toast.makeText(PhotoActivity.this, R.string.string_poweroff, Toast.LENGTH_LONG).show();
                //停止心跳
                SocketHBModel.stopSocketHB();
                Intent intent = new Intent(PhotoActivity.this, ConnectErrorActivity.class);
                intent.putExtra("isPoweroff", true);
                startActivity(intent);

            }
        }

    };

    /**
     * Applies a capture size by index and shows the loading state while it runs.
     * list_capturesize_index supplies the value sent to the device and list_capturesize the label
     * at the same position, so the two lists must stay parallel. Unlike the user dialog path, it
     * also reports autoTestDone at the end.
     */
    private void setPhotoSize(final int index) {
        setLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null reply means the command failed. It is only logged; the label is still
                // updated.
                if (null == NVTKitModel.setPhotoSize(ProfileItem.list_capturesize_index.get(index)))
                    Log.e(logTag, "capturesize fail");
                setLoading(false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvPhotoSize.setText(ProfileItem.list_capturesize.get(index));
                    }
                });
                NVTKitModel.autoTestDone();
            }
        }).start();
    }

    /**
     * Queries the device status map on a worker thread. Key 1002 is the capture-size index, 2004
     * is WDR ("1" means on) and 2005 is the EV index. After a 500 ms wait it applies the toggle
     * and EV label on the UI thread and clears the loading state that onResume set.
     */
    private void refreshDeviceStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = NVTKitModel.qryDeviceStatus();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    final String value = entry.getValue();

                    switch (key) {
                        case "1002":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The size label is posted to the UI thread at once. WDR and
                                    // EV are only stored here and shown after the loop.
                                    tvPhotoSize.setText(ProfileItem.list_capturesize.get(Integer.valueOf(value)));
                                }
                            });
                            break;
                        case "2004":
                            wdrEnabled = value.equals("1");
                            break;
                        case "2005":
                            try {
                                evIndex = Integer.valueOf(value);
                            } catch (NumberFormatException e) {
                                evIndex = 0;
                            }
                            break;
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                        // Mutes the listener around toggleOn/toggleOff so that showing the device
                        // state does not echo a setMovieWDR command.
                        toggleListening = false;
                        if (wdrEnabled) {
                            tbPhotoWdr.toggleOn();
                        } else if (!wdrEnabled) {
                            tbPhotoWdr.toggleOff();
                        }
                        toggleListening = true;

                        String evShowText = "";
                        // An EV index outside list_movie_ev, for example 5 against a 3-item list,
                        // leaves the label empty.
                        try {
                            evShowText = ProfileItem.list_movie_ev.get(evIndex);
                        } catch (Exception e) {
                            evShowText = "";
                        }
                        tvPhotoEv.setText(evShowText);
                    }
                });

            }
        }).start();

    }


    /**
     * Called from every onResume, so the views are looked up again and each listener is replaced
     * rather than added.
     */
    public void initViews() {
        rlPhotoSize = (RelativeLayout) findViewById(R.id.rl_photo_size);
        tvPhotoSize = (TextView) findViewById(R.id.tv_photo_size);
        tbPhotoWdr = (ToggleButton) findViewById(R.id.tb_photo_wdr);

        rlPhotoSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog items come from list_capturesize. The chosen position "which" indexes
                // list_capturesize_index for the device value.
                final ArrayAdapter<String> lcdAdapter = new ArrayAdapter<String>(PhotoActivity.this, android.R.layout.simple_spinner_item, ProfileItem.list_capturesize);
                AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoActivity.this);
                dialog.setTitle("photo size");
                dialog.setAdapter(lcdAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int which) {
                        setLoading(true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (null == NVTKitModel.setPhotoSize(ProfileItem.list_capturesize_index.get(which)))
                                    Log.e(logTag, "capturesize fail");
                                setLoading(false);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvPhotoSize.setText(ProfileItem.list_capturesize.get(which));
                                    }
                                });
                            }
                        }).start();
                        // The dialog closes right away while the command keeps running on its
                        // thread.
                        dialogInterface.dismiss();
                    }
                });
                dialog.create().show();
            }
        });

        // The "on" argument is not used. The worker flips wdrEnabled instead and sends the
        // matching setMovieWDR, under a lock on the activity so two quick toggles run one after
        // another. wdrEnabled changes even when the command returns null.
        tbPhotoWdr.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (toggleListening) {
                    setLoading(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String commandSuccessed = null;
                            synchronized (PhotoActivity.this) {
                                if (wdrEnabled) {
                                    commandSuccessed = NVTKitModel.setMovieWDR(false);
                                    wdrEnabled = false;
                                } else {
                                    commandSuccessed = NVTKitModel.setMovieWDR(true);
                                    wdrEnabled = true;
                                }
                            }
                            if (null == commandSuccessed)
                                Log.e(logTag, "movie_hdr fail");
                            setLoading(false);
                            // The done report is sent for user toggles too, not only for
                            // device-requested ones.
                            NVTKitModel.autoTestDone();
                        }
                    }).start();
                }
            }
        });

        rlPhotoEv = (RelativeLayout) findViewById(R.id.rl_photo_ev);
        rlPhotoEv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the size dialog: list_movie_ev gives the labels and
                // list_movie_ev_index gives the value sent to the device for the chosen position.
                final ArrayAdapter<String> evAdapter = new ArrayAdapter<String>(PhotoActivity.this, android.R.layout.simple_spinner_item, ProfileItem.list_movie_ev);
                AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoActivity.this);
                dialog.setTitle("Set EV");
                dialog.setAdapter(evAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int which) {
                        setLoading(true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String commandSuccess = null;

                                // Any exception thrown by the lookup or the command leaves
                                // commandSuccess null, which leads to the failure log below.
                                try {
                                    commandSuccess = NVTKitModel.setMovieEV(ProfileItem.list_movie_ev_index.get(which));
                                } catch (Exception e) {
                                }

                                if (null == commandSuccess)
                                    Log.e(logTag, "capturesize fail");
                                setLoading(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvPhotoEv.setText(ProfileItem.list_movie_ev.get(which));
                                    }
                                });
                            }
                        }).start();
                        dialogInterface.dismiss();
                    }
                });
                dialog.create().show();
            }
        });
        // tvPhotoEv is looked up last. It is only used inside callbacks, which run after initViews
        // returns.
        tvPhotoEv = (TextView) findViewById(R.id.tv_photo_ev);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are not bound here; initViews runs in onResume instead.
        setContentView(R.layout.activity_photo);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen asks the device to save all settings on a RequestThread, off the UI
        // thread.
        new RequestThread(new Runnable() {
            public void run() {
                NVTKitModel.devSaveAllSettings();
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initViews();
        // Only a connected device gets the event handler, the loading state and a status query.
        // Otherwise the views are built but show no device values.
        if (DeviceConfig.getInstance().getConnectionState() == DeviceConfig.ConnectionState.CONNECTED) {
            NVTKitModel.setWifiEventListener(wifiEventHandler);
            //qry device status
            setLoading(true);
            refreshDeviceStatus();
        }
    }
}
