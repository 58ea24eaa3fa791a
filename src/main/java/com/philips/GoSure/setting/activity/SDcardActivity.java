/*
 * Shows the SD card status of a connected camera and lets the user format the card. On each resume
 * the views are bound again. If the camera is connected, eventHandler is registered for device
 * events and the card status is queried on a background RequestThread, with the answer applied on
 * the UI thread. Formatting, started from a confirmation dialog or by an auto-test event, runs the
 * device call in the background and reports the result in a dialog. onPause unregisters the
 * listener, drops queued events and saves the device settings, so events and the progress state
 * live only between resume and pause.
 */
package com.philips.GoSure.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.FileListCache;
import com.philips.GoSure.R;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.view.ConfirmDialog;
import com.philips.GoSure.home.view.NoticeDialog;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.base.BaseActivity;

public class SDcardActivity extends BaseActivity {

    private TextView statusText;
    private TextView formatButton;
    private Context context;

    private String TAG = "SDcardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard);
        context = this;
    }

    @Override
    protected void onPause() {
        // The listener is cleared before the queued messages are removed, so no new event can
        // arrive after the queue is emptied.
        super.onPause();
        NVTKitModel.setWifiEventListener(null);
        eventHandler.removeCallbacksAndMessages(null);
        // Saving settings is a device request, so it runs off the UI thread and is not awaited
        // before the screen pauses.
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
        // Views and the click listener are bound on every resume, not in onCreate, so each return
        // to the screen installs a fresh format listener.
        initViews();
        // When the camera is not connected, no events are received and the status text keeps its
        // layout default.
        if (DeviceConfig.getInstance().getConnectionState() == DeviceConfig.ConnectionState.CONNECTED) {
            NVTKitModel.setWifiEventListener(eventHandler);
            showProgress(true);
            refreshCardStatus();
        }
    }

    public void initViews() {
        formatButton = (TextView) findViewById(R.id.tv_sd_format);
        statusText = (TextView) findViewById(R.id.tv_sd_input);

        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeDialog.NoticeListener listener = new NoticeDialog.NoticeListener() {
                    @Override
                    public void onConfirm() {
                        formatSdCard();
                    }
                };
                final NoticeDialog dialog = new NoticeDialog(SDcardActivity.this, listener, R.string.string_dialog_format);
                dialog.show();
            }
        });
    }

    /**
     * Each message must carry a non-null obj, because its string form is read at once. Strings
     * containing "&" are auto-test commands; the other strings are single numeric event codes.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int currentEvent = 0;
            String eventString;
            eventString = msg.obj.toString();

            // The field before the first "&" selects the command. For example, "150&1" maps to
            // event 3, which formats the card, and "100&..." leaves the event at 0, which closes
            // the screen.
            if (Util.isContainExactWord(eventString, "&")) {
                String[] temp = eventString.split("&");
                switch (temp[0]) {
                    case "100":
                        break;
                    case "101":
                        currentEvent = 1;
                        break;
                    case "102":
                        currentEvent = 2;
                        break;
                    case "150":
                        currentEvent = 3;
                        break;
                    case "170":
                        currentEvent = 4;
                        break;
                    case "180":
                        currentEvent = 5;
                        break;
                    default:
                        currentEvent = -1;
                        break;
                }
                // Codes 170 and 180 are accepted but do nothing. Any code not listed maps to -1
                // and only reports the auto-test as done, on a plain thread.
                switch (currentEvent) {
                    case 0:
                        finish();
                        break;
                    case 1:
                        Log.e(TAG, "Auto test SSID not implemented");
                        break;
                    case 2:
                        Log.e(TAG, "Auto test PWD not implemented");
                        break;
                    case 3:
                        formatSdCard();
                        break;
                    case 4:
                    case 5:
                        break;
                    default:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                NVTKitModel.autoTestDone();
                            }
                        }).start();
                        break;
                }
            } else if (eventString.equals(String.valueOf(9))) {
                // SD card inserted
                NVTKitModel.isRecAble = true;
                // A card-inserted event re-queries the device, so the text shows the new card's
                // real state rather than just "inserted".
                refreshCardStatus();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (eventString.equals(String.valueOf(10))) {
                // SD card removed
                NVTKitModel.isRecAble = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(R.string.sd_removed);

                    }
                });
            } else if (eventString.equals(String.valueOf(1))) {
                // Event 1 closes this screen without any other handling.
                finish();
            } else if (eventString.equals(String.valueOf(6))) {
                // device powered off
                Log.e("VideoFragmert","poweroff");
                // The power-off toast is shown before the heartbeat stops and the error screen
                // opens.
                Toast.makeText(SDcardActivity.this,R.string.string_poweroff,Toast.LENGTH_LONG).show();
                // The heartbeat stops before the connection-error screen opens with isPoweroff set. This screen
                // is not finished here.
                SocketHBModel.stopSocketHB();
                Intent intent = new Intent(SDcardActivity.this,ConnectErrorActivity.class);
                intent.putExtra("isPoweroff",true);
                startActivity(intent);
            }
        }
    };

    /**
     * The progress indicator is shown at once and is hidden on the UI thread after the device
     * answers, whatever the result.
     */
    private void formatSdCard() {
        showProgress(true);

        new RequestThread(new Runnable() {
            @Override
            public void run() {
                // The argument "1" is passed to the device unchanged. Only the exact reply
                // "success" counts as a successful format; null or any other text leads to the
                // failure dialog.
                final String result = NVTKitModel.devFormatStorage("1");

                if (result != null && result.equals("success")) {
                    // The cached file list is cleared only after a successful format, on the
                    // worker thread, before any dialog appears.
                    FileListCache.setFileList(null);
                }
                SDcardActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (result != null && result.equals("success")) {
                            ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                }
                            };
                            final ConfirmDialog dialog = new ConfirmDialog(SDcardActivity.this, listener, R.string.string_format_succeed);
                            dialog.show();
                        }else{
                            ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                }
                            };
                            ConfirmDialog cd = new ConfirmDialog(SDcardActivity.this, listener, R.string.string_format_failed);
                            // The failure dialog relabels its single button with the cancel text.
                            cd.setConfirmText(R.string.common_cancel);
                            cd.show();
                        }
                        showProgress(false);

                        // The format_finish broadcast is sent after both success and failure, so
                        // receivers must not assume the card was formatted.
                        Intent intent = new Intent("com.philips.GoSure.MyApplication.format_finish");
                        sendBroadcast(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * The device answer is a status code string. "0", "1" and "2" are card presence or lock
     * states, and "3024" to "3029" are disk or format conditions, each mapped to one message. A
     * null answer shows the disk-error text. A code not listed leaves the previous text in place
     * but still hides the progress indicator.
     */
    private void refreshCardStatus() {

        new RequestThread(new Runnable() {
            @Override
            public void run() {
                final String result3 = NVTKitModel.qryCardStatus();
                SDcardActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result3 == null) {
                            statusText.setText(R.string.sd_disk_error);
                            showProgress(false);
                        } else {
                            Log.e(TAG, "result3 = " + result3);
                            switch (result3) {
                                case "0":
                                    statusText.setText(R.string.sd_removed);
                                    break;
                                case "1":
                                    statusText.setText(R.string.sd_insert);
                                    break;
                                case "2":
                                    statusText.setText(R.string.sd_locked);

                                    break;
                                case "3024":
                                    statusText.setText(R.string.sd_disk_error);
                                    break;
                                case "3025":
                                    statusText.setText(R.string.sd_unknown_format);
                                    break;
                                case "3026":
                                    statusText.setText(R.string.sd_unformatted);

                                    break;
                                case "3027":
                                    statusText.setText(R.string.sd_not_init);

                                    break;
                                case "3028":
                                    statusText.setText(R.string.sd_init);

                                    break;
                                case "3029":
                                    statusText.setText(R.string.sd_num_full);

                                    break;
                            }
                            showProgress(false);
                        }
                    }
                });

            }
        }).start();

    }
}
