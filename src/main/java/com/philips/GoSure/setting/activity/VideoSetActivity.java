/*
 * Shows and changes a dash camera's video settings over its Wi-Fi link through NVTKitModel and
 * CameraCommands. On each resume the views are bound. When the device is connected, a background
 * RequestThread reads the resolution lists and the status map, caches each setting in a field, and
 * pushes the values to labels and toggles on the UI thread while listenToToggles is cleared. A
 * user tap sends one command on a new RequestThread and flips the matching cached flag, with
 * setBusy around the request. Device events arrive through wifiEventHandler, which drives the same
 * toggles so that their listeners send the commands, and on pause the device is asked to save all
 * settings.
 */
package com.philips.GoSure.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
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
import com.ntk.util.ParseResult;
import com.ntk.util.ProfileItem;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.view.loading.LoadingDialog;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.base.BaseActivity;
import com.philips.GoSure.helper.NumberFormatUtil;
import com.philips.GoSure.helper.SettingOptions;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cached setting fields below are written on RequestThread workers and read on the UI thread.
 * Each toggle listener decides what to send from these flags, not from the toggle's own state, so
 * a flag has to match what its toggle shows.
 */
public class VideoSetActivity extends BaseActivity {
    private RelativeLayout timeLengthLayout;
    private TextView timeLengthText;
    private ToggleButton autoRecordToggle;
    private RelativeLayout modelLayout;
    private TextView modelText;
    private ToggleButton inductorToggle;
    private ToggleButton recordToggle;
    private ToggleButton showTimeToggle;
    private RelativeLayout parkingLayout;
    private ToggleButton showAddressToggle;
    private TextView parkingText;
    private ToggleButton wdrToggle;
    private RelativeLayout photoEvLayout;
    private TextView photoEvText;
    private ListView dialogListView;
    /**
     * Device resolution IDs in the form sent to setMovieRecordSize, kept parallel to
     * recordSizeInfos so that index i of one names the same entry as index i of the other. Both
     * lists stay null until loadDeviceStatus has queried the device.
     */
    private ArrayList<String> recordSizeIndexes;
    /**
     * Display labels for the resolutions, in the same order as recordSizeIndexes. The resolution
     * dialog opens only when this list is non-null.
     */
    private ArrayList<String> recordSizeInfos;

    // 循环录影时长的index
    private int cyclicRecIndex;
    // 是否开启移动侦测
    private boolean motionDetectEnabled = false;
    // 是否开启录音
    private boolean audioEnabled = false;
    // 是否开启时间显示
    private boolean dateImprintEnabled = false;
    // ParkingMonitoring Options
    private int parkingIndex;
    // 是否开启HDR
    private boolean wdrEnabled = false;
    // 是否开启GPS属性是否开启
    private boolean gpsEnabled = false;
    // 曝光的index
    private int evIndex = 0;
    // 是否开启自动录制
    private boolean autoRecording = false;

