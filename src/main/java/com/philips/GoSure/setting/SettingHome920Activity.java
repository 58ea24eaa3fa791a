/*
 * Shows and edits camera settings over the device's Wi-Fi link: audio, date imprint, EV, WDR,
 * collision sensitivity, LED hint, SD card format and capacity, device Wi-Fi name and password,
 * hotspot switching and firmware update. onCreate builds the views with initViews and starts a
 * worker that runs loadSettings and loadFirmwareVersion. Those methods query the device through
 * NVTKitModel and CameraCommands and post their results to the UI thread. Device calls run on
 * RequestThread or Thread workers, and their results come back through runOnUiThread or the
 * Handler fields. Mirror flags such as audioEnabled are shared by the toggles and
 * wifiEventHandler, which also accepts remote test commands and connection events. The update path
 * runs from the setup row through otaHandler and a download dialog to otaCallback, which uploads
 * the file.
 */
package com.philips.GoSure.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.dao.DaoFactory;
import com.orm.dao.DbException;
import com.orm.dao.Logs;
import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.FinishScanListener;
import com.ntk.util.ProfileItem;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.FileListCache;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.AdrWifiManager;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.NumberFormatUtil;
import com.philips.GoSure.helper.SettingOptions;
import com.philips.GoSure.home.dialog.DownloadDialog;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.home.view.ConfirmDialog;
import com.philips.GoSure.home.view.NoticeDialog;
import com.philips.GoSure.home.view.loading.LoadingDialog;
import com.philips.GoSure.setting.view.InputDialog;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.base.BaseActivity;
import com.philips.GoSure.upload.FileInfo;
import com.philips.GoSure.upload.FileUploader;
import com.philips.GoSure.upload.OtaCheck;
import com.philips.GoSure.upload.UploadCallback;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;
import java.io.StringReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SettingHome920Activity extends BaseActivity implements
        InputDialog.InputCallback {
    private final String tag = "SettingHomeActivity920";
    private ToggleButton videoRecordToggle;
    private ToggleButton videoDateToggle;
    private RelativeLayout photoEvLayout;
    private TextView photoEvText;
    private ListView evListView;
    private ToggleButton photoWdrToggle;
    private TextView sdFormatText;
    private TextView sdInputText;
    private RelativeLayout sysDateLayout;
    private TextView sysDateText;
    private TextView firmwareVersionText;
    private RelativeLayout sysVersionLayout;
    private RelativeLayout sdCapacityLayout;
    private RelativeLayout ssidLayout;
    private RelativeLayout pwdLayout;
    private TextView ssidText;
    private TextView pwdText;
    private TextView restoreText;
    private InputDialog inputDialog;
    private ProgressDialog loadingDialog;
    private TextView recorderText;
    /**
     * Gates the audio, date and WDR toggle listeners. loadSettings clears it while it sets those
     * toggles from device state, so restoring the UI does not send the same values back to the
     * device.
     */
    private boolean uiEnabled = true;
    private TextView sdVideoText;
    private TextView sdPhotoText;
    private TextView sdOtherText;
    private TextView sdUsedText;
    private ProgressBar otherProgressBar;
    private WifiManager wifiManager;
    private boolean unusedFlag = false;
    /**
     * Mirrors of the device's audio, date imprint and WDR state. They start false, are loaded from
     * the status map in loadSettings, and are flipped by each toggle's worker after it sends the
     * command. wifiEventHandler compares remote test requests against them.
     */
    private boolean audioEnabled = false;
    private boolean dateImprintEnabled = false;
    private boolean wdrEnabled = false;
    /**
     * Position in ProfileItem.list_movie_ev taken from the status value. A value that is out of
     * range leaves the EV label empty rather than failing.
     */
    private int evIndex = 0;


    /**
     * External storage root ending in a separator. The OTA code appends the GoSureOTA folder to
     * it, both for the downloaded file and for its renamed copy.
     */
    private String storageRoot = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + File.separator;

    /**
     * Collision sensitivity index, and whether the device reported it at all. sensSupported turns
     * true only when the status map contains that key; until then the sensitivity row ignores
     * clicks and shows Not support.
     */
    private int sensIndex;
    private boolean sensSupported = false;

    private ToggleButton advancedHintToggle;
    /**
     * 0 or 1 mirror of the LED hint toggle, set from the status map or by the toggle's worker.
     * loadSettings turns the toggle off only for 0.
     */
    private int advancedHintValue;
    private TextView sensText;
    private RelativeLayout sensLayout;
    private RelativeLayout hotspotLayout;
    private ToggleButton hotspotAutoToggle;
    private TextView hotspotText;
    /**
     * Set to 1 in loadSettings when the Hotspot preference is true; nothing here sets it back to
     * 0.
     */
    private int hotspotAutoState = 0;
    /**
     * MAC read before switching to hotspot mode, passed to checkDeviceConnect to find the same
     * device afterwards.
     */
    private String deviceMac;
    /**
     * SD sizes from getParamValue 0 to 3. updateSdCapacity shows them divided by 1024 with a G
     * suffix, so they are handled as megabytes.
     */
    private int sdTotalSize;
    private int sdVideoSize;
    private int sdPhotoSize;
    private int sdOtherSize;
    private RelativeLayout setupLayout;
    private int retryCount = 3;
    private String firmwareVersion;
    /**
     * Downloadable firmware record matched by series in the setup check. The download dialog
     * receives it and moveOtaFile reads its name.
     */
    private FileInfo otaFileInfo;
    private DownloadDialog formatDialog;
    private ProgressBar videoProgressBar;
    private ProgressBar photoProgressBar;
    private String pushToken;
    private String latestFirmwareVersion;
    private String deviceSeries;
    private String otaSeries;
    /**
     * Filled by fetchPushToken from the device reply. otaFileName holds the part up to and
     * including the last slash and is handed to FileUploader. otaFileSuffix holds the rest and
     * becomes the local file name after the move.
     */
    private String otaFileSuffix;
    private String otaFileName;
    /**
     * Set when the firmware upload starts; while it is true, wifiEventHandler drops every event.
     * Nothing in this class clears it.
     */
    private boolean otaUpdating;


    /**
     * Drives the on-screen clock. Each message 1 writes the current time and schedules the next
     * one 600 ms later, so the loop runs until onDestroy removes the pending message. It is built
     * with the no-argument constructor during activity construction, so it handles messages on the
     * main thread.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    String curTime = getCurrentTime();
                    sysDateText.setText(curTime);
                    timeHandler.sendEmptyMessageDelayed(1, 600);
                    break;
            }
        }
    };

    /**
     * Lets worker threads in the update check hand results to the main thread. Message 2 shows the
     * network hint, 3 the up-to-date notice, and 4 opens the download dialog for otaFileInfo.
     */
    private Handler otaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Toast.makeText(SettingHome920Activity.this, R.string.string_check_network, Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(SettingHome920Activity.this, R.string.string_ota_new, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    // The dialog is given otaCallback, which moves the downloaded file and starts
                    // the upload when the download finishes.
                    formatDialog = new DownloadDialog(SettingHome920Activity.this, otaFileInfo, otaCallback);
                    formatDialog.show();
                    // Heartbeat stop and listener removal run on their own thread so the dialog is
                    // not held up. After this, device events no longer reach wifiEventHandler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SocketHBModel.stopSocketHB();
                            NVTKitModel.removeWifiEventListener();
                        }
                    }).start();
                    break;

            }
        }
    };


    /**
     * Registered with NVTKitModel in onCreate, and each event's text comes from msg.obj. Messages
     * containing & carry a remote test code and a value. Bare numbers are connection events.
     */
    private Handler wifiEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final String message = msg.obj.toString();
            // During a firmware upload every event is logged and dropped, so remote commands
            // cannot change settings mid-update.
            if (otaUpdating) {
                DebugLog.error(tag, "isupdating" + message);
                return;
            } else if (Util.isContainExactWord(message, "&")) {
                // auto-test commands arrive as "code&value"
                String[] wifiMsg = message.split("&");
                // For 114, 115 and 140 the value requests a state. If the mirror flag already
                // matches, success is reported at once. Otherwise flipping the toggle runs its
                // listener, which sends the command and reports autoTestDone itself. Example:
                // 114&1 with audioEnabled false calls videoRecordToggle.toggleOn().
                switch (wifiMsg[0]) {
                    case "114":
                        if (wifiMsg[1].equals("1")) {
                            if (audioEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                videoRecordToggle.toggleOn();
                            }
                        } else if (wifiMsg[1].equals("0")) {
                            if (!audioEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                videoRecordToggle.toggleOff();
                            }
                        }
                        break;
                    case "115":
                        if (wifiMsg[1].equals("1")) {
                            if (dateImprintEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                videoDateToggle.toggleOn();
                            }
                        } else if (wifiMsg[1].equals("0")) {
                            if (!dateImprintEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                videoDateToggle.toggleOff();
                            }
                        }
                        break;
                    case "140":
                        if (wifiMsg[1].equals("1")) {
                            if (wdrEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                photoWdrToggle.toggleOn();
                            }
                        } else if (wifiMsg[1].equals("0")) {
                            if (!wdrEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                photoWdrToggle.toggleOff();
                            }
                        }
                        break;
                    // 100 closes the screen. 101 and 102 are only logged and send no reply.
                    case "100":
                        finish();
                        break;
                    case "101":
                        Log.e(tag, "Auto test SSID not implemented");
                        break;
                    case "102":
                        Log.e(tag, "Auto test PWD not implemented");
                        break;
                    // 150 formats the card right away, without the confirmation dialog used by the
                    // format button.
                    case "150":
                        formatSdCard();
                        break;
                    // 161 uses its value as an index into both the sensitivity labels and
                    // ProfileItem.list_movie_gsensor_sens_index. setSensSensitivity reports
                    // autoTestDone itself.
                    case "161":
                        setSensSensitivity(Integer.parseInt(wifiMsg[1]));
                        break;
                    // 170 and 180 are accepted without any reply, while any other code gets an
                    // immediate autoTestDone.
                    case "170":
                    case "180":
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
            } else if (message.equals(String.valueOf(9))) {
                NVTKitModel.isRecAble = true;
                bgThread = new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.showLoading(SettingHome920Activity.this, getResources().getString(R.string.string_loading_dialog), false);

                            }
                        });

                        loadSettings();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();

                            }
                        });
                    }
                });
                bgThread.start();
                SettingHome920Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (message.equals(String.valueOf(10))) {
                // Event 10 only clears the recording flag.
                NVTKitModel.isRecAble = false;
                SettingHome920Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (message.equals(String.valueOf(1))) {
                // Event 1 closes the screen.
                finish();
            } else if (message.equals(String.valueOf(6))) {
                // For event 6, the heartbeat is stopped, and after a 200 ms pause taken on the
                // main thread, ConnectErrorActivity opens with isPoweroff true before this screen
                // finishes.
                Toast.makeText(SettingHome920Activity.this,
                        R.string.string_poweroff, Toast.LENGTH_LONG).show();
                SocketHBModel.stopSocketHB();
                boolean isPoweroff = true;
                Intent intent = new Intent(SettingHome920Activity.this,
                        ConnectErrorActivity.class);
                intent.putExtra("isPoweroff", isPoweroff);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Latest settings worker, started by onCreate or by event 9. onDestroy calls stopRequest on it
     * and drops the reference.
     */
    private RequestThread bgThread = null;

    /**
     * Re-reads SD sizes and card status after a format. It blocks on device calls, so it runs on a
     * worker and posts its UI work. If any size fails to parse, all four are reset to total 10000
     * with zero use, and the capacity row is hidden.
     */
    private void reloadSdStatus() {
        try {
            sdTotalSize = Integer.valueOf(CameraCommands.getParamValue(0));
            sdVideoSize = Integer.valueOf(CameraCommands.getParamValue(1));
            sdPhotoSize = Integer.valueOf(CameraCommands.getParamValue(2));
            sdOtherSize = Integer.valueOf(CameraCommands.getParamValue(3));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A positive total keeps updateSdCapacity's ratios defined, and the row is hidden so
            // these placeholder numbers are not seen.
            sdTotalSize = 10000;
            sdVideoSize = 0;
            sdPhotoSize = 0;
            sdOtherSize = 0;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sdCapacityLayout.setVisibility(View.GONE);
                }
            });
        }

        // Status handling: null shows DiskError, each listed code maps to a string resource, and
        // any other code leaves the previous text. In every case the loading state ends.
        final String result = NVTKitModel.qryCardStatus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Capacity is redrawn before the status text. This happens on the main thread
                // because it touches the progress bars.
                updateSdCapacity();
                if (result == null) {
                    sdInputText.setText("DiskError");
                    setLoadingState(false);
                } else {
                    Log.e(tag, "result3 = " + result);
                    switch (result) {
                        case "1":
                            sdInputText.setText(R.string.sd_insert);
                            break;
                        case "0":
                            sdInputText.setText(R.string.sd_removed);
                            break;
                        case "2":
                            sdInputText.setText(R.string.sd_locked);
                            break;
                        case "3024":
                            sdInputText.setText(R.string.sd_disk_error);
                            break;
                        case "3025":
                            sdInputText.setText(R.string.sd_unknown_format);
                            break;
                        case "3026":
                            sdInputText.setText(R.string.sd_unformatted);
                            break;
                        case "3027":
                            sdInputText.setText(R.string.sd_not_init);
                            break;
                        case "3028":
                            sdInputText.setText(R.string.sd_init);
                            break;
                        case "3029":
                            sdInputText.setText(R.string.sd_num_full);
                            break;
                    }
                    setLoadingState(false);
                }
            }
        });
    }


    /**
     * Shared handler for the password row and the restore text; the view id picks the action.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_recorder_ssid:
                    // A fresh InputDialog is opened with the row id. onConfirm switches on that
                    // same id to tell SSID input from password input.
                    inputDialog = new InputDialog(SettingHome920Activity.this, SettingHome920Activity.this);
                    inputDialog.showInput(R.id.rl_recorder_ssid);
                    break;
                case R.id.rl_recorder_pwd:
                    inputDialog = new InputDialog(SettingHome920Activity.this, SettingHome920Activity.this);
                    inputDialog.showInput(R.id.rl_recorder_pwd);
                    break;
                // Restore asks for confirmation first. It then resets the device on a worker,
                // posts initViews to the main thread and calls finish from the worker without
                // waiting for that post.
                case R.id.tv_setting_restore: {
                    NoticeDialog.NoticeListener listener = new NoticeDialog.NoticeListener() {
                        @Override
                        public void onConfirm() {
                            setLoadingState(true);
                            new RequestThread(new Runnable() {
                                @Override
                                public void run() {
                                    NVTKitModel.devSysReset();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initViews();
                                        }
                                    });
                                    finish();
                                }
                            }).start();
                        }
                    };
                    NoticeDialog dialog = new NoticeDialog(SettingHome920Activity.this, listener, R.string.string_set_restore);
                    dialog.show();
                    break;
                }
            }
        }
    };

    /**
     * Stores the device address found after a hotspot switch in the ip preferences, with a flag
     * marking it as set. It also makes this the address Util uses for later commands. commit
     * writes before returning.
     */
    private void saveDeviceIp(String result) {
        SharedPreferences.Editor e = getSharedPreferences("ip", 0).edit();
        e.putBoolean("ip", true);
        e.putString("device_ip", result);
        e.commit();
        Util.setDeciceIP(result);
    }

    /**
     * Remote-test path for collision sensitivity. The label changes at once on the calling thread,
     * then a worker sends the mapped device value, reports autoTestDone and saves all settings.
     * index must be valid for both lists.
     */
    private void setSensSensitivity(final int index) {
        setLoadingState(true);
        sensText.setText((CharSequence) SettingOptions.getCollisionDetectionOptions(this).get(
                index));
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                String result = NVTKitModel
                        .setMovieGSensorSens(ProfileItem.list_movie_gsensor_sens_index
                                .get(index));
                if (result == null) {
                    Log.e(tag, "movie_gsensor_sens fail");
                }
                setLoadingState(false);
                NVTKitModel.autoTestDone();
                NVTKitModel.devSaveAllSettings();
            }
        }).start();
    }

    /**
     * Current time formatted as yyyy-MM-dd HH:mm:ss.
     */
    private String getCurrentTime() {
        long time = System.currentTimeMillis();
        // HH gives a 24-hour clock value.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        String strTime = format.format(date);
        return strTime;
    }

    /**
     * The response is XML. On status 0 its String value is split: the address up to its last "/"
     * becomes the upload name and the rest the local file name.
     */
    private void fetchPushToken() {
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                // The reply is parsed on this worker. If parsing fails or Status is not 0, both
                // OTA name fields keep their earlier values. Example: a String value a/b/fw.bin
                // gives otaFileName a/b/ and otaFileSuffix fw.bin. With no slash, lastIndexOf is
                // -1, so otaFileName is empty and the suffix is the whole value.
                pushToken = CameraCommands.checkStatus();
                Log.e("OTA", "pushPash" + pushToken);
                String result = parseResponse(pushToken);
                if (result != null) {
                    otaFileName = result.substring(0, result.lastIndexOf("/") + 1);
                    otaFileSuffix = result.substring(result.lastIndexOf("/") + 1);
                }
            }
        }).start();
    }

    /**
     * Blocking query run from the onCreate worker. firmwareVersion stays null until it returns,
     * and the setup row skips the update check while it is null or empty. The label keeps its
     * layout text if the query returns null.
     */
    private void loadFirmwareVersion() {
        firmwareVersion = NVTKitModel.qryFWVersion();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (firmwareVersion != null) {
                    firmwareVersionText.setText(firmwareVersion);
                }
                setLoadingState(false);
            }
        });
    }


    /**
     * Looks up every view and attaches the listeners; the date and time sent by the date row are
     * captured here. onCreate calls it before the settings worker's UI posts can run, and the
     * restore path calls it again.
     */
    private void initViews() {
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        inputDialog = new InputDialog(this, this);
        loadingDialog = new ProgressDialog(this);

        setupLayout = (RelativeLayout) findViewById(R.id.rl_setup);
        restoreText = (TextView) findViewById(R.id.tv_setting_restore);
        ssidLayout = (RelativeLayout) findViewById(R.id.rl_recorder_ssid);
        recorderText = (TextView) findViewById(R.id.tv_setting_recorder);
        ssidText = (TextView) findViewById(R.id.tv_recorder_ssid);
        pwdText = (TextView) findViewById(R.id.tv_recorder_pwd);
        sensLayout = (RelativeLayout) findViewById(R.id.rl_advanced_detection);
        sensText = (TextView) findViewById(R.id.tv_advanced_detection);

        videoProgressBar = (ProgressBar) findViewById(R.id.progressVideo);
        photoProgressBar = (ProgressBar) findViewById(R.id.progressPhoto);
        otherProgressBar = (ProgressBar) findViewById(R.id.progressOther);
        sdVideoText = (TextView) findViewById(R.id.tv_sd_video);
        sdPhotoText = (TextView) findViewById(R.id.tv_sd_photo);
        sdOtherText = (TextView) findViewById(R.id.tv_sd_other);
        sdUsedText = (TextView) findViewById(R.id.tv_sd_used);
        sdCapacityLayout = (RelativeLayout) findViewById(R.id.rl_sd_capacity);
        // The SSID row has its own listener that reuses the shared inputDialog, so onConfirm sees
        // R.id.rl_recorder_ssid.
        ssidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.showInput(R.id.rl_recorder_ssid);
            }
        });
        pwdLayout = (RelativeLayout) findViewById(R.id.rl_recorder_pwd);
        pwdLayout.setOnClickListener(clickListener);
        restoreText.setOnClickListener(clickListener);

        videoRecordToggle = (ToggleButton) findViewById(R.id.tb_video_record);
        videoDateToggle = (ToggleButton) findViewById(R.id.tb_video_show_time);


        videoRecordToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean onOff) {
                // Only user-driven flips act. The command sends the opposite of audioEnabled
                // rather than onOff. The flag is flipped on the worker after the call, even when
                // the device returns null.
                if (uiEnabled) {
                    setLoadingState(true);
                    new RequestThread(new Runnable() {
                        @Override
                        public void run() {
                            String result;
                            if (audioEnabled) {
                                result = NVTKitModel.setMovieAudio(false);
                                audioEnabled = false;
                            } else {
                                result = NVTKitModel.setMovieAudio(true);
                                audioEnabled = true;
                            }
                            if (result == null) {
                                Log.e(tag, "movie_audio fail");
                            }
                            setLoadingState(false);

                            // autoTestDone is reported after every flip. This is how remote codes
                            // 114, 115 and 140 get their reply when they had to change the state.
                            NVTKitModel.autoTestDone();
                            NVTKitModel.devSaveAllSettings();
                        }
                    }).start();
                }
            }
        });

        videoDateToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean onOff) {
                if (uiEnabled) {
                    setLoadingState(true);
                    new RequestThread(new Runnable() {
                        @Override
                        public void run() {
                            String result;
                            if (dateImprintEnabled) {
                                result = NVTKitModel.setMovieDTOSD(false);
                                dateImprintEnabled = false;
                            } else {
                                result = NVTKitModel.setMovieDTOSD(true);
                                dateImprintEnabled = true;
                            }
                            if (result == null) {
                                Log.e(tag, "dateimprint fail");
                            }
                            setLoadingState(false);
                            NVTKitModel.autoTestDone();
                            NVTKitModel.devSaveAllSettings();
                        }
                    }).start();
                }
            }
        });

        photoEvLayout = (RelativeLayout) findViewById(R.id.rl_photo_ev);
        photoEvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The EV list shows ProfileItem.list_movie_ev, and a pick at position p sends
                // list_movie_ev_index at p, so the two lists must share order and length.
                ArrayAdapter adapter = new ArrayAdapter(SettingHome920Activity.this, R.layout.simple_spinner_item, R.id.item1, ProfileItem.list_movie_ev);
                View customView = LayoutInflater.from(SettingHome920Activity.this).inflate(R.layout.customer_dialog, null);
                evListView = (ListView) customView.findViewById(R.id.ls_dialog);
                evListView.setAdapter(adapter);
                final AlertDialog listDialog = new AlertDialog.Builder(SettingHome920Activity.this, R.style.myCorDialog).setView(customView).setTitle(null).create();
                evListView.requestFocus();
                evListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        setLoadingState(true);
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                String result = null;
                                // Any exception from the lookup or the call is swallowed and
                                // treated as a failed result.
                                try {
                                    result = NVTKitModel.setMovieEV(ProfileItem.list_movie_ev_index.get(position));
                                } catch (Exception e) {
                                }
                                if (result == null) {
                                    Log.e(tag, "capturesize fail");
                                }
                                setLoadingState(false);
                                // The label changes only when the device answers success; the
                                // settings are saved either way.
                                if (result != null && "success".equals(result)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            photoEvText.setText(ProfileItem.list_movie_ev.get(position));
                                        }
                                    });
                                }
                                NVTKitModel.devSaveAllSettings();
                            }
                        }).start();
                        // The dialog closes right away, before the worker finishes.
                        listDialog.dismiss();
                    }
                });
                listDialog.show();
            }
        });
        photoEvText = (TextView) findViewById(R.id.tv_photo_ev);
        photoWdrToggle = (ToggleButton) findViewById(R.id.tb_photo_wdr);
        photoWdrToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean onOff) {
                if (uiEnabled) {
                    setLoadingState(true);
                    new RequestThread(new Runnable() {
                        @Override
                        public void run() {
                            String result;
                            // Same flip-then-mirror pattern as the audio toggle, sending the
                            // opposite of wdrEnabled.
                            if (wdrEnabled) {
                                result = NVTKitModel.setMovieWDR(false);
                                wdrEnabled = false;
                            } else {
                                result = NVTKitModel.setMovieWDR(true);
                                wdrEnabled = true;
                            }
                            if (result == null) {
                                Log.e(tag, "movie_hdr fail");
                            }
                            setLoadingState(false);
                            NVTKitModel.autoTestDone();
                            NVTKitModel.devSaveAllSettings();
                        }
                    }).start();
                }
            }
        });
        sdFormatText = (TextView) findViewById(R.id.tv_sd_format);
        sdInputText = (TextView) findViewById(R.id.tv_sd_input);
        sdFormatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formatting asks for confirmation first; remote code 150 skips this dialog.
                NoticeDialog.NoticeListener listener = new NoticeDialog.NoticeListener() {
                    @Override
                    public void onConfirm() {
                        formatSdCard();
                    }
                };
                NoticeDialog dialog = new NoticeDialog(SettingHome920Activity.this, listener, R.string.string_dialog_format);
                dialog.show();
            }
        });
        advancedHintToggle = (ToggleButton) findViewById(R.id.tb_advanced_hint);
        advancedHintToggle
                .setOnToggleChanged(new ToggleButton.OnToggleChanged() {
                    @Override
                    public void onToggle(final boolean onOff) {
                        // Unlike the other toggles, this one is not gated by uiEnabled and sends
                        // onOff itself. advancedHintValue is updated after the call whatever the
                        // result.
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                String result = CameraCommands
                                        .setLedEnabled(onOff);
                                if (onOff) {
                                    advancedHintValue = 1;
                                } else {
                                    advancedHintValue = 0;
                                }
                                DebugLog.info(tag,
                                        "setFatigueWarning return:" + result);
                                NVTKitModel.devSaveAllSettings();
                            }
                        }).start();
                    }
                });


        firmwareVersionText = (TextView) findViewById(R.id.tv_sys_versions);
        sysDateLayout = (RelativeLayout) findViewById(R.id.rl_sys_date);
        sysDateText = (TextView) findViewById(R.id.tv_sys_date);

        // The date and time are captured once when the views are built, so a later click sends
        // that moment, not the click time. Example: views built at 9:05:07 send hour 09, minute 05
        // and second 07. The month is made 1-based by the +1 and padded to two digits; the year is
        // not padded.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final String year = Integer.toString(calendar.get(Calendar.YEAR));
        final String month = String.format("%02d", (calendar.get(Calendar.MONTH) + 1));
        final String day = String.format("%02d", (calendar.get(Calendar.DAY_OF_MONTH)));
        final String hour = String.format("%02d", (calendar.get(Calendar.HOUR_OF_DAY)));
        final String minute = String.format("%02d", (calendar.get(Calendar.MINUTE)));
        final String second = String.format("%02d", (calendar.get(Calendar.SECOND)));

        sysDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        // The date goes through NVTKitModel and the time through
                        // CameraCommands.sendWifiCredentials, in that order, on one worker.
                        NVTKitModel.setMovieDate(year, month, day);
                        CameraCommands.sendWifiCredentials(hour, minute, second);
                    }
                }).start();
            }
        });


        hotspotText = (TextView) findViewById(R.id.tv_hotspot);

        if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
            hotspotText.setText(R.string.set_wifi);
        }
        hotspotLayout = (RelativeLayout) findViewById(R.id.rl_hotspot);
        hotspotAutoToggle = (ToggleButton) findViewById(R.id.tb_hotspot_auto);
        hotspotAutoToggle
                .setOnToggleChanged(new ToggleButton.OnToggleChanged() {
                    @Override
                    public void onToggle(boolean onOff) {
                        // The auto-hotspot choice is only stored in the Hotspot preference;
                        // loadSettings reads it back into hotspotAutoState.
                        SharedPreferences.Editor e = getSharedPreferences("Hotspot", 0).edit();
                        e.putBoolean("Hotspot", onOff);
                        e.commit();
                    }
                });
        hotspotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the access point off, the device gets a sequence of custom commands, one of
                // them carrying the AP name and password from NVTKitModel as ssid:pwd. The
                // commands are separated by pauses. After that the access point is turned on and
                // the device is awaited by its MAC.
                if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
                    setLoadingState(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deviceMac = NVTKitModel.getDeviceMac();

                            // The first command goes to a fixed host; the later ones go to Util's
                            // current device address.
                            CameraCommands.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=3035");
                            String ssid = NVTKitModel.getWifiApSSID();
                            String pwd = NVTKitModel.getWifiApPWD();
                            // Uri.encode leaves ':' unescaped so the separator arrives literally,
                            // while other reserved characters in the name or password are
                            // percent-encoded.
                            CameraCommands.customFunctionForCommand(String.format(
                                    "http://%s/?custom=1&cmd=%s&str=%s",
                                    Util.getDeciceIP(),
                                    "3032", Uri.encode(ssid + ":" + pwd, ":")));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            CameraCommands.customFunctionForCommand(String.format(
                                    "http://%s/?custom=1&cmd=%s&par=%d",
                                    Util.getDeciceIP(),
                                    "3033", 1));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            CameraCommands.customFunctionForCommand(String.format(
                                    "http://%s/?custom=1&cmd=%s",
                                    Util.getDeciceIP(),
                                    "3018"));
                            DebugLog.error("hotSpot", "is AP Success " + NVTKitModel.setWifiApEnabled(null, true));
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Waits up to 30 000 ms for the device with deviceMac to appear. The
                            // listener receives the device's new address, or null on timeout.
                            NVTKitModel.checkDeviceConnect(deviceMac, 30 * 1000, new FinishScanListener() {
                                @Override
                                public void onDeviceConnect(String deciceIP) {
                                    // On timeout the access point is turned off again and the
                                    // default device address is restored; the loading state then
                                    // ends.
                                    if (deciceIP == null) {
                                        DebugLog.error("hotSpot", "timeout!!");
                                        NVTKitModel.setWifiApEnabled(null, false);
                                        Util.setDeciceIP("192.168.1.254");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingDialog.dismiss();
                                                setLoadingState(false);
                                            }
                                        });
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DebugLog.error("hotSpot", "SWITCH FAIL!!");
                                                return;
                                            }
                                        });
                                    } else {
                                        // On success the new address is stored first, so the
                                        // session open and heartbeat below go to it.
                                        saveDeviceIp(deciceIP);
                                        DebugLog.error("hotSpot", "switch to AP mode, device new ip = " + deciceIP);
                                        DebugLog.error("hotSpot", "hotspot connected success");
                                        // The session open and heartbeat run on their own thread.
                                        // join blocks until both finish, and only then does the UI
                                        // switch to hotspot mode.
                                        Thread t = new Thread(new Runnable() {
                                            public void run() {
                                                NVTKitModel.devAPPSessionOpen();
                                                NVTKitModel.devHeartBeat();
                                            }
                                        });
                                        t.start();
                                        try {
                                            t.join();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // In hotspot mode the device SSID and password rows
                                                // are hidden, as initViews does when it finds the AP
                                                // already on.
                                                hotspotText.setText(R.string.set_wifi);
                                                ssidLayout.setVisibility(View.GONE);
                                                recorderText.setVisibility(View.GONE);
                                                pwdLayout.setVisibility(View.GONE);
                                                setLoadingState(false);
                                                DeviceConfig.getInstance().setResumeEnabled(true);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }).start();
                } else if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
                    // With the access point on, the reverse switch does the following: it turns
                    // resume handling off, stops the heartbeat and event listener, leaves station
                    // mode, reconnects and turns the AP off.
                    setLoadingState(true);
                    DeviceConfig.getInstance().setResumeEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SocketHBModel.stopSocketHB();
                            NVTKitModel.removeWifiEventListener();
                            NVTKitModel.set_station_mode(false);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NVTKitModel.netReConnect();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NVTKitModel.setWifiApEnabled(null, false);
                            // Polls up to 20 times at 500 ms, so about 10 seconds. It stops as soon
                            // as the device reports a MAC; without one the Wi-Fi list opens.
                            int polls = 20;
                            do {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } while (NVTKitModel.getDeviceMac() == null && --polls > 0);
                            // polls reaches 0 only when the 20th check still saw no MAC. A MAC
                            // found on that last check leaves polls at 1 and counts as connected.
                            // On failure the Wi-Fi list opens and this screen closes.
                            if (polls == 0) {
                                setLoadingState(false);
                                startActivity(new Intent(SettingHome920Activity.this, WifiListActivity.class));
                                finish();
                                return;
                            }
                            // Once the device is back, the default device address is restored, the
                            // session is reopened and device events are re-enabled.
                            Util.setDeciceIP("192.168.1.254");
                            NVTKitModel.devAPPSessionOpen();
                            NVTKitModel.resetWifiEventListener();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hotspotText.setText(R.string.set_hotspot);
                                }
                            });
                            setLoadingState(false);
                            DebugLog.error("hotSpot", "WIFI connected success");
                        }
                    }).start();
                    // The system Wi-Fi settings open right after the worker starts, while the
                    // switch is still running.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }

            }
        });

        setupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update check proceeds only with the access point on; otherwise message 2
                // shows the network hint.
                if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
                    Message msg = new Message();
                    msg.what = 2;
                    otaHandler.sendMessage(msg);
                } else {
                    setLoadingState(true);
                    // fetchPushToken runs in parallel. The name fields it sets are read only
                    // later, when the download finishes.
                    fetchPushToken();
                    if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
                        latestFirmwareVersion = firmwareVersion;
                        // The series is everything before .V. Example: firmware ABC.V2.5 gives
                        // series ABC and installed version 2.5.
                        String device1 = firmwareVersion.substring(0, firmwareVersion.indexOf(".V"));
                        deviceSeries = device1;
                        otaSeries = device1;
                        Log.e("ghb", deviceSeries + "===device2" + otaSeries);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // OTA records come from the local database. If the query fails or
                                // finds nothing, message 2 is sent.
                                List<OtaCheck> otaInfos = null;
                                try {
                                    otaInfos = getOtaInfos();
                                    Log.e("ghb", "===otaInfos" + otaInfos.toString());
                                    Logs.LogWriter.log("OTACheck", otaInfos.toString());
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                if (otaInfos == null || otaInfos.size() == 0) {
                                    setLoadingState(false);
                                    Message msg = new Message();
                                    msg.what = 2;
                                    otaHandler.sendMessage(msg);
                                    return;
                                }

                                for (int i = 0; i < otaInfos.size(); i++) {
                                    OtaCheck otaCheck = otaInfos.get(i);
                                    Logs.LogWriter.log("Device", deviceSeries);
                                    Log.e("ghb", deviceSeries + "=====" + otaInfos.get(i).getVersion());
                                    // Only the first record whose version equals the series is
                                    // examined, because the return below ends the loop whether or
                                    // not an update is offered. If no record matches, the loading
                                    // state ends and no message is sent.
                                    if (otaInfos.get(i).getVersion().equals(deviceSeries)) {
                                        // The numbers after ".V" in the file URL and in the
                                        // installed firmware are compared part by part as integers.
                                        // For example, 2.6 > 2.5 and 2.10 > 2.5 both offer an update.
                                        String substring3 = otaInfos.get(i).getFileUrl().toString().substring(otaInfos.get(i).getFileUrl().toString().indexOf(".V") + 2, otaInfos.get(i).getFileUrl().toString().length());
                                        String substring2 = latestFirmwareVersion.substring(latestFirmwareVersion.toString().indexOf(".V") + 2, latestFirmwareVersion.length());

                                        // nothing newer than the installed firmware
                                        if (NumberFormatUtil.compareVersions(substring3, substring2) <= 0) {
                                            setLoadingState(false);
                                            Message msg = new Message();
                                            msg.what = 3;
                                            otaHandler.sendMessage(msg);
                                            return;
                                        }
                                        // A newer build is looked up among the file records. A
                                        // name whose part before the first dot equals the series
                                        // becomes otaFileInfo, and each match posts its own
                                        // message 4. Example: a record named ABC.V2.6.bin matches
                                        // series ABC.
                                        DaoFactory fileInfoQuery = DaoFactory.of(FileInfo.class);
                                        List fileInfos = null;
                                        try {
                                            fileInfos = fileInfoQuery.findAll();
                                            Logs.LogWriter.log("FileInfo", fileInfos.toString());
                                            for (int j = 0; j < fileInfos.size(); j++) {
                                                String substring1 = ((FileInfo) fileInfos.get(j)).getName().substring(0, ((FileInfo) fileInfos.get(j)).getName().indexOf("."));
                                                Log.e("ghb", otaSeries + "=====" + substring1);
                                                if (substring1.equals(otaSeries)) {
                                                    setLoadingState(false);
                                                    otaFileInfo = (FileInfo) fileInfos.get(j);
                                                    Message msg = new Message();
                                                    msg.what = 4;
                                                    otaHandler.sendMessage(msg);
                                                }
                                            }
                                        } catch (DbException e) {
                                            e.printStackTrace();
                                        }
                                        // With no matching file record, the loading state ends and
                                        // nothing is shown.
                                        setLoadingState(false);
                                        return;
                                    }
                                }
                                setLoadingState(false);

                            }
                        }).start();
                    } else {
                        // Without a firmware version there is nothing to compare, so only the
                        // loading state is cleared.
                        setLoadingState(false);
                    }
                }
            }
        });

        sysVersionLayout = (RelativeLayout) findViewById(R.id.rl_sys_versions);
        sysVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // The sensitivity adapter is built once and reused for each dialog. Position p sends
        // list_movie_gsensor_sens_index at p.
        final ArrayAdapter adapter = new ArrayAdapter(this, R.layout.simple_spinner_item, R.id.item1, SettingOptions.getCollisionDetectionOptions(this));
        sensLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks do nothing until loadSettings has seen the sensitivity key.
                if (sensSupported) {
                    View customView = LayoutInflater.from(SettingHome920Activity.this).inflate(R.layout.customer_dialog, null);
                    evListView = (ListView) customView.findViewById(R.id.ls_dialog);
                    evListView.setAdapter(adapter);
                    final AlertDialog listDialog = new AlertDialog.Builder(SettingHome920Activity.this, R.style.myCorDialog).setView(customView).setTitle(null).create();
                    evListView.requestFocus();
                    evListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            setLoadingState(true);
                            sensText.setText((CharSequence) SettingOptions.getCollisionDetectionOptions(SettingHome920Activity.this).get(position));
                            // Unlike setSensSensitivity, this path neither reports autoTestDone
                            // nor saves all settings.
                            new RequestThread(new Runnable() {
                                @Override
                                public void run() {
                                    String result = NVTKitModel.setMovieGSensorSens(ProfileItem.list_movie_gsensor_sens_index.get(position));

                                    if (result == null)
                                        Log.e(tag, "movie_gsensor_sens fail");
                                    setLoadingState(false);
                                }
                            }).start();
                            listDialog.dismiss();
                        }
                    });
                    listDialog.show();

                }
            }
        });

        // Starting in hotspot mode relabels the hotspot row and hides the device Wi-Fi rows.
        if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
            hotspotText.setText(R.string.set_wifi);
            ssidLayout.setVisibility(View.GONE);
            recorderText.setVisibility(View.GONE);
            pwdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Blocking load of every setting from the device, run from the onCreate worker or on event 9.
     * It fills the mirror fields from the status map, then posts one UI update for all controls
     * and a second for the card status. If the status map is null, nothing is shown, not even the
     * sizes read first.
     */
    private void loadSettings() {
        try {
            sdTotalSize = Integer.valueOf(CameraCommands.getParamValue(0));
            sdVideoSize = Integer.valueOf(CameraCommands.getParamValue(1));
            sdPhotoSize = Integer.valueOf(CameraCommands.getParamValue(2));
            sdOtherSize = Integer.valueOf(CameraCommands.getParamValue(3));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            sdTotalSize = 10000;
            sdVideoSize = 0;
            sdPhotoSize = 0;
            sdOtherSize = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sdCapacityLayout.setVisibility(View.GONE);
                }
            });
        }
        NVTKitModel.qryDeviceRecSizeList();

        // The UI post calls toString on this map's ssid and passphrase entries, so both are
        // expected to be present.
        final Map ssidInfo = NVTKitModel.qrySSID();

        // The phone's current connection supplies the SSID that the row finally shows.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        Map list = NVTKitModel.qryDeviceStatus();
        if (list != null) {
            Set<Map.Entry<String, String>> entrySet = list.entrySet();

            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                switch (key) {
                    // Status keys map to settings. The boolean keys set their flag from the
                    // reported value. Each flag starts false and is set by the toggle workers.
                    case "2007":
                        audioEnabled = value.equals("1");
                        break;
                    case "2008":
                        dateImprintEnabled = value.equals("1");
                        break;
                    case "2005":
                        try {
                            evIndex = Integer.valueOf(value);
                        } catch (NumberFormatException e) {
                            evIndex = 0;
                        }
                        break;
                    case "2004":
                        wdrEnabled = value.equals("1");
                        break;
                    case "8007":
                        // Unlike 2005, these parses have no fallback, so their values are expected
                        // to be numeric.
                        advancedHintValue = Integer.valueOf(value);
                        break;
                    case "2011":
                        sensSupported = true;
                        sensIndex = Integer.valueOf(value);
                        break;
                }
            }
            // The stored auto-hotspot choice can only raise hotspotAutoState to 1.
            SharedPreferences settings = getSharedPreferences("Hotspot", 0);
            boolean authMode = settings.getBoolean("Hotspot", false);
            if (authMode) {
                hotspotAutoState = 1;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSdCapacity();
                    // The row first gets the device's SSID, then the phone's connected SSID with
                    // its first and last characters removed. That strips the quotes Android puts
                    // around a UTF-8 name, so the quoted name "Cam123" shows as Cam123.
                    ssidText.setText(ssidInfo.get("ssid").toString());
                    ssidText.setText(wifiInfo.getSSID().subSequence(1,wifiInfo.getSSID().length()-1));
                    // The device passphrase is written and then cleared, so the row shows empty.
                    pwdText.setText(ssidInfo.get("passphrase").toString());
                    pwdText.setText("");

                    // uiEnabled is false only while the three gated toggles are set, so their
                    // listeners send nothing. The LED and hotspot toggles are set after it is
                    // restored.
                    uiEnabled = false;
                    if (audioEnabled) {
                        videoRecordToggle.toggleOn();
                    } else if (!audioEnabled) {
                        videoRecordToggle.toggleOff();
                    }
                    if (dateImprintEnabled) {
                        videoDateToggle.toggleOn();
                    } else if (!dateImprintEnabled) {
                        videoDateToggle.toggleOff();
                    }
                    // An evIndex outside the list leaves the EV label empty.
                    String evText = "";
                    try {
                        evText = ProfileItem.list_movie_ev.get(evIndex);
                    } catch (Exception e) {
                    }
                    photoEvText.setText(evText);
                    if (wdrEnabled) {
                        photoWdrToggle.toggleOn();
                    } else if (!wdrEnabled) {
                        photoWdrToggle.toggleOff();
                    }
                    uiEnabled = true;
                    if (advancedHintValue == 0) {
                        advancedHintToggle.toggleOff();
                    } else {
                        advancedHintToggle.toggleOn();
                    }
                    if (hotspotAutoState == 0) {
                        hotspotAutoToggle.toggleOff();
                    } else {
                        hotspotAutoToggle.toggleOn();
                    }
                    if (!sensSupported) {
                        sensText.setText("Not support");
                    } else {
                        // sensIndex indexes the option labels directly, with no range check.
                        sensText.setText((CharSequence) SettingOptions.getCollisionDetectionOptions(SettingHome920Activity.this).get(sensIndex));
                    }

                }
            });

            // The card status is queried after the controls are posted. Unlike reloadSdStatus, the
            // loading state is cleared here only when the status is null.
            final String result = NVTKitModel.qryCardStatus();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result == null) {
                        sdInputText.setText("DiskError");
                        setLoadingState(false);
                    } else {
                        Log.e(tag, "result3 = " + result);
                        switch (result) {
                            case "1":
                                sdInputText.setText(R.string.sd_insert);
                                break;
                            case "0":
                                sdInputText.setText(R.string.sd_removed);
                                break;
                            case "2":
                                sdInputText.setText(R.string.sd_locked);
                                break;
                            case "3024":
                                sdInputText.setText(R.string.sd_disk_error);
                                break;
                            case "3025":
                                sdInputText.setText(R.string.sd_unknown_format);
                                break;
                            case "3026":
                                sdInputText.setText(R.string.sd_unformatted);
                                break;
                            case "3027":
                                sdInputText.setText(R.string.sd_not_init);
                                break;
                            case "3028":
                                sdInputText.setText(R.string.sd_init);
                                break;
                            case "3029":
                                sdInputText.setText(R.string.sd_num_full);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Draws three stacked bars on the main thread, each against the total: video alone, video plus
     * photos, and video plus photos plus the remainder. A nonzero photo or remainder share under 1
     * percent is drawn as half a percent. Example: total 10240, video 2048, photo 50 and other
     * 4096 give photo width 51, remainder 4046 and bars 2048, 2099 and 6145. The labels read 2.00G
     * video, 3.95G other, 4.00/10.00G used and 50M photo.
     */
    private void updateSdCapacity() {
        // A zero or negative total becomes 10000 so the divisions below stay defined, and the
        // capacity row is hidden.
        if (sdTotalSize <= 0) {
            sdTotalSize = 10000;
            sdCapacityLayout.setVisibility(View.GONE);
        }
        videoProgressBar.setMax(sdTotalSize);
        photoProgressBar.setMax(sdTotalSize);
        otherProgressBar.setMax(sdTotalSize);

        if (sdVideoSize < 0) {
            sdVideoSize = 0;
        }
        videoProgressBar.setProgress(sdVideoSize);

        if (sdPhotoSize < 0) {
            sdPhotoSize = 0;
        }
        // tiny non-empty segments get a minimum visible width
        int staticTemp = sdPhotoSize;
        if (staticTemp != 0 && (double) staticTemp / sdTotalSize < 0.01) {
            // Example: a total of 10240 gives a minimum width of 51, from 51.2 truncated.
            staticTemp = new Double(sdTotalSize * 0.005).intValue();
        }
        photoProgressBar.setProgress(sdVideoSize + staticTemp);


        if (sdOtherSize < 0) {
            sdOtherSize = 0;
        }
        // The remainder is total minus other, video and photo, clamped at 0. It is labelled as
        // other below, while sdOtherSize is shown as the used amount.
        int dynTemp = sdTotalSize - (sdOtherSize) - sdVideoSize - sdPhotoSize;
        if (dynTemp < 0) {
            dynTemp = 0;
        }
        int dynProgress = dynTemp != 0 && (double) dynTemp / sdTotalSize < 0.01
                ? new Double(sdTotalSize * 0.005).intValue() : dynTemp;
        otherProgressBar.setProgress(staticTemp + sdVideoSize + dynProgress);

        // Two decimals with half-up rounding, so 4046 / 1024 = 3.9511 prints 3.95. Each label is
        // hidden when its value prints the same as 0 in this format; for example, video under 5.12
        // MB prints 0.00. Hidden labels are never shown again here.
        DecimalFormat df = new DecimalFormat("##0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        String str1 = df.format(sdVideoSize / 1024.00);
        // Photo is formatted unscaled, so its label is hidden only when sdPhotoSize is 0, and it
        // shows whole megabytes.
        String str2 = df.format(sdPhotoSize);
        if (sdPhotoSize < 0) {
            str2 = df.format(0);
        }
        String str3 = df.format(dynTemp / 1024.00);
        String str4 = df.format(sdOtherSize / 1024.00);
        String str5 = df.format(sdTotalSize / 1024.00);

        sdVideoText.setText(getString(R.string.string_video) + str1 + "G");
        if(str1.equals(df.format(0))){
            sdVideoText.setVisibility(View.GONE);
        }
        if(str2.equals(df.format(0))){
            sdPhotoText.setVisibility(View.GONE);
        }
        sdPhotoText.setText(getString(R.string.string_photo) + sdPhotoSize + "M");
        if(str3.equals(df.format(0))){
            sdOtherText.setVisibility(View.GONE);
        }
        sdOtherText.setText(getString(R.string.string_other) + str3 + "G");
        sdUsedText.setText(getString(R.string.string_used) + str4 + "/" + str5 + "G");
    }

    /**
     * Formats the card on a worker, after the caller's confirmation or directly for remote code
     * 150. On success the cached file list is cleared, and confirming the success dialog re-reads
     * sizes and status through reloadSdStatus. A failure only shows a dialog.
     */
    private void formatSdCard() {
        setLoadingState(true);
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                // Success is recognised only by the exact reply success.
                final String result = NVTKitModel.devFormatStorage("1");
                if ("success".equals(result)) {
                    FileListCache.setFileList(null);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("success".equals(result)) {
                            ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    setLoadingState(true);
                                    new RequestThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            reloadSdStatus();
                                        }
                                    }).start();
                                }
                            };
                            ConfirmDialog dialog = new ConfirmDialog(SettingHome920Activity.this, listener, R.string.string_format_succeed);
                            dialog.show();
                        } else {
                            ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {

                                }
                            };
                            ConfirmDialog dialog = new ConfirmDialog(SettingHome920Activity.this, listener, R.string.string_format_failed);
                            dialog.setConfirmText(R.string.common_cancel);
                            dialog.show();
                        }
                        setLoadingState(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Receives text from InputDialog together with the row id that opened it. All whitespace is
     * removed first, so My Cam becomes MyCam. Both cases stop device events and the heartbeat,
     * send the value, save all settings and wait. They then forget the phone's saved network for
     * the stored SSID, clear that SSID and open the Wi-Fi list.
     */
    @Override
    public void onConfirm(final String value, int index) {
        final String value1 = value.replaceAll("\\s*", "");
        LoadingDialog.showLoading(this, this.getString(R.string.string_loading_dialog), false);
        switch (index) {
            case R.id.rl_recorder_ssid:
                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        NVTKitModel.removeWifiEventListener();
                        SocketHBModel.stopSocketHB();
                        String result = NVTKitModel.netSetSSID(value1);
                        NVTKitModel.devSaveAllSettings();
                        if (result == null) {
                            DebugLog.error(tag, "set_ssid fail");
                        }
                        // The 6 s wait runs before the saved network is removed. The row already
                        // shows the new name, set right after the worker starts and before any
                        // reply.
                        try {
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();
                                String deviceSsid = DeviceConfig.getInstance().getSsid(SettingHome920Activity.this);
                                if (deviceSsid != null) {
                                    AdrWifiManager.getInstance().removeNetworkBySsid(deviceSsid);
                                }
                                DeviceConfig.getInstance().saveSsid(SettingHome920Activity.this, null);
                                Toast.makeText(SettingHome920Activity.this, R.string.string_wifi_set, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(SettingHome920Activity.this, WifiListActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                }).start();
                ssidText.setText(value1);
                break;
            case R.id.rl_recorder_pwd:
                // The listener is removed on the main thread at once, and again on the worker
                // after the save.
                NVTKitModel.removeWifiEventListener();
                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        String result = NVTKitModel.netSetPassword("" + value1);
                        NVTKitModel.devSaveAllSettings();
                        SocketHBModel.stopSocketHB();
                        NVTKitModel.removeWifiEventListener();
                        if (result == null) {
                            DebugLog.error(tag, "set_passphrase fail");
                        }

                        try {
                            // The password path waits 1 s, and unlike the SSID path it closes this
                            // screen after opening the Wi-Fi list.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();
                                String deviceSsid = DeviceConfig.getInstance().getSsid(SettingHome920Activity.this);
                                if (deviceSsid != null) {
                                    AdrWifiManager.getInstance().removeNetworkBySsid(deviceSsid);
                                }
                                DeviceConfig.getInstance().saveSsid(SettingHome920Activity.this, null);
                                Toast.makeText(SettingHome920Activity.this, R.string.string_wifi_set, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(SettingHome920Activity.this, WifiListActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                }).start();
                pwdText.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * The worker starts before initViews, but its runOnUiThread posts wait in the main queue until
     * onCreate returns, so the views exist when they run. The event listener is registered after
     * the worker starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting920);
        LoadingDialog.showLoading(this, getResources().getString(R.string.string_loading_dialog), false);
        bgThread = new RequestThread(new Runnable() {
            @Override
            public void run() {
                // ProfileItem is constructed before loadSettings and the list dialogs read its
                // static lists.
                new ProfileItem();
                // If the device is marked ready, recording is stopped first. Only a success reply
                // broadcasts the stop intent and clears the ready flag.
                if (DeviceConfig.getInstance().isReady()) {
                    String stopRecResult = NVTKitModel.recordStop();
                    if ("success".equals(stopRecResult)) {
                        Intent stopReceiver = new Intent("com.philips.GoSure.MyApplication.stopRecord");
                        getApplicationContext().sendBroadcast(stopReceiver);
                        DeviceConfig.getInstance().setReady(false);
                    }
                }
                loadSettings();
                loadFirmwareVersion();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        SettingHome920Activity.this.onLoadFinished();
                    }
                });
            }
        });
        bgThread.start();
        NVTKitModel.setWifiEventListener(wifiEventHandler);

        initViews();
        inputDialog = new InputDialog(this, this);
        loadingDialog = new ProgressDialog(this);
        // The clock is drawn once here and then refreshed by timeHandler every 600 ms.
        String curTime = getCurrentTime();
        sysDateText.setText(curTime);
        timeHandler.sendEmptyMessageDelayed(1, 600);
    }

    private void onLoadFinished() {
    }

    /**
     * Stops the clock loop and the latest settings worker; workers started elsewhere keep running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeHandler.removeMessages(1);

        if (bgThread != null) {
            bgThread.stopRequest();
            bgThread = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads an XML reply whose root has Status and String children, and returns the trimmed String
     * text only when Status is 0. Example: a root holding Status 0 and String a/fw.bin returns
     * a/fw.bin. A null or malformed response, or a missing Status element, is caught and gives
     * null, as does any other status.
     */
    public String parseResponse(String response) {
        String result = null;
        try {
            SAXReader reader = new SAXReader();
            // external entities are never resolved
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = reader.read(new StringReader(response));
            Element rootElement = document.getRootElement();
            String status = rootElement.elementTextTrim("Status");
            if (status.equals("0")) {
                result = rootElement.elementTextTrim("String");
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Called when the download dialog finishes. The downloaded file is renamed to otaFileSuffix,
     * then handed to FileUploader with otaFileName while otaUpdating blocks device events. On
     * success, recording is stopped, the access point is turned off and ConnectErrorActivity opens
     * with update true. On failure a toast is shown.
     */
    UploadCallback otaCallback = new UploadCallback() {
        @Override
        public void onUploadFinished() {
            if (moveOtaFile()) {
                setLoadingState(true);
                otaUpdating = true;
                FileUploader uploader = new FileUploader(otaFileName, storageRoot + "GoSureOTA/" + otaFileSuffix,
                        new FileUploader.UploadListener() {
                            @Override
                            public void onSuccess() {
                                DebugLog.debug(tag, "onSuccess()");
                                CameraCommands.stopRecording();
                                NVTKitModel.setWifiApEnabled(null, false);


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SettingHome920Activity.this,
                                                R.string.string_ota, Toast.LENGTH_LONG).show();
                                        setLoadingState(false);
                                        Intent intent = new Intent(SettingHome920Activity.this, ConnectErrorActivity.class);
                                        intent.putExtra("update", true);
                                        startActivity(intent);
                                    }
                                });

                            }

                            @Override
                            public void onFailure(Exception e) {
                                setLoadingState(false);
                                Log.d(tag, "onFailure()");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SettingHome920Activity.this,
                                                R.string.string_ota_failed, Toast.LENGTH_LONG).show();

                                    }
                                });
                            }
                        });
                uploader.start2();
            } else {
                // A missing or empty download reports failure without setting otaUpdating.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingState(false);
                        Toast.makeText(SettingHome920Activity.this,
                                R.string.string_ota_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    /**
     * Returns every stored OtaCheck row; the setup check treats null or empty as no update
     * information.
     */
    public List<OtaCheck> getOtaInfos() throws DbException {
        DaoFactory otaInfoQuery = DaoFactory.of(OtaCheck.class);
        return otaInfoQuery.findAll();
    }

    /**
     * Renames the downloaded file, named after otaFileInfo, to otaFileSuffix inside the same
     * GoSureOTA folder. It returns false without renaming when the source is missing or empty, and
     * otherwise returns the result of renameTo. It needs otaFileInfo, which the update check sets
     * before the download dialog opens.
     */
    public boolean moveOtaFile() {
        boolean result = false;
        File srcFile = new File(storageRoot + "GoSureOTA/" + otaFileInfo.getName());
        File destFile = new File(storageRoot + "GoSureOTA/" + otaFileSuffix);
        if (!srcFile.exists() || srcFile.length() <= 0) {
            return result;
        }
        result = srcFile.renameTo(destFile);
        return result;
    }

}
