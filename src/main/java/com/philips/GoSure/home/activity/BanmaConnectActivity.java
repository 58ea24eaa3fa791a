/*
 * Screen where the user enters an SSID, a password and a code and sends them to the camera. Text
 * watchers keep the set button disabled until all three fields are non-blank. Pressing the button
 * copies the inputs into the ssid, password and code fields and starts setTask, which calls
 * CameraCommands.setWifiCredentials off the UI thread. On the result "success" it turns on
 * auto-record, finishes this screen and opens the Wi-Fi list. NVTKitModel Wi-Fi events reach
 * eventHandler only while the activity is resumed, because onResume registers it and onPause
 * removes it.
 */
package com.philips.GoSure.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.AdrUtil;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.base.BaseActivity;

public class BanmaConnectActivity extends BaseActivity {
    /**
     * Built once in initTasks after the views exist; onDestroy stops each task and clears the
     * reference.
     */
    private RequestThread setTask;
    private RequestThread changeModeTask;
    private RequestThread updateTask;

    private TextView setButton;
    private TextView changeModeView;

    // Wifi Setting
    private String ssid = null;
    /**
     * ssid, password and code hold the last values read from the inputs. They are written on the
     * UI thread and read by setTask on its own thread, so the button refreshes them right before
     * starting the task.
     */
    private String password = null;
    private String code = null;


    /**
     * Looked up in initViews; the watcher and the button read them, and each edit re-reads all
     * three.
     */
    private EditText ssidInput = null;
    private EditText passwordInput = null;
    private EditText codeInput = null;

    /**
     * Receives NVTKitModel Wi-Fi events only while resumed. msg.obj is turned into a string and
     * compared, so only 6, -1001 and -1002 lead to an action; any other code is ignored, and
     * msg.obj must be non-null for toString to succeed.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgStr = msg.obj.toString();
            // Code 6 shows the power-off toast, stops the heartbeat and opens the connection-error screen with
            // isPoweroff set to true.
            if (String.valueOf(6).equals(msgStr)) {
                Toast.makeText(BanmaConnectActivity.this,
                        R.string.string_poweroff, Toast.LENGTH_LONG).show();
                SocketHBModel.stopSocketHB(); // 停止心跳包
                Intent intent = new Intent(BanmaConnectActivity.this,
                        ConnectErrorActivity.class);
                intent.putExtra("isPoweroff", true);
                startActivity(intent);
            } else if (String.valueOf(-1001).equals(msgStr)) {
                // For -1001 a reconnect is tried on a background thread after a 300 ms pause. On
                // success the spinner just closes; on failure the Wi-Fi list opens.
                new RequestThread(new Runnable() {

                    @Override
                    public void run() {
                        showLoading(true);
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // connect blocks this worker thread, so every UI change after it is posted
                        // back with runOnUiThread.
                        boolean isConnect = DeviceConnector.getInstance()
                                .connect(MyApplication.getAppContext(), true);
                        if (isConnect) {
                            BanmaConnectActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                }
                            });
                        } else {
                            BanmaConnectActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                    Intent intent = new Intent(
                                            BanmaConnectActivity.this, WifiListActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }).start();
            } else if (String.valueOf(-1002)
                    .equals(msgStr)) {
                // For -1002 the Wi-Fi list opens at once, with no reconnect attempt.
                Intent intent = new Intent(BanmaConnectActivity.this,
                        WifiListActivity.class);
                startActivity(intent);
            }
        }

    };

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // Runs for each edit in any of the three inputs and recomputes the button state from all
        // three, so clearing any one field disables it again. For example, ssid "cam", password ""
        // and code "1" leave the button disabled.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ssid = ssidInput.getText().toString();
            password = passwordInput.getText().toString();
            code = codeInput.getText().toString();

            boolean isEnable = true;

            if (AdrUtil.isBlank(ssid) || AdrUtil.isBlank(password)
                    || AdrUtil.isBlank(code)) {
                isEnable = false;
            }

            setButton.setEnabled(isEnable);
        }
    };

    private void initViews() {
        setContentView(R.layout.activity_banma_connect);

        ssidInput = (EditText) findViewById(R.id.ssid);
        passwordInput = (EditText) findViewById(R.id.password);
        codeInput = (EditText) findViewById(R.id.code);
        changeModeView = (TextView) findViewById(R.id.change_mode);
        // The change-mode link skips sending credentials: changeModeTask only hides the spinner,
        // finishes this screen and opens the Wi-Fi list.
        changeModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading(true);
                changeModeTask.start();
            }
        });
        setButton = (TextView) findViewById(R.id.set);

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading(true);
                // The fields are re-read at the tap rather than taken from the watcher, so setTask
                // sends exactly what is on screen.
                ssid = ssidInput.getText().toString();
                password = passwordInput.getText().toString();
                code = codeInput.getText().toString();
                setTask.start();
            }
        });

        // The watcher fires only on edits, so the button must start disabled until the user has
        // filled all three fields.
        setButton.setEnabled(false);

        ssidInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        codeInput.addTextChangedListener(inputWatcher);
    }

    /**
     * Called in onCreate after initViews. The click listeners reach these tasks through the
     * fields, so the tasks only need to exist by the first tap.
     */
    private void initTasks() {
        setTask = new RequestThread(new Runnable() {
            @Override
            public void run() {
                // Any result other than "success", including null, keeps the user on this screen
                // with the entered values. The spinner is hidden on both paths.
                if ("success".equals(
                        CameraCommands.setWifiCredentials(ssid, password, code))) {
                    // Auto-record is switched on only after the camera has accepted the
                    // credentials.
                    CameraCommands.setAutoRecord(true);
                    finish();
                    Intent intent = new Intent(BanmaConnectActivity.this, WifiListActivity.class);
                    startActivity(intent);
                }
                showLoading(false);
            }
        });

        changeModeTask = new RequestThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                finish();
                Intent intent = new Intent(BanmaConnectActivity.this, WifiListActivity.class);
                startActivity(intent);
            }
        });

        updateTask = new RequestThread(new Runnable() {
            @Override
            public void run() {
                BanmaConnectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ssidInput.setText(ssid);
                        passwordInput.setText(password);
                        codeInput.setText(code);
                        if (AdrUtil.isBlank(ssid) || AdrUtil.isBlank(password) || AdrUtil.isBlank(code)) {
                            changeModeView.setVisibility(View.GONE);
                        } else {
                            changeModeView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                showLoading(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initTasks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued messages are removed before the handler is dropped, so no pending event runs
        // against a destroyed activity.
        eventHandler.removeCallbacksAndMessages(null);
        eventHandler = null;

        setTask.stopRequest();
        setTask = null;
        changeModeTask.stopRequest();
        changeModeTask = null;
        updateTask.stopRequest();
        updateTask = null;
    }

    @Override
    protected void onPause() {
        // 取消当前页面的 Wifi 连接监听事件
        super.onPause();
        NVTKitModel.removeWifiEventListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 当前页面 Wifi 连接监听事件
        NVTKitModel.setWifiEventListener(eventHandler);
    }
}