    /**
     * loadDeviceStatus clears this while it sets the toggles to the device's values, so toggle
     * callbacks raised by that sync are not sent back to the camera as changes. It is true at all
     * other times, so user taps and toggles flipped by wifiEventHandler do send commands.
     */
    private boolean listenToToggles = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up and listeners attached in onResume through initViews, not here, so
        // inflating the layout is the only work done at creation.
        setContentView(R.layout.activity_video);
    }

    /**
     * Receives device event strings once onResume has passed this handler to
     * NVTKitModel.setWifiEventListener. A message containing & is a setting change of the form
     * code&value, for example 115&1. A bare number is a state event such as 9, 10, 1 or 6.
     */
    private Handler wifiEventHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            String str_msg = msg.obj.toString();
            if (Util.isContainExactWord(str_msg, "&")) {
                String[] param_list = str_msg.split("&");
                // param_list[0] is the command code and param_list[1] its value. Every handled
                // code reads index 1, so it expects a value after the &.
                String cmd_code = param_list[0];

                switch (cmd_code) {
                    // 视频分辨率
                    case "111":
                        String video_index = param_list[1];
                        // The value is used as a position in recordSizeIndexes, not as a device
                        // ID. For example, a value of 2 selects the third entry of the list loaded
                        // by loadDeviceStatus.
                        setRecordSize(Integer.parseInt(video_index));
                        break;
                    // 时间显示
                    case "115":
                        String time_stamp = param_list[1];

                        // The same pattern holds for each boolean code below. If the cached flag
                        // already matches the reported value, only autoTestDone is sent on a
                        // worker. Otherwise the toggle is flipped and the work is left to its
                        // OnToggleChanged listener, which inverts the flag, sends the command and
                        // calls autoTestDone itself. For example, 115&1 with dateImprintEnabled
                        // false calls showTimeToggle.toggleOn, and the listener then sends
                        // setMovieDTOSD(true).
                        if (time_stamp.equals("1")) {
                            if (dateImprintEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                showTimeToggle.toggleOn();
                            }
                        } else if (time_stamp.equals("0")) {
                            // Values are compared as text, so only exactly 1 or 0 leads to an
                            // action. Any other value matches neither branch, and nothing is sent,
                            // not even autoTestDone.
                            if (!dateImprintEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                showTimeToggle.toggleOff();
                            }
                        }
                        break;
                    // HDR
                    case "140":
                        // The HDR value is checked against wdrEnabled and drives wdrToggle, whose
                        // listener sends setMovieWDR.
                        String hdr = param_list[1];
                        if (hdr.equals("1")) {
                            if (wdrEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                wdrToggle.toggleOn();
                            }
                        } else if (hdr.equals("0")) {
                            if (!wdrEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                wdrToggle.toggleOff();
                            }
                        }
                        break;
                    // 移动侦测
                    case "113":
                        // The motion detection value is checked against motionDetectEnabled and
                        // drives inductorToggle, whose listener sends setMovieMotionDet.
                        String motion_det = param_list[1];

                        if (motion_det.equals("1")) { 
                            if (motionDetectEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                inductorToggle.toggleOn();
                            }
                        } else if (motion_det.equals("0")) {
                            if (!motionDetectEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                inductorToggle.toggleOff();
                            }
                        }
                        break;
                    // 录音
                    case "114":
                        // The audio value is checked against audioEnabled and drives recordToggle,
                        // whose listener sends setMovieAudio.
                        String audio = param_list[1];

                        if (audio.equals("1")) {
                            if (audioEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                recordToggle.toggleOn();
                            }
                        } else if (audio.equals("0")) {
                            if (!audioEnabled) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                recordToggle.toggleOff();
                            }
                        }
                        break;
                    // 自动录制
                    case "112":
                        // The auto-record value is checked against autoRecording, the flag loaded
                        // from status key 2012, and drives autoRecordToggle.
                        String auto_record = param_list[1];

                        if (auto_record.equals("1")) {
                            if (autoRecording) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                autoRecordToggle.toggleOn();
                            }
                        } else if (auto_record.equals("0")) {
                            if (!autoRecording) {
                                new RequestThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.autoTestDone();
                                    }
                                }).start();
                            } else {
                                autoRecordToggle.toggleOff();
                            }
                        }
                        break;
                    // Any other code with a value is not applied here, but it is still answered
                    // with autoTestDone.
                    default:
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                NVTKitModel.autoTestDone();
                            }
                        }).start();
                }

            } else if (str_msg.equals(String.valueOf(9))) {
                // recording is possible again
                NVTKitModel.isRecAble = true;
                // A fresh status query refreshes every cached flag and control. It replaces
                // requestThread, so onPause stops this newest load.
                loadDeviceStatus();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            } else if (str_msg.equals(String.valueOf(10))) {
                // recording is not possible
                NVTKitModel.isRecAble = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (str_msg.equals(String.valueOf(1))) {
                // close this activity
                VideoSetActivity.this.finish();
            } else if (str_msg.equals(String.valueOf(6))) {
                // device powered off: notify the user, to the connection-error screen
                Log.e("VideoFragmert", "poweroff");
                Toast.makeText(VideoSetActivity.this, R.string.string_poweroff, Toast.LENGTH_LONG)
                        .show();
                // The heartbeat is stopped before moving to the connection-error screen. The isPoweroff extra
                // tells ConnectErrorActivity why it was opened. This activity is not finished here.
                SocketHBModel.stopSocketHB();
                Intent i = new Intent(VideoSetActivity.this, ConnectErrorActivity.class);
                i.putExtra("isPoweroff", true);
                startActivity(i);
            }
        };
    };
    
    /**
     * Applies the resolution at the given position of recordSizeIndexes on a worker, then shows
     * the label at the same position of recordSizeInfos on the UI thread. Only wifiEventHandler
     * calls it, so unlike the dialog path it ends with autoTestDone. Both lists must already be
     * loaded: a null list or an index past the end throws on the UI thread before any request is
     * made.
     */
    private void setRecordSize(int index) {
        setBusy(true);
        final int i = index;
        String size = recordSizeIndexes.get(i);
        RequestThread rt = new RequestThread(new Runnable() {

            @Override
            public void run() {
                // The command's return value is not read, so the label below changes whatever the
                // device replies.
                NVTKitModel.setMovieRecordSize(recordSizeIndexes.get(i));
                setBusy(false);
                runOnUiThread(new Runnable() {
                    public void run() {
                        modelText.setText(recordSizeInfos.get(i));
                    };
                });
                NVTKitModel.autoTestDone();
            }
        });
        rt.start();
    }

    /**
     * The status load started by loadDeviceStatus. It is kept so onPause can stop it, and each new
     * load replaces it.
     */
    private RequestThread requestThread = null;

    /**
     * Binds every view and installs every listener. It runs on each onResume, so the lookups and
     * listeners are set up again each time the screen returns, always before any status load can
     * move the toggles.
     */
    private void initViews() {
        timeLengthLayout = (RelativeLayout) findViewById(R.id.rl_video_time_length);
        timeLengthText = (TextView) findViewById(R.id.tv_video_time_length);
        autoRecordToggle = (ToggleButton) findViewById(R.id.tb_video_auto);
        modelLayout = (RelativeLayout) findViewById(R.id.rl_video_model);
        modelText = (TextView) findViewById(R.id.tv_video_model);
        inductorToggle = (ToggleButton) findViewById(R.id.tb_video_change_inductor);
        // On DEVICE_920 the motion detection toggle and the parking row are disabled, and on
        // DEVICE_730I the address row is hidden. Other models keep all three.
        if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_920) {
            inductorToggle.setEnabled(false);
        }
        recordToggle = (ToggleButton) findViewById(R.id.tb_video_record);
        showTimeToggle = (ToggleButton) findViewById(R.id.tb_video_show_time);
        parkingLayout = (RelativeLayout) findViewById(R.id.rl_video_parking);
        if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_920) {
            parkingLayout.setEnabled(false);
        }
        parkingText = (TextView) findViewById(R.id.tv_video_parking);
        wdrToggle = (ToggleButton) findViewById(R.id.tb_photo_wdr);
        showAddressToggle = (ToggleButton) findViewById(R.id.tb_video_show_address);
        RelativeLayout rl_video_show_address = (RelativeLayout) findViewById(R.id.rl_video_show_address);
        if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_730I) {
            rl_video_show_address.setVisibility(View.GONE);
        } else {
            rl_video_show_address.setVisibility(View.VISIBLE);
        }

        // 设置默认项
        ArrayAdapter<String> timeLengthAdapter = new ArrayAdapter<>(this,
                R.layout.simple_spinner_item, R.id.item1,
                SettingOptions.getVideoDurationOptions(this));
        // Opens a list dialog of duration labels. The chosen position indexes
        // SettingOptions.videoDurationItems for the label and ProfileItem.list_cyclic_rec_index
        // for the command, so those two lists must share their order.
        timeLengthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(VideoSetActivity.this).inflate(
                        R.layout.customer_dialog, null);
                dialogListView = (ListView) view.findViewById(R.id.ls_dialog);
                // The adapter is built once per initViews call and reused each time this dialog
                // opens.
                dialogListView.setAdapter(timeLengthAdapter);
                final AlertDialog dialog = new AlertDialog.Builder(VideoSetActivity.this, R.style.myCorDialog)
                        .setView(view)
                        .setTitle((CharSequence) null).create();
                dialogListView.requestFocus();
                dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            final int position, long id) {
                        setBusy(true);
                        // The label changes before the command is sent and stays as it is if the
                        // command fails; a null result is only logged.
                        timeLengthText.setText(SettingOptions.videoDurationItems.get(position));
                        RequestThread rt = new RequestThread(new Runnable() {

                            @Override
                            public void run() {
                                String result = NVTKitModel
                                        .setMovieCyclicRec(ProfileItem.list_cyclic_rec_index.get(position));
                                if (result == null) {
                                    Log.e("VideoSetActivity", "set LCD auto off fail");
                                }
                                // setBusy(false) runs on the worker once the request returns. This
                                // path does not call autoTestDone, and cyclicRecIndex keeps its
                                // last loaded value.
                                setBusy(false);
                            }
                        });
                        rt.start();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Each toggle listener below has the same shape. It ignores the on argument, inverts the
        // cached flag, sends the new value on a worker, logs a null result and then calls
        // autoTestDone. For example, with autoRecording true, a tap sends
        // setMovieRecOnConnect(false) and leaves autoRecording false.
        autoRecordToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (listenToToggles) {
                    setBusy(true);
                    new RequestThread(new Runnable() {

                        @Override
                        public void run() {
                            String result = "";
                            if (autoRecording) {
                                result = NVTKitModel.setMovieRecOnConnect(false);
                                autoRecording = false;
                            } else {
                                result = NVTKitModel.setMovieRecOnConnect(true);
                                autoRecording = true;
                            }
                            if (result == null) {
                                Log.e("VideoSetActivity", "set_auto_recording fail");
                            }
                            setBusy(false);
                            NVTKitModel.autoTestDone();
                        }
                    }).start();
                }
            }
        });

        // Does nothing until loadDeviceStatus has filled recordSizeInfos. The dialog lists the
        // labels, and the chosen position picks the ID at the same index of recordSizeIndexes.
        modelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordSizeInfos != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            VideoSetActivity.this, R.layout.simple_spinner_item, R.id.item1,
                            recordSizeInfos);
                    View view = LayoutInflater.from(VideoSetActivity.this).inflate(
                            R.layout.customer_dialog, null);
                    dialogListView = (ListView) view.findViewById(R.id.ls_dialog);
                    dialogListView.setAdapter(adapter);
                    final AlertDialog dialog = new AlertDialog.Builder(VideoSetActivity.this, R.style.myCorDialog)
                            .setView(view)
                            .setTitle((CharSequence) null).create();
                    dialogListView.requestFocus();
                    dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
                            // Busy is set on the UI thread before the worker starts, and the
                            // worker clears it when the command returns.
                            setBusy(true);
                            final int i = position;
                            String size = recordSizeIndexes.get(i);
                            RequestThread rt = new RequestThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Unlike setRecordSize, this user-driven path does not call
                                    // autoTestDone.
                                    NVTKitModel.setMovieRecordSize(recordSizeIndexes
                                            .get(i));
                                    setBusy(false);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            modelText.setText(recordSizeInfos.get(i));
                                        };
                                    });
                                }
                            });
                            rt.start();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Sends the inverse of motionDetectEnabled through setMovieMotionDet. wifiEventHandler
        // code 113 also flips this toggle.
        inductorToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (listenToToggles) {
                    setBusy(true);
                    new RequestThread(new Runnable() {

                        @Override
                        public void run() {
                            String result = "";
                            if (motionDetectEnabled) {
                                result = NVTKitModel.setMovieMotionDet(false);
                                motionDetectEnabled = false;
                            } else {
                                result = NVTKitModel.setMovieMotionDet(true);
                                motionDetectEnabled = true;
                            }
                            if (result == null) {
                                Log.e("VideoSetActivity", "motion_detect fail");
                            }
                            setBusy(false);
                            NVTKitModel.autoTestDone();
                        }
                    }).start();
                }
            }
        });

        // Sends the inverse of audioEnabled through setMovieAudio. wifiEventHandler code 114 also
        // flips this toggle.
        recordToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (listenToToggles) {
                    setBusy(true);
                    new RequestThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = "";
                            if (audioEnabled) {
                                result = NVTKitModel.setMovieAudio(false);
                                audioEnabled = false;
                            } else {
                                result = NVTKitModel.setMovieAudio(true);
                                audioEnabled = true;
                            }
                            if (result == null) {
                                Log.e("VideoSetActivity", "movie_audio fail");
                            }
                            setBusy(false);
                            NVTKitModel.autoTestDone();
                        }
                    }).start();
                }
            }
        });

        // Sends the inverse of gpsEnabled through CameraCommands.setTimelapse. gpsEnabled is
        // loaded from status key 8020, and no device event drives this toggle.
        showAddressToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (listenToToggles) {
                    setBusy(true);
                    new RequestThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = "";
                            if (gpsEnabled) {
                                result = CameraCommands.setTimelapse(false);
                                gpsEnabled = false;
                            } else {
                                result = CameraCommands.setTimelapse(true);
                                gpsEnabled = true;
                            }
                            if (result == null) {
                                Log.e("VideoSetActivity", "GPS fail");
                            }
                            setBusy(false);
                            NVTKitModel.autoTestDone();
                        }
                    }).start();
                }
            }
        });

        // Sends the inverse of dateImprintEnabled through setMovieDTOSD. wifiEventHandler code 115
        // also flips this toggle.
        showTimeToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (listenToToggles) {
                    setBusy(true);
                    new RequestThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = "";
                            if (dateImprintEnabled) {
                                result = NVTKitModel.setMovieDTOSD(false);
                                dateImprintEnabled = false;
                            } else {
                                result = NVTKitModel.setMovieDTOSD(true);
                                dateImprintEnabled = true;
                            }
                            if (result == null) {
                                Log.e("VideoSetActivity", "dateimprint fail");
                            }
                            setBusy(false);
                            NVTKitModel.autoTestDone();
                        }
                    }).start();
                }
            }
        });

        // The option list is rebuilt from SettingOptions.getParkedMonitoringOptions on each click.
        // The chosen position picks the label from SettingOptions.parkedMonitoringItems and the
        // sent value from ProfileItem.mListParkingIndex, so these lists must line up.
        parkingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        VideoSetActivity.this, R.layout.simple_spinner_item, R.id.item1,
                        SettingOptions.getParkedMonitoringOptions(VideoSetActivity.this));
                View view = LayoutInflater.from(VideoSetActivity.this).inflate(
                        R.layout.customer_dialog, null);
                dialogListView = (ListView) view.findViewById(R.id.ls_dialog);
                dialogListView.setAdapter(adapter);
                final AlertDialog dialog = new AlertDialog.Builder(VideoSetActivity.this, R.style.myCorDialog)
                        .setView(view)
                        .setTitle((CharSequence) null).create();
                dialogListView.requestFocus();
                dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            final int position, long id) {
                        setBusy(true);
                        parkingText.setText(SettingOptions.parkedMonitoringItems.get(position));
                        RequestThread rt = new RequestThread(new Runnable() {

                            @Override
                            public void run() {
                                // A null result is only logged. parkingIndex is not updated, so
                                // the cached value stays the one last loaded from the device.
                                String result = CameraCommands.setSlot(ProfileItem.mListParkingIndex
                                        .get(position));
                                if (result == null) {
                                    Log.e("VideoSetActivity", "cyclic_rec fail");
                                }
                                setBusy(false);
                            }
                        });
                        rt.start();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Sends the inverse of wdrEnabled through setMovieWDR. wifiEventHandler code 140 also
        // flips this toggle.
        wdrToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (listenToToggles) {
                    setBusy(true);
                    new RequestThread(new Runnable() {
                        @Override
                        public void run() {
                            String result = "";
                            if (wdrEnabled) {
                                result = NVTKitModel.setMovieWDR(false);
                                wdrEnabled = false;
                            } else {
                                result = NVTKitModel.setMovieWDR(true);
                                wdrEnabled = true;
                            }
                            if (result == null) {
                                Log.e("VideoSetActivity", "movie_hdr fail");
                            }
                            setBusy(false);
                            NVTKitModel.autoTestDone();
                        }
                    }).start();
                }
            }
        });

        // In the EV dialog, the labels come from ProfileItem.list_movie_ev, each passed through
        // formatSignedValue with the pattern 0.0, while the sent value comes from
        // list_movie_ev_index at the same position. When there is no EV list, the dialog opens
        // empty.
        photoEvLayout = (RelativeLayout) findViewById(R.id.rl_photo_ev);
        photoEvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> evs = new ArrayList<String>();
                if (ProfileItem.list_movie_ev != null) {
                    for (String item : ProfileItem.list_movie_ev) {
                        evs.add(NumberFormatUtil.formatSignedValue(item, "0.0"));
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        VideoSetActivity.this, R.layout.simple_spinner_item, R.id.item1,
                        evs);
                View view = LayoutInflater.from(VideoSetActivity.this).inflate(
                        R.layout.customer_dialog, null);
                dialogListView = (ListView) view.findViewById(R.id.ls_dialog);
                dialogListView.setAdapter(adapter);
                final AlertDialog dialog = new AlertDialog.Builder(VideoSetActivity.this, R.style.myCorDialog)
                        .setView(view)
                        .setTitle((CharSequence) null).create();
                dialogListView.requestFocus();
                dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            final int position, long id) {
                        setBusy(true);
                        RequestThread rt = new RequestThread(new Runnable() {
                            @Override
                            public void run() {

                                // Any exception from the lookup or the request, such as a position
                                // past the end of list_movie_ev_index, leaves result null. The
                                // null is logged and the label stays unchanged.
                                String result = null;
                                try {
                                    result = NVTKitModel
                                            .setMovieEV(ProfileItem.list_movie_ev_index
                                                    .get(position));
                                } catch (Exception e) {
                                }
                                if (result == null) {
                                    Log.e("VideoSetActivity", "capturesize fail");
                                }
                                setBusy(false);
                                // Only an exact success reply updates the label. It then shows the
                                // raw list_movie_ev entry rather than the formatted text from the
                                // dialog, and evIndex is left as loaded.
                                if (result != null && "success".equals(result)) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // 重新设置text
                                            photoEvText
                                                    .setText(ProfileItem.list_movie_ev
                                                            .get(position));
                                        }
                                    });
                                }
                            }
                        });
                        rt.start();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // photoEvText is looked up last. The EV listener reads it only after a click's request
        // succeeds, and by then this assignment has run.
        photoEvText = (TextView) findViewById(R.id.tv_photo_ev);
    }

    /**
     * Reads the device's state on a new RequestThread stored in requestThread. It first fetches
     * the resolution ID and label lists, then walks the status map key by key to fill the cached
     * fields. One UI-thread task then writes every label and toggle and dismisses the loading
     * dialog. It is called from onResume when the device is connected and from wifiEventHandler on
     * event 9.
     */
    private void loadDeviceStatus() {
        requestThread = new RequestThread(new Runnable() {
            @Override
            public void run() {
                // 查询Video分辨率
                ParseResult sizeResponse = NVTKitModel.qryDeviceRecSizeList();
                recordSizeIndexes = sizeResponse.getRecIndexList();
                recordSizeInfos = sizeResponse.getRecInfoList();
                if (recordSizeInfos != null && recordSizeIndexes.isEmpty()) {
                    Log.e("VideoSetActivity", "query_movie_size fail");
                }
                
                // Each map entry pairs a status key with its string value. Keys that are not
                // listed below are ignored.
                Map<String, String> map = NVTKitModel.qryDeviceStatus();
                Set<Map.Entry<String, String>> entrySet = map.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    switch (key) {
                        case "2002":
                            // 查询视频分辨率
                            for (int i = 0; recordSizeIndexes != null && i < recordSizeIndexes.size(); i++) {
                                if (value.equals(recordSizeIndexes.get(i))) {
                                    final int index = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            modelText.setText(recordSizeInfos.get(index));
                                        }
                                    });
                                    break;
                                }
                            }
                            break;
                        case "2003":
                            // 查询循环录影时长
                            cyclicRecIndex = Integer.valueOf(value);
                            break;
                        case "2006":
                            // 查询是否开启移动侦测
                            // Each flag is true for a "1" and false for any other value.
                            motionDetectEnabled = value.equals("1");
                            break;
                        case "2007":
                            // 查询是否开启录音
                            audioEnabled = value.equals("1");
                            break;
                        case "2008":
                            // 查询是否开启时间显示
                            dateImprintEnabled = value.equals("1");
                            break;
                        case "8014":
                            // 查询停车监控的index
                            parkingIndex = Integer.valueOf(value);
                            break;
                        case "2004":
                            // 查询是否开启宽动态
                            wdrEnabled = value.equals("1");
                            break;
                        case "2005":
                            // A non-numeric EV value falls back to index 0 and the load continues.
                            try {
                                evIndex = Integer.valueOf(value);
                            } catch (NumberFormatException nfe) {
                                evIndex = 0;
                            }
                            break;
                        case "2012":
                            autoRecording = value.equals("1");
                            break;
                        case "8020":
                            gpsEnabled = value.equals("1");
                        default:
                            break;
                    }

                }
                // All view updates go through a single UI task after every key has been parsed, so
                // each control shows the full status in one pass.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // cyclicRecIndex is bounded by ProfileItem.list_cyclic_rec but indexes
                        // SettingOptions.videoDurationItems, so the two lists must have the same
                        // length. An index at or past the end shows Disable: with a list size of
                        // 4, index 4 shows Disable and index 3 shows the fourth label.
                        if (cyclicRecIndex < ProfileItem.list_cyclic_rec.size()) {
                            timeLengthText.setText(SettingOptions.videoDurationItems.get(cyclicRecIndex));
                        } else {
                            timeLengthText.setText("Disable");
                        }

                        // Listeners are muted while the toggles are set from the cached flags, so
                        // the sync sends no commands. They are switched back on before the loading
                        // dialog closes.
                        listenToToggles = false;
                        if (autoRecording) {
                            autoRecordToggle.toggleOn();
                        } else if (!autoRecording) {
                            autoRecordToggle.toggleOff();
                        }
                        if (audioEnabled) {
                            recordToggle.toggleOn();
                        } else if (!audioEnabled) {
                            recordToggle.toggleOff();
                        }
                        if (dateImprintEnabled) {
                            showTimeToggle.toggleOn();
                        } else if (!dateImprintEnabled) {
                            showTimeToggle.toggleOff();
                        }
                        if (motionDetectEnabled) {
                            inductorToggle.toggleOn();
                        } else if (!motionDetectEnabled) {
                            inductorToggle.toggleOff();
                        }
                        // The same bound rule as for the duration label applies here: parkingIndex
                        // is checked against ProfileItem.mListParking but read from
                        // getParkedMonitoringOptions.
                        if (parkingIndex < ProfileItem.mListParking.size()) {
                            parkingText.setText(SettingOptions.
                                    getParkedMonitoringOptions(VideoSetActivity.this).get(parkingIndex));
                        } else {
                            parkingText.setText("Disable");
                        }
                        if (wdrEnabled) {
                            wdrToggle.toggleOn();
                        } else if (!wdrEnabled) {
                            wdrToggle.toggleOff();
                        }
                        // The EV label is set only when evIndex lies within list_movie_ev.
                        if (ProfileItem.list_movie_ev != null && evIndex >= 0
                                && evIndex < ProfileItem.list_movie_ev.size()) {
                            String evText = ProfileItem.list_movie_ev.get(evIndex);
                            evText = NumberFormatUtil.formatSignedValue(evText, "0.0");
                            photoEvText.setText(evText);
                        }
                        if (gpsEnabled) {
                            showAddressToggle.toggleOn();
                        } else if (!gpsEnabled) {
                            showAddressToggle.toggleOff();
                        }
                        listenToToggles = true;
                        // Any exception from the dismissal is caught, so it cannot escape the UI
                        // task.
                        try {
                            LoadingDialog.dismissLoading();
                        } catch (Exception e) {

                        }
                    }
                });
            }
        });
        requestThread.start();
    };

    @Override
    protected void onResume() {
        // initViews runs first so the listeners exist before a status load sets the toggles. The
        // event listener, the loading dialog and the status load start only when DeviceConfig
        // reports CONNECTED; otherwise the views keep their layout defaults.
        super.onResume();
        initViews();
        if (DeviceConfig.getInstance().getConnectionState() == DeviceConfig.ConnectionState.CONNECTED) {
            NVTKitModel.setWifiEventListener(wifiEventHandler);
            LoadingDialog.showLoading(VideoSetActivity.this, getString(R.string.string_loading_dialog),false);
            // 获取Video分辨率
            loadDeviceStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks the current status load to stop through stopRequest and drops the reference, so the
        // next onResume starts a new one.
        if (requestThread != null) {
            requestThread.stopRequest();
            requestThread = null;
        }
        try {
            LoadingDialog.dismissLoading();
        } catch (Exception e) {

        }

        // 写入设置
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                // Asks the device to save all settings each time the screen is paused. The request
                // runs on a worker so onPause does not wait for the device.
                NVTKitModel.devSaveAllSettings();
            }
        }).start();
    }
}
