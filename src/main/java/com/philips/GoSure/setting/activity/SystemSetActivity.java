/*
 * Runs the system settings screen: the firmware version, a clock refreshed every 600 ms, and an
 * over-the-air update entry. onCreate asks the camera for its status on a background thread and
 * parses the XML reply into otaCode and otaFileName, which the upload needs later. Tapping the
 * setup row compares the device firmware with stored OtaCheck and FileInfo records on a worker
 * thread. The outcome travels as message 2, 3 or 4 to messageHandler, and message 4 opens a
 * DownloadDialog whose otaCallback renames the downloaded file and uploads it to the device.
 * eventHandler handles device events (auto-test commands, power-off and connection timeout) unless
 * isUpdating is set.
 */
package com.philips.GoSure.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.dao.DaoFactory;
import com.orm.dao.DbException;
import com.orm.dao.Logs;
import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.helper.NumberFormatUtil;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.home.dialog.DownloadDialog;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.base.BaseActivity;
import com.philips.GoSure.upload.FileInfo;
import com.philips.GoSure.upload.FileUploader;
import com.philips.GoSure.upload.OtaCheck;
import com.philips.GoSure.upload.UploadCallback;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SystemSetActivity extends BaseActivity {
    private RelativeLayout versionLayout;
    private TextView versionText;
    private RelativeLayout dateLayout;
    private TextView dateText;
    private RelativeLayout setupLayout;
    /**
     * Written by loadFirmwareVersion on a background thread and read by the setup click handler;
     * it stays null until the first query answers.
     */
    private String firmwareVersion;
    /**
     * currentVersion, deviceVersion and baseVersion are all set from firmwareVersion when the
     * setup row is tapped. The last two hold the part before ".V".
     */
    private String currentVersion;
    private String deviceVersion;
    private String baseVersion;
    /**
     * Set only when message 4 arrives, together with the matching stored file record in
     * otaFileInfo.
     */
    private DownloadDialog otaDialog;
    private FileInfo otaFileInfo;

    private String TAG = "SystemSetActivity";
    /**
     * The path ends with a separator, so "GoSureOTA/" plus a file name can be appended directly.
     */
    private String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator;
    private String pushResponse;
    /**
     * otaCode and otaFileName stay null when the status reply cannot be parsed. In that case the
     * upload callback reports failure instead of uploading.
     */
    private String otaCode;
    private String otaFileName;
    private int retryCount = 3;
    /**
     * While this is true, eventHandler drops every device event after logging it.
     */
    private boolean isUpdating=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_set);
        initViews();
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                pushResponse = CameraCommands.checkStatus();
                Log.e("OTA", "pushPash" + pushResponse);
                // The reply is XML. Only a reply whose Status element is "0" yields an address.
                String ota = parseOtaResponse(pushResponse);
                if (ota != null) {
                    // the address up to its last "/" is the upload code, the rest is the file name
                    otaCode = ota.substring(0, ota.lastIndexOf("/") + 1);
                    // For "http://127.0.0.1:8080/FW.bin", the code is "http://127.0.0.1:8080/" and
                    // the file name "FW.bin".
                    otaFileName = ota.substring(ota.lastIndexOf("/") + 1);
                }
            }
        }).start();
        // The first time is shown at once. timeHandler then reposts message 1 every 600 ms until
        // onDestroy removes it.
        String currentTime = getCurrentTime();
        dateText.setText(currentTime);
        timeHandler.sendEmptyMessageDelayed(1, 600);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing message 1 ends the self-reposting clock loop; without it, the handler would
        // keep touching the destroyed views.
        timeHandler.removeMessages(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events stop being delivered here. Settings are then saved in the background and any
        // progress indicator is hidden, because a pending request's callback may no longer hide
        // it.
        NVTKitModel.removeWifiEventListener();
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                NVTKitModel.devSaveAllSettings();
            }
        }).start();
        showProgress(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The firmware version is loaded only while the camera is connected, so firmwareVersion
        // stays null otherwise and the setup row does nothing.
        if (DeviceConfig.getInstance().getConnectionState() == DeviceConfig.ConnectionState.CONNECTED) {
            NVTKitModel.setWifiEventListener(eventHandler);
            showProgress(true);
            loadFirmwareVersion();
        }
    }

    /**
     * Formats the current time with the pattern year-month-day and 24-hour hours, minutes and
     * seconds, in the default time zone.
     */
    private String getCurrentTime() {
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(currentTime);
        return formatter.format(date);
    }

    /**
     * The device call runs in the background. The text changes only when a version is returned,
     * but the progress indicator is hidden either way.
     */
    private void loadFirmwareVersion() {
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                firmwareVersion = NVTKitModel.qryFWVersion();
                SystemSetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (firmwareVersion != null) {
                            versionText.setText(firmwareVersion);
                        }
                        showProgress(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Any non-null reply from the reset request counts as done. The views are rebound on the UI
     * thread and the screen is finished from the worker thread.
     */
    private void factoryReset() {
        showProgress(true);
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                final String result1 = NVTKitModel.devSysReset();
                if (result1 != null) {
                    SystemSetActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initViews();
                        }
                    });
                    SystemSetActivity.this.finish();
                }
            }
        }).start();
    }

    /**
     * External general and parameter entities are turned off before parsing. The method returns
     * the trimmed text of the root's "String" child only when its "Status" child is "0". A null
     * input, malformed XML or a missing Status element is caught and gives null.
     */
    public String parseOtaResponse(String result) {
        String otaResponse = null;
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(new StringReader(result));
            Element se2 = doc.getRootElement();
            String status = se2.elementTextTrim("Status");
            if (status.equals("0")) {
                otaResponse = se2.elementTextTrim("String");
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return otaResponse;
    }

    public void initViews() {
        versionLayout = (RelativeLayout) findViewById(R.id.rl_sys_versions);
        versionText = (TextView) findViewById(R.id.tv_sys_versions);
        dateLayout = (RelativeLayout) findViewById(R.id.rl_sys_date);
        dateText = (TextView) findViewById(R.id.tv_sys_date);
        setupLayout = (RelativeLayout) findViewById(R.id.rl_setup);
        // The setup row is visible only when the default locale is exactly zh_CN, and it is always
        // hidden for DEVICE_730I whatever the locale.
        if ("zh_CN".equals(Locale.getDefault().toString())) {
            setupLayout.setVisibility(View.VISIBLE);
        } else {
            setupLayout.setVisibility(View.GONE);
        }
        if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_730I) {
            setupLayout.setVisibility(View.GONE);
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        String year = Integer.toString(c.get(Calendar.YEAR));
        String month = String.format("%02d", c.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
        String hour = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", c.get(Calendar.MINUTE));
        String second = String.format("%02d", c.get(Calendar.SECOND));
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        setupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the access point disabled, message 2 shows the check-network toast and no
                // version check starts.
                if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
                    Message msg = new Message();
                    msg.what = 2;
                    messageHandler.sendMessage(msg);
                } else {
                    showProgress(true);
                    // The check needs a firmware version that has already been loaded. Otherwise
                    // only the progress indicator is hidden.
                    if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
                        currentVersion = firmwareVersion;
                        // The version is expected to contain ".V". For "ABC.V1.5", the prefix
                        // "ABC" becomes both deviceVersion and baseVersion.
                        String customer = firmwareVersion.substring(0, firmwareVersion.indexOf(".V"));
                        deviceVersion = customer;
                        baseVersion = customer;
                        // Database reads and the record search run on a plain thread. Results go
                        // back to the UI only through messageHandler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<OtaCheck> lo2 = null;
                                try {
                                    // A DbException leaves the list null, which is handled the
                                    // same as an empty list: message 2.
                                    lo2 = loadFirmwareList();
                                    Logs.LogWriter.log("OTACheck", lo2.toString());
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                if (lo2 != null && lo2.size() != 0) {
                                    for (int a = 0; a < lo2.size(); a++) {
                                        OtaCheck fw = lo2.get(a);
                                        Logs.LogWriter.log("Device", deviceVersion);
                                        Log.d("ghb", deviceVersion+"====="+lo2.get(a).getVersion());
                                        // Only records whose version equals the device prefix are
                                        // checked further. Others are skipped, and the loop goes
                                        // on to the next record.
                                        if (lo2.get(a).getVersion().equals(deviceVersion)) {
                                            // compare the version numbers following ".V", part
                                            // by part, so 1.10 is above 1.9
                                            if (NumberFormatUtil.compareVersions(lo2.get(a).getFileUrl().toString().substring(lo2.get(a).getFileUrl().toString().indexOf(".V") + 2, lo2.get(a).getFileUrl().toString().length()), currentVersion.substring(currentVersion.toString().indexOf(".V") + 2, currentVersion.length())) <= 0) {
                                                // A matching record that is not newer than the
                                                // running firmware ends the search with message 3,
                                                // the already-latest toast.
                                                showProgress(false);
                                                Message msg = new Message();
                                                msg.what = 3;
                                                messageHandler.sendMessage(msg);
                                                return;
                                            } else {
                                                // A newer entry (e.g. 1.6 against 1.5) searches the
                                                // stored files. Each name's part before its first
                                                // "." (e.g. "ABC" in "ABC.bin") is compared to
                                                // baseVersion. The first match posts message 4 and
                                                // is the one left in otaFileInfo.
                                                DaoFactory daoFactory = DaoFactory.of(FileInfo.class);
                                                try {
                                                    List<FileInfo> lo1 = daoFactory.findAll();
                                                    Logs.LogWriter.log("FileInfo", lo1.toString());
                                                    for (int i = 0; i < lo1.size(); i++) {
                                                        String ota = lo1.get(i).getName().substring(0, lo1.get(i).getName().indexOf("."));
                                                        Log.e("ghb", baseVersion+"2====="+ota);
                                                        if (ota.equals(baseVersion)) {
                                                            showProgress(false);
                                                            otaFileInfo = lo1.get(i);
                                                            Message msg = new Message();
                                                            msg.what = 4;
                                                            messageHandler.sendMessage(msg);
                                                            return;
                                                        }
                                                    }
                                                } catch (DbException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Reached when no record matched, or when newer records
                                    // matched but no stored file carried the same prefix. Both
                                    // cases show the check-network toast.
                                    showProgress(false);
                                    Message msg = new Message();
                                    msg.what = 2;
                                    messageHandler.sendMessage(msg);
                                } else {
                                    showProgress(false);
                                    Message msg = new Message();
                                    msg.what = 2;
                                    messageHandler.sendMessage(msg);
                                }
                            }
                        }).start();
                    } else {
                        showProgress(false);
                    }
                }
            }
        });
    }

    /**
     * Returns every stored OtaCheck record. Read failures are passed to the caller as DbException.
     */
    public List<OtaCheck> loadFirmwareList() throws DbException {
        DaoFactory daoFactory = DaoFactory.of(OtaCheck.class);
        List<OtaCheck> lo2 = daoFactory.findAll();
        return lo2;
    }

    /**
     * Moves the downloaded file, named after otaFileInfo, to otaFileName in the same GoSureOTA
     * folder. It returns true only when the source exists, is not empty and the rename succeeds.
     * otaFileInfo must already be set, which happens just before message 4.
     */
    public boolean isOtaFileReady(){
        File oldFile = new File(storageDir + "GoSureOTA/" + otaFileInfo.getName());
        File newFile = new File(storageDir + "GoSureOTA/" + otaFileName);
        if(oldFile.exists()){
            if(oldFile.length() > 0){
                return oldFile.renameTo(newFile);
            }
        }
        return false;
    }

    /**
     * Handles only message 1. Each run shows the time and schedules the next run, so exactly one
     * clock message is pending at a time.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String currentTime = getCurrentTime();
                    dateText.setText(currentTime);
                    timeHandler.sendEmptyMessageDelayed(1, 600);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps the results of the setup check to the UI: 2 shows the check-network toast, 3 the
     * already-latest toast, and 4 opens the download dialog for otaFileInfo with otaCallback.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Toast.makeText(SystemSetActivity.this, R.string.string_check_network, Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(SystemSetActivity.this, R.string.string_ota_new, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    otaDialog = new DownloadDialog(SystemSetActivity.this, otaFileInfo, otaCallback);
                    otaDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Uses a different command mapping from the SD card screen: 170 and 180 both run a factory
     * reset, 100 closes the screen, and any other code reports the auto-test as done. Messages
     * must carry a non-null obj.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int currentEvent = 0;
            String eventString;
            eventString = msg.obj.toString();
            DebugLog.error(TAG,"eventHandler info:"+eventString);
            if(isUpdating){
                DebugLog.error(TAG,"isupdating"+eventString);
                return;
            }
            // The first field before "&" selects the command. For example, "170&0" maps to event 3
            // and starts factoryReset.
            if (Util.isContainExactWord(eventString, "&")) {
                String[] temp = eventString.split("&");
                switch (temp[0]) {
                    case "101":
                        currentEvent = 1;
                        break;
                    case "102":
                        currentEvent = 2;
                        break;
                    case "170":
                        currentEvent = 3;
                        break;
                    case "180":
                        currentEvent = 4;
                        break;
                    case "100":
                        currentEvent = 5;
                        break;
                    default:
                        currentEvent = -1;
                        break;
                }
                switch (currentEvent) {
                    case 1:
                        Log.e(TAG, "Auto test SSID not implemented");
                        break;
                    case 2:
                        Log.e(TAG, "Auto test PWD not implemented");
                        break;
                    case 5:
                        finish();
                        break;
                    case 3:
                        factoryReset();
                        break;
                    case 4:
                        factoryReset();
                        break;
                    // Case 0 shares the default branch, because every code path above assigns a
                    // non-zero event.
                    case 0:
                    default:
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                NVTKitModel.autoTestDone();
                            }
                        }).start();
                        break;
                }
            } else if (eventString.equals(String.valueOf(6))) {
                // device powered off
                Toast.makeText(SystemSetActivity.this, R.string.string_poweroff, Toast.LENGTH_LONG).show();
                Log.e("ConnectErrorAcitvitysys", "poweroff");
                // The heartbeat stops before the error screen opens with isPoweroff set. This
                // screen itself is not finished.
                SocketHBModel.stopSocketHB();
                Intent intent = new Intent(SystemSetActivity.this, ConnectErrorActivity.class);
                intent.putExtra("isPoweroff", true);
                startActivity(intent);
            } else if (eventString.equals(String.valueOf(-1001))) {
                // connection timed out: try to reconnect
                Log.e("ConnectErrorAcitvitysys", "timeout");
                showProgress(true);
                // After a 300 ms pause, a reconnection is tried in the background. If it fails,
                // the Wi-Fi list screen opens so the user can pick a network.
                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        boolean result = DeviceConnector.getInstance().connect(MyApplication.getAppContext(), true);
                        showProgress(false);
                        if (!result) {
                            Intent intent = new Intent(SystemSetActivity.this, WifiListActivity.class);
                            startActivity(intent);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * After the download, the file is renamed to otaFileName and sent to the device with otaCode.
     * On success, recording stops and the connection-error screen opens with "update" set.
     */
    UploadCallback otaCallback = new UploadCallback() {

        @Override
        public void onUploadFinished() {
            // The rename is tried last, so it runs only when both the upload address and the
            // target name were parsed from the status reply. If any condition fails, the failure
            // toast is shown.
            if(otaFileName != null && otaCode != null && isOtaFileReady()){
                showProgress(true);
                // The renamed file is uploaded to the address taken from the status reply. The
                // listener callbacks switch to the UI thread before touching views.
                FileUploader uploader = new FileUploader(otaCode,
                        storageDir + "GoSureOTA/" + otaFileName,
                        new FileUploader.UploadListener() {
                            @Override
                            public void onSuccess() {
                                DebugLog.debug(TAG, "onSuccess()");
                                // Recording is stopped before the success toast and before the
                                // error screen opens with the "update" flag.
                                CameraCommands.stopRecording();
                                SystemSetActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SystemSetActivity.this, R.string.string_ota, Toast.LENGTH_LONG).show();
                                        showProgress(false);
                                        Intent intent = new Intent(SystemSetActivity.this, ConnectErrorActivity.class);
                                        intent.putExtra("update",true);
                                        startActivity(intent);
                                        Log.e(TAG,"startConnectError");
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // A failed upload hides the progress indicator and shows the
                                // failure toast. The renamed file is left in place.
                                showProgress(false);
                                Log.d(TAG, "onFailure()");
                                SystemSetActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SystemSetActivity.this, R.string.string_ota_failed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                uploader.start2();

            }else{
                SystemSetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        Toast.makeText(SystemSetActivity.this, R.string.string_ota_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
    };


}
