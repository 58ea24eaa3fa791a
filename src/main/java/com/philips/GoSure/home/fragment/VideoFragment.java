package com.philips.GoSure.home.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.OnClick;

import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.player.IPlayerFactory;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.DoubleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.PerspectiveStrategy;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;
import com.melsatra.insta360.sdk.render.view.PanoramaView;
import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.FileItem;
import com.ntk.util.ParseResult;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.DeviceConfig.ConnectionState;
import com.philips.GoSure.DeviceConfig.DeviceModel;
import com.philips.GoSure.FileListCache;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.common.support.ScreenUtils;
import com.philips.GoSure.helper.AdrUtil;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.home.activity.BanmaGuideActivity;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.home.activity.VideoPlayActivity;
import com.philips.GoSure.home.activity.VideoPlayActivityVR;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.home.dialog.ModeDialog;
import com.philips.GoSure.home.fragment.download.DownloadFragment;
import com.philips.GoSure.home.fragment.DownloadTask.DownloadListener;
import com.philips.GoSure.home.listener.VideoFragmentListener;
import com.philips.GoSure.home.view.ConfirmDialog;
import com.philips.GoSure.home.view.DeleteDialog;
import com.philips.GoSure.home.view.HintDialog;
import com.philips.GoSure.image.cache.ImageCache;
import com.philips.GoSure.image.cache.RecordItem;
import com.philips.GoSure.request.RequestThread;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Quaternion;

/**
 * The lifecycle callbacks near the end of the class start and stop the device session. The inner
 * DeviceHelper holds the steps that startResumeTask runs in order, and BlinkTask animates the
 * record indicator.
 */
public class VideoFragment extends DownloadFragment implements DownloadListener {
    /**
     * Counters for the bitrate notifications. They are static, so they keep their values across
     * fragment instances, and only videoInfoHandler changes them.
     */
    private static int levelCounter;
    private static int levelDownCounter;
    /**
     * Every levelStep-th counted notification, here every 6th, resets both counters.
     */
    private static int levelStep = 6;
    /**
     * pipButton cycles pipMode through 0 to pipModeCount - 1.
     */
    private static int pipModeCount = 3;
    /**
     * Index of the render strategy that the next strategyButton click applies. It is static, so it
     * is shared by all instances, and it wraps modulo strategyCount.
     */
    private static int strategyIndex = 0;
    private static int strategyCount = 3;
    private static int pendingMode = 0;
    /**
     * true while finger gestures drive the panorama and false while head tracking does;
     * gestureButton toggles it.
     */
    private static boolean gestureMode = true;
    /**
     * Gates the counting in videoInfoHandler. onFragmentShown sets it and stopSessionTasks clears
     * it.
     */
    private static boolean isBrcActive = false;
    private Button strategyButton;
    private Button recordModeButton;
    private Button gestureButton;
    private View bottomBar;
    private FrameLayout videoLayout;
    private RelativeLayout fullscreenControlLayout;
    /**
     * thumbnailViews, vrLabels, timeLabels and thumbnailFrames are parallel lists for the three
     * recent-video slots. onCreateView fills them in the same order, so index i in each list
     * refers to the same slot.
     */
    private ArrayList<ImageView> thumbnailViews;
    private ArrayList<TextView> vrLabels;
    private ArrayList<TextView> timeLabels;
    /**
     * Orientation snapshot from quaternion2euler. saveOrientation stores its elements 2, 0 and 1
     * as x, y and z.
     */
    double[] eulerAngles;
    private RequestThread resumeTask;
    /**
     * Recent videos shown in the slots, largest headline first. The list is replaced as a whole on
     * the UI thread from lastVideoBuffer.
     */
    private ArrayList<RecordItem> lastVideos;
    private ArrayList<View> thumbnailFrames;
    private RelativeLayout buttonLayout;
    /**
     * Mirrors the last onHiddenChanged value. onResume and the auto-record steps skip their work
     * while it is true.
     */
    private boolean hiddenFlag;
    private TextView videoHint;
    /**
     * Holds the button-area height computed in initLayoutSizes, which the hint pre-draw check
     * reads later.
     */
    private int videoHeight;
    private LinearLayout buttonsContainer;
    private ListView itemList;
    private TextView fatigueWarning;
    /**
     * true once the 180 degree turn of sphericalModel layer 2 is applied. Each flip checks it, so
     * a repeated direction event does not turn the layer twice.
     */
    private boolean orientationFlipped;
    /**
     * Value of device status key 8007. A value of 1 lets the fatigue warning show.
     */
    private int cardStatus;
    private HintDialog hintDialog;
    private PanoramaView panoramaView;
    private DoubleScreen doubleScreen;
    private Insta360PanoRenderer panoRenderer;
    private GestureController gestureController;
    private HeadTrackerController headTracker;
    private RenderModel sphericalModel;
    /**
     * x, y and z angles that restoreOrientation reads back from preferences.
     */
    double[] savedEuler;
    /**
     * Camera field of view in degrees, shared by applyFovCorrection, saveOrientation and
     * restoreOrientation.
     */
    double fieldOfView;
    /**
     * Last qryDeviceStatus result, with string keys and string values; null when the query failed.
     */
    private Map deviceStatusMap;
    private String photoNumber;
    private Button recordButton;
    private Button pictureButton;
    private Button captureButton;
    private RelativeLayout photoLayoutRight;
    private RelativeLayout layoutBlank;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ProgressDialog progressDialog;
    /**
     * Daemon Timer that runs BlinkTask every second. It is null when no timer is active, which
     * lets startLiveTask avoid scheduling a second task.
     */
    private Timer blinkTimer;
    private HomeActivity homeActivity;
    private Context context;
    private ImageView imgOnRecord;
    private View rootView;
    private Button fullscreenButton;
    private Button pipButton;
    /**
     * Set once the device connects with a good init state. checkDeviceStatus reads it before it
     * queries the card.
     */
    private boolean deviceOk = false;
    private int displayMode = 1;
    /**
     * Local mirror of the device's recording state. Both worker threads and the UI thread write
     * it, and every change is also passed to DeviceConfig.setReady.
     */
    private boolean recording = false;
    private boolean controlsVisible = true;
    private boolean touchPending = true;
    private boolean pendingStart = false;
    /**
     * Boxed Boolean, unboxed with booleanValue where a primitive is needed.
     */
    private Boolean fullscreen = false;
    private Boolean fullscreenControls = false;
    /**
     * Sizes captured on entering fullscreen so that leaving can restore them.
     */
    private int savedPreviewHeight = 0;
    private int savedPreviewWidth = 0;
    private int savedVideoHeight = 0;
    private final String pipUrlFormat = "http://192.168.1.254/?custom=1&cmd=3028&par=%d";
    private int pipMode = 0;
    private Button fullscreenRecordButton = null;
    private Button fullscreenPictureButton = null;
    /**
     * Latest CameraCommands.getStatusValue result as text. fatigueHandler treats an empty or null
     * value as 0.
     */
    private String fatigueValue = "";
    /**
     * Cleared when the card reports a state that prompts formatting. While it is false,
     * startLiveTask skips its setup until a format succeeds.
     */
    private boolean formatAllowed = true;
    private final int timeoutMs = 60000;

    // Counts bitrate level notifications from the live view player
    private Handler videoInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // message.obj must be non-null; its text selects the branch.
            String info = message.obj.toString();
            DebugLog.error("vf_trace", "handleMessage in video info:" + info);
            DebugLog.error("vf_trace", "handleMessage in video isBRC:" + VideoFragment.isBrcActive);
            switch (info) {
                case "BRC_LEVEL_UP":
                    // While isBrcActive is set, every up notification advances levelCounter. When
                    // levelCounter reaches a multiple of levelStep, both counters restart at 0.
                    if (VideoFragment.isBrcActive) {
                        VideoFragment.levelCounter = VideoFragment.levelCounter + 1;
                        if (VideoFragment.levelCounter % VideoFragment.levelStep == 0) {
                            if (VideoFragment.levelDownCounter == 0) {
                            }
                            VideoFragment.levelDownCounter = 0;
                            VideoFragment.levelCounter = 0;
                        }
                    }
                    break;
                case "BRC_LEVEL_DOWN":
                    if (VideoFragment.isBrcActive) {
                        // Down notifications also advance levelDownCounter, and the reset here
                        // needs at most one down in the window. For example, five ups then one
                        // down give levelCounter 6 and levelDownCounter 1, so both go back to 0.
                        // With two or more downs, the counters keep growing until an up lands on a
                        // multiple of 6.
                        VideoFragment.levelCounter = VideoFragment.levelCounter + 1;
                        VideoFragment.levelDownCounter = VideoFragment.levelDownCounter + 1;
                        if (VideoFragment.levelDownCounter <= 1 && VideoFragment.levelCounter % VideoFragment.levelStep == 0) {
                            VideoFragment.levelDownCounter = 0;
                            VideoFragment.levelCounter = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs player control on the thread that built the fragment. Message 0 reruns startLiveTask, 1
     * stops or pauses the stream, and 2 restarts the panorama source. stopSessionTasks sends 1,
     * and the player's completion and error listeners send 2 after 200 ms.
     */
    private Handler playerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Loading ends first when the heartbeat is already running; startLiveTask then
                    // sets it again itself.
                    if (NVTKitModel.isHeartbeat) {
                        Log.e("vf_debug", "NVTKitModel.isHeartbeat == true");
                        VideoFragment.this.setLoading(false);
                    }
                    VideoFragment.this.startLiveTask();
                    break;
                case 1:
                    // DEVICE_920 streams through the panorama renderer, so only its player is
                    // paused. Other models stop the live stream with a device call, which runs on
                    // a RequestThread so the handler's thread is not blocked.
                    if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_920) {
                        VideoFragment.this.pausePlayer();
                        break;
                    }
                    new RequestThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                NVTKitModel.videoStop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                case 2:
                    VideoFragment.this.restartPlayback();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Panorama player state. needsPanoLoad means the source must be started, playerPrepared is set
     * by onPrepared, and playbackPaused records whether the player was last paused. updatePlayback
     * and pausePlayer touch the player only once the source is loaded and prepared.
     */
    private boolean needsPanoLoad = true;
    private boolean playerPrepared = false;
    private boolean playbackPaused = true;

    /**
     * Registered in onCreateView and unregistered in onDestroyView. On the stopRecord broadcast it
     * marks recording off and redraws the record buttons without calling the device.
     */
    private BroadcastReceiver stopRecordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.philips.GoSure.MyApplication.stopRecord".equals(intent.getAction())) {
                VideoFragment.this.setRecording(false);
                VideoFragment.this.refreshRecordButtons();
            }
        }
    };

    // Shows the download / play / delete choices for one of the recent videos
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Maps the clicked slot view to its lastVideos index: rl_last_2 gives 1, rl_last_3
                // gives 2, and any other id, rl_last_1 included, gives 0.
                int index = 0;
                switch (view.getId()) {
                    case R.id.rl_last_2:
                        index = 1;
                        break;
                    case R.id.rl_last_3:
                        index = 2;
                        break;
                    default:
                        break;
                }
                // An index beyond lastVideos throws, and the empty catch at the end swallows it,
                // so a click on an empty slot opens no dialog.
                final RecordItem recordItem = VideoFragment.this.lastVideos.get(index);
                String download = VideoFragment.this.context.getResources().getString(R.string.string_download);
                String playOnline = VideoFragment.this.context.getResources().getString(R.string.string_play_online);
                VideoFragment.this.context.getResources().getString(R.string.string_delete);
                CharSequence[] allItems = {download, playOnline};
                // DEVICE_820 and DEVICE_730I offer only download; other models also offer online
                // playback. List position 0 is always download and position 1 online playback.
                CharSequence[] items820 = DeviceModel.DEVICE_820 == DeviceConfig.getInstance().getDeviceModel()
                        ? new CharSequence[]{download} : allItems;
                CharSequence[] items = DeviceModel.DEVICE_730I == DeviceConfig.getInstance().getDeviceModel()
                        ? new CharSequence[]{download} : items820;
                ArrayAdapter adapter = new ArrayAdapter<>(VideoFragment.this.getActivity(),
                        R.layout.simple_spinner_item, R.id.item1, items);
                View dialogView = LayoutInflater.from(VideoFragment.this.context).inflate(R.layout.customer_dialog, null);
                VideoFragment.this.itemList = (ListView) dialogView.findViewById(R.id.ls_dialog);
                VideoFragment.this.itemList.setAdapter(adapter);
                final AlertDialog dialog = new AlertDialog.Builder(VideoFragment.this.context, R.style.myCorDialog)
                        .setView(dialogView).setTitle((CharSequence) null).create();
                VideoFragment.this.itemList.requestFocus();
                VideoFragment.this.itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                        switch (position) {
                            case 0:
                                VideoFragment.this.onDownload(recordItem);
                                break;
                            case 1: {
                                Intent intent;
                                // DEVICE_920 recordings open in the VR player and all others in
                                // the plain player. Both players receive the HTTP name built by
                                // toRecordItem under the key url.
                                if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_920) {
                                    intent = new Intent(VideoFragment.this.getActivity(), VideoPlayActivityVR.class);
                                } else {
                                    intent = new Intent(VideoFragment.this.getActivity(), VideoPlayActivity.class);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("url", recordItem.getName());
                                intent.putExtras(bundle);
                                VideoFragment.this.getActivity().startActivity(intent);
                                break;
                            }
                            case 2: {
                                DeleteDialog.DeleteListener deleteListener = new DeleteDialog.DeleteListener() {
                                    @Override
                                    public void onConfirm() {
                                        new RequestThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String encodedPath = null;
                                                try {
                                                    // The raw device path is URL-encoded as ISO-8859-1
                                                    // before it is sent. If encoding fails, encodedPath
                                                    // stays null and is passed on as it is.
                                                    encodedPath = URLEncoder.encode(recordItem.getFpath().toString(), "ISO-8859-1");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                // A non-null reply counts as a successful delete and
                                                // triggers a reload of the recent list.
                                                if (NVTKitModel.delFileFromUrl(encodedPath) != null) {
                                                    VideoFragment.this.loadLastVideos(false);
                                                }
                                            }
                                        }).start();
                                    }
                                };
                                new DeleteDialog(VideoFragment.this.getActivity(), deleteListener).show();
                                break;
                            }
                            default:
                                break;
                        }
                        // The list dialog closes after every choice, including the choice that
                        // opens the delete confirmation.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Model seen on the previous resume. startResumeTask clears the thumbnails when detection
     * returns a different model. It starts as DEVICE_820.
     */
    private DeviceModel deviceType = DeviceModel.DEVICE_820;
    private DeviceHelper helper = new DeviceHelper();

    // Reloads the recent videos every minute
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            VideoFragment.this.loadLastVideos(true);
            // Each message reloads the list and queues the next one, so a single message keeps a
            // 60-second loop going until stopSessionTasks removes it.
            sendMessageDelayed(obtainMessage(), 60000L);
        }
    };

    // Collects the newest MP4 recordings of the connected device, except the one being written
    private RequestThread thumbnailLoadThreadRef = new RequestThread(new Runnable() {
        @Override
        public void run() {
            // Reads FileListCache instead of querying the device. A null cache or a null item list
            // takes the else branch, which empties all slots.
            ParseResult cachedFileList = FileListCache.getCachedFileList();
            Log.e("vf_trace2", "getLastVideo result:" + cachedFileList);
            ArrayList<RecordItem> recordItems = new ArrayList<>();
            if (cachedFileList != null && cachedFileList.getFileItemList() != null) {
                for (int i = 0; i < cachedFileList.getFileItemList().size(); i++) {
                    // Keeps entries whose NAME contains the word MP4 and not the word B, as judged
                    // by Util.isContainExactWord.
                    if (Util.isContainExactWord(((FileItem) cachedFileList.getFileItemList().get(i)).NAME, "MP4")
                            && !Util.isContainExactWord(((FileItem) cachedFileList.getFileItemList().get(i)).NAME, "B")) {
                        DeviceModel deviceModel = DeviceConfig.getInstance().getDeviceModel();
                        String path = ((FileItem) cachedFileList.getFileItemList().get(i)).FPATH;
                        // Further filtering by model. DEVICE_730I and DEVICE_820 need a path under
                        // that model's NORMAL or EMGREC folder, and DEVICE_920 needs a path
                        // containing ADR920. Paths of other models are not filtered, and a path
                        // that throws is skipped.
                        if (deviceModel == DeviceModel.DEVICE_730I) {
                            try {
                                if (!path.startsWith("A:\\ADR730i\\NORMAL\\") && !path.startsWith("A:\\ADR730i\\EMGREC\\")) {
                                    continue;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        } else if (deviceModel == DeviceModel.DEVICE_820) {
                            try {
                                if (!path.startsWith("A:\\ADR820\\NORMAL\\") && !path.startsWith("A:\\ADR820\\EMGREC\\")) {
                                    continue;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        } else if (deviceModel == DeviceModel.DEVICE_920) {
                            try {
                                if (!path.contains("ADR920")) {
                                    continue;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        recordItems.add(VideoFragment.this.toRecordItem((FileItem) cachedFileList.getFileItemList().get(i)));
                    }
                }
                // Sorts in reverse string order of the headline text before its first dot, so the
                // largest prefix comes first; for example, 0002.MP4 precedes 0001.MP4. An
                // exception leaves the pair compared as equal.
                Collections.sort(recordItems, new Comparator<RecordItem>() {
                    @Override
                    public int compare(RecordItem recordItem, RecordItem recordItem2) {
                        int result = 0;
                        try {
                            String headline = recordItem.getHeadline().split("\\.")[0];
                            result = recordItem2.getHeadline().split("\\.")[0].compareTo(headline);
                        } catch (Exception e) {
                        }
                        return result;
                    }
                });
                // Drops the first, largest entry, then keeps at most three of the rest.
                if (recordItems.size() > 0) {
                    recordItems.remove(0);
                }
                // The worker only writes lastVideoBuffer. The UI-thread runnable below moves it
                // into lastVideos and redraws, and both steps synchronize on the buffer object.
                synchronized (VideoFragment.this.lastVideoBuffer) {
                    if (recordItems.size() > 3) {
                        VideoFragment.this.lastVideoBuffer = new ArrayList<>(recordItems.subList(0, 3));
                    } else {
                        VideoFragment.this.lastVideoBuffer = recordItems;
                    }
                }
                if (VideoFragment.this.getActivity() != null) {
                    // getActivity is checked because the fragment may be detached by the time the
                    // list is ready; in that case the result stays in lastVideoBuffer.
                    VideoFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (VideoFragment.this.lastVideoBuffer) {
                                VideoFragment.this.lastVideos = VideoFragment.this.lastVideoBuffer;
                            }
                            VideoFragment.this.refreshLastVideos();
                        }
                    });
                }
            } else if (VideoFragment.this.getActivity() != null) {
                VideoFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (VideoFragment.this.lastVideoBuffer) {
                            VideoFragment.this.lastVideoBuffer = new ArrayList<>();
                            VideoFragment.this.lastVideos = VideoFragment.this.lastVideoBuffer;
                        }
                        VideoFragment.this.refreshLastVideos();
                    }
                });
            }
        }
    });

    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i("VideoFragment", "mRecordOnClick called");
            // The button stays unclickable until the finally block below, so a second tap cannot
            // send an overlapping start or stop.
            VideoFragment.this.recordButton.setClickable(false);
            VideoFragment.this.setLoading(true);
            new RequestThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!VideoFragment.this.recording) {
                            // A null reply means the command failed: loading ends and the
                            // recording state is unchanged. A reply of -8 shows the SD card error
                            // toast instead of starting.
                            String result = NVTKitModel.recordStart();
                            Log.i("VideoFragment", "recordStart result:" + result);
                            if (result == null) {
                                VideoFragment.this.setLoading(false);
                                return;
                            }
                            if (result.equals("-8")) {
                                VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(VideoFragment.this.homeActivity, R.string.string_sdcard_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                                VideoFragment.this.setLoading(false);
                                return;
                            }
                            VideoFragment.this.recording = true;
                            DeviceConfig.getInstance().setReady(VideoFragment.this.recording);
                            VideoFragment.this.refreshRecordButtons();
                        } else {
                            // Stop path. A null reply keeps the current state. After a stop,
                            // recording is cleared before the device is re-read.
                            String result = NVTKitModel.recordStop();
                            Log.i("VideoFragment", "recordStop result:" + result);
                            if (result == null) {
                                VideoFragment.this.setLoading(false);
                                return;
                            }
                            VideoFragment.this.recording = false;
                            DeviceConfig.getInstance().setReady(false);
                            // checkDeviceStatus re-reads the device. If it fails, the method
                            // leaves before the redraw, and a lost connection has already opened
                            // WifiListActivity.
                            if (!VideoFragment.this.checkDeviceStatus()) {
                                Log.i("VideoFragment", "checkDeviceStatus false:");
                                VideoFragment.this.setLoading(false);
                                return;
                            }
                            VideoFragment.this.refreshRecordButtons();
                            // A finished recording becomes a new file, so the recent list is
                            // reloaded.
                            VideoFragment.this.loadLastVideos(false);
                        }
                        try {
                            // Short pause after the record command, before the live stream is
                            // restarted for DEVICE_820 and DEVICE_730I.
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_820
                                || DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_730I) {
                            NVTKitModel.videoPlayForLiveView(VideoFragment.this.homeActivity, null,
                                    VideoFragment.this.videoInfoHandler, VideoFragment.this.surfaceHolder,
                                    VideoFragment.this.surfaceView);
                        }
                        NVTKitModel.autoTestDone();
                        VideoFragment.this.setLoading(false);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        // Runs on every path, including the early returns and exceptions, and
                        // re-enables the button when the fragment is still attached.
                        Activity activity = VideoFragment.this.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    VideoFragment.this.recordButton.setClickable(true);
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    };

    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stills can be taken only while recording; otherwise only a toast is shown. Both
            // picture buttons show the taking drawable until the device answers.
            if (VideoFragment.this.recording) {
                VideoFragment.this.setLoading(true);
                VideoFragment.this.layoutBlank.setVisibility(View.VISIBLE);
                VideoFragment.this.pictureButton.setBackgroundDrawable(VideoFragment.this.getActivity().getResources()
                        .getDrawable(R.drawable.picture_take));
                VideoFragment.this.fullscreenPictureButton.setBackgroundDrawable(VideoFragment.this.getActivity()
                        .getResources().getDrawable(R.drawable.picture_take));
                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null reply restores both buttons and ends loading. The worker then
                        // waits 2 s before marking FileListCache invalid.
                        if (NVTKitModel.movie_rec_trigger_rawenc() != null) {
                            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    VideoFragment.this.layoutBlank.setVisibility(View.GONE);
                                    VideoFragment.this.pictureButton.setBackgroundDrawable(VideoFragment.this
                                            .getActivity().getResources().getDrawable(R.drawable.picture_normal));
                                    VideoFragment.this.fullscreenPictureButton.setBackgroundDrawable(VideoFragment.this
                                            .getActivity().getResources().getDrawable(R.drawable.picture_normal));
                                }
                            });
                            VideoFragment.this.setLoading(false);
                            NVTKitModel.autoTestDone();
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            FileListCache.setValid(false);
                        } else {
                            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    VideoFragment.this.layoutBlank.setVisibility(View.GONE);
                                }
                            });
                            VideoFragment.this.setLoading(false);
                        }
                    }
                }).start();
            } else {
                Toast.makeText(VideoFragment.this.homeActivity, R.string.fragment_toast, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * true once the fragment has been shown. stopSessionTasks acts only when it is set, and
     * onSaveInstanceState keeps it across recreation.
     */
    private boolean deviceOpen = false;

    // Handles events pushed by the device over the wifi socket
    private Handler mEventHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message message) {
            // message.obj must be non-null; its text is either a plain event code or a command of
            // the form code&argument.
            String event = message.obj.toString();
            if (event != null) {
                DebugLog.error("mEventHandler", "mEventHandler info:" + event);
            }
            // Events are dropped while the fragment is not visible to the user.
            if (!VideoFragment.this.isVisibleToUser()) {
                DebugLog.error("mEventHandler", "fragment is not shown :");
            } else if (Util.isContainExactWord(event, "&")) {
                // Commands with &: code 2 sets the movie EV to the argument, and 5 and 6 replay a
                // tap on the record or picture button. Codes 1 and 3 are ignored, and any other
                // code only acknowledges with autoTestDone.
                String[] parts = event.split("&");
                switch (parts[0]) {
                    case "1":
                    case "3":
                        break;
                    case "2":
                        VideoFragment.this.applyMovieEv(parts[1]);
                        break;
                    case "5":
                        VideoFragment.this.recordButton.callOnClick();
                        break;
                    case "6":
                        VideoFragment.this.pictureButton.callOnClick();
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
            } else if (Util.isContainExactWord(event, "qwer")) {
                Log.d("vf_debug", event);
            } else if (Util.isContainExactWord(event, "SocketHBModel")) {
                // Heartbeat status. When it reports on but neither wifi nor the resume setting is
                // active, the heartbeat stops and the wifi list opens, if the fragment is still
                // added. An off report does nothing.
                if (Util.isContainExactWord(event, "on")) {
                    if (!VideoFragment.isWifiOrHotspotActive(VideoFragment.this.context)) {
                        Log.e("vf_debug", "wifi\u65ad\u4e86");
                        if (VideoFragment.this.isAdded()) {
                            SocketHBModel.stopSocketHB();
                            Log.e("ConnectErrorActivity", "ConnectErrorActivity start from SocketHBModel on");
                            Log.e("vf_trace2", "WifiListActivity 6:");
                            Intent intent = new Intent(VideoFragment.this.homeActivity, WifiListActivity.class);
                            VideoFragment.this.startActivity(intent);
                        }
                    }
                } else if (Util.isContainExactWord(event, "off")) {
                }
            } else if (event.equals(String.valueOf(6))) {
                // A plain 6, without &, is handled as power off: a toast is shown, the heartbeat
                // stops, and ConnectErrorActivity opens with isPoweroff set to true.
                Log.e("VideoFragmert", "poweroff");
                Toast.makeText(VideoFragment.this.homeActivity, R.string.string_poweroff, Toast.LENGTH_LONG).show();
                SocketHBModel.stopSocketHB();
                if (VideoFragment.this.isAdded()) {
                    Log.e("ConnectErrorActivity", "ConnectErrorActivity start from power off");
                    Log.e("vf_trace2", "WifiListActivity 7:");
                    Intent intent = new Intent(VideoFragment.this.homeActivity, ConnectErrorActivity.class);
                    intent.putExtra("isPoweroff", true);
                    VideoFragment.this.startActivity(intent);
                }
            } else if (!event.equals(String.valueOf(1))) {
                // A plain 2 reruns startLiveTask. Plain 1, -9 and 7 are ignored.
                if (event.equals(String.valueOf(2))) {
                    VideoFragment.this.startLiveTask();
                } else if (!event.equals(String.valueOf(-9)) && !event.equals(String.valueOf(7))) {
                    // -1001, logged as a socket timeout, retries the connection on a worker after
                    // 300 ms. Success just ends loading; failure opens the wifi list if the
                    // fragment is still added.
                    if (event.equals(String.valueOf(-1001))) {
                        Log.e("vf_trace2", "receive WIFIAPP_RET_CMD_SOCKET_TIMEOUT in videoFragment");
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                VideoFragment.this.setLoading(true);
                                try {
                                    Thread.sleep(300L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (DeviceConnector.getInstance().connect(MyApplication.getAppContext(), true)) {
                                    VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            VideoFragment.this.setLoading(false);
                                        }
                                    });
                                } else {
                                    VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            VideoFragment.this.setLoading(false);
                                            if (VideoFragment.this.isAdded()) {
                                                Log.e("ConnectErrorActivity",
                                                        "ConnectErrorActivity start from socket timeout");
                                                Log.e("vf_trace2", "WifiListActivity 8:");
                                                Intent intent = new Intent(VideoFragment.this.homeActivity,
                                                        WifiListActivity.class);
                                                VideoFragment.this.startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else if (event.equals(String.valueOf(-1002))) {
                        // -1002 opens the wifi list directly, without a retry.
                        DebugLog.error("WIFIAPP_RET_CMD_CONNECT_TIMEOUT", "ConnectErrorActivity");
                        if (VideoFragment.this.isAdded()) {
                            Log.e("ConnectErrorActivity", "ConnectErrorActivity start from connect timeout");
                            Log.e("vf_trace2", "WifiListActivity 9:");
                            Intent intent = new Intent(VideoFragment.this.homeActivity, WifiListActivity.class);
                            VideoFragment.this.startActivity(intent);
                        }
                    } else if (event.equals(String.valueOf(8))) {
                        // 8 re-reads the live view links on a worker. The movie and photo links
                        // are copied only when the movie link exists, and the stream is restarted
                        // for DEVICE_820 and DEVICE_730I in either case.
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                Map liveViewFormat = NVTKitModel.get_liveView_FMT();
                                if (liveViewFormat != null && liveViewFormat.get("MovieLiveViewLink") != null) {
                                    Util.movie_url = liveViewFormat.get("MovieLiveViewLink").toString();
                                    Util.photo_url = liveViewFormat.get("PhotoLiveViewLink").toString();
                                }
                                Log.e("MovieLiveViewLink", Util.movie_url + "  " + Util.photo_url);
                                VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_820
                                                || DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_730I) {
                                            NVTKitModel.videoPlayForLiveView(VideoFragment.this.homeActivity,
                                                    VideoFragment.this.homeActivity, VideoFragment.this.videoInfoHandler,
                                                    VideoFragment.this.surfaceHolder, VideoFragment.this.surfaceView);
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else if (event.equals(String.valueOf(9))) {
                        // 9 marks the device as able to record and re-reads its status. join
                        // blocks this handler's thread until checkDeviceStatus returns, so the UI
                        // posts that checkDeviceStatus makes run only after this handler finishes.
                        NVTKitModel.isRecAble = true;
                        Thread thread = new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                VideoFragment.this.checkDeviceStatus();
                            }
                        });
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else if (event.equals(String.valueOf(10))) {
                        // 10 marks the device as unable to record and shows the stopped state on
                        // the buttons.
                        NVTKitModel.isRecAble = false;
                        VideoFragment.this.recording = false;
                        VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VideoFragment.this.refreshRecordButtons();
                            }
                        });
                    } else if (event.equals(String.valueOf(21))) {
                        // 21 undoes the 180 degree turn of layer 2 when it is applied, and 20
                        // applies it when it is not, so repeated codes leave the view unchanged.
                        // The turn adds 180 degrees to the third angle passed to angleQuaternion,
                        // which takes euler[2], euler[0], euler[1] in that order.
                        double[] euler = QuaternionUtils.quaternion2euler(VideoFragment.this.sphericalModel.getLayerAt(2)
                                .getOrientation());
                        if (VideoFragment.this.orientationFlipped) {
                            VideoFragment.this.sphericalModel.getLayerAt(2)
                                    .setOrientation(QuaternionUtils.angleQuaternion(euler[2] + Math.toRadians(0.0),
                                    euler[0] + Math.toRadians(0.0), euler[1] + Math.toRadians(180.0)));
                            VideoFragment.this.orientationFlipped = false;
                        }
                        Log.e("vf_debug_up", "x" + euler[2] + "y" + euler[0] + "z" + euler[1]);
                    } else if (event.equals(String.valueOf(20))) {
                        double[] euler = QuaternionUtils.quaternion2euler(VideoFragment.this.sphericalModel.getLayerAt(2)
                                .getOrientation());
                        Log.e("vf_debug_down", "x" + euler[2] + "y" + euler[0] + "z" + euler[1]);
                        if (!VideoFragment.this.orientationFlipped) {
                            VideoFragment.this.sphericalModel.getLayerAt(2)
                                    .setOrientation(QuaternionUtils.angleQuaternion(euler[2] + Math.toRadians(0.0),
                                    euler[0] + Math.toRadians(0.0), euler[1] + Math.toRadians(180.0)));
                            VideoFragment.this.orientationFlipped = true;
                        }
                    } else if (event.equals(String.valueOf(-8))) {
                        // -8 reports an SD card error with a toast.
                        Toast.makeText(VideoFragment.this.homeActivity, R.string.string_sdcard_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    // Colors the fatigue value and schedules the next query
    private Handler fatigueHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1: {
                    int value = 0;
                    // A null or empty value counts as 0; any other value must be a decimal
                    // integer.
                    if (!"".equals(VideoFragment.this.fatigueValue) && VideoFragment.this.fatigueValue != null) {
                        value = Integer.parseInt(VideoFragment.this.fatigueValue);
                    }
                    // Three color bands: below 60, 60 to 79, and 80 or more. For example, 75 takes
                    // the middle color, and an empty value takes the first.
                    if (value < 60) {
                        VideoFragment.this.fatigueWarning.setTextColor(Color.parseColor("#52c849"));
                    } else if (value >= 60 && value < 80) {
                        VideoFragment.this.fatigueWarning.setTextColor(Color.parseColor("#dfdc00"));
                    } else {
                        VideoFragment.this.fatigueWarning.setTextColor(Color.parseColor("#e63838"));
                    }
                    VideoFragment.this.fatigueWarning.setText(VideoFragment.this.fatigueValue);
                    // Queues the next tick a minute later. Together with fatigueTickHandler this
                    // forms a loop that only stops when removeCallbacksAndMessages is called on
                    // both handlers.
                    Message tickMessage = VideoFragment.this.fatigueTickHandler.obtainMessage();
                    VideoFragment.this.fatigueTickHandler.sendMessageDelayed(tickMessage, 60000L);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Each tick fetches the status value on a RequestThread, because it is a device call. The
     * result comes back as message 1 of fatigueHandler, which then queues the next tick.
     */
    private Handler fatigueTickHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            new RequestThread(new Runnable() {
                @Override
                public void run() {
                    VideoFragment.this.fatigueValue = CameraCommands.getStatusValue();
                    VideoFragment.this.fatigueHandler.sendEmptyMessage(1);
                }
            }).start();
        }
    };

    /**
     * Worker-side result of the thumbnail thread, handed to lastVideos on the UI thread. Its
     * monitor guards that hand-off.
     */
    private ArrayList<RecordItem> lastVideoBuffer = new ArrayList<>();

    /**
     * Shown after record mode 1 or 2 is chosen; it also hides the fatigue warning. The work is
     * posted to the UI thread, so worker threads may call this, and the dialog's confirm does
     * nothing further.
     */
    private void showStartNotice() {
        ((HomeActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                    }
                };
                new ConfirmDialog(VideoFragment.this.homeActivity, confirmListener, R.string.string_start_notice).show();
                VideoFragment.this.fatigueWarning.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the three slots from lastVideos on the UI thread. For each entry it sets the VR and
     * time labels and loads the thumbnail, then it shows slots that have an entry and hides the
     * rest, releasing their bitmaps. With lastVideos null, every slot is hidden and cleared.
     */
    private void refreshLastVideos() {
        int index = 0;
        if (lastVideos != null) {
            for (int i = 0; i < lastVideos.size(); i++) {
                RecordItem recordItem = lastVideos.get(i);
                if (i >= thumbnailViews.size()) {
                    break;
                }
                // A thumbnail already saved under local_thumbnail_path is decoded by LoadImageTask
                // on the thread pool. Otherwise ImageCache loads it for the recording's HTTP name.
                File file = new File(Util.local_thumbnail_path + "/" + recordItem.getHeadline());
                TextView vrLabel = vrLabels.get(i);
                // The VR label shows when the folder just above the file is named VR, for example
                // a name ending in /VR/x.MP4.
                String[] pathParts = recordItem.getName().split("/");
                if ("VR".equals(pathParts[pathParts.length - 2])) {
                    vrLabel.setVisibility(View.VISIBLE);
                } else {
                    vrLabel.setVisibility(View.GONE);
                }
                TextView timeLabel = timeLabels.get(i);
                String atText = context.getResources().getString(R.string.string_at);
                recordItem.getTime();
                try {
                    // The time text is the at string plus headline characters 10-11 and 12-13
                    // joined by a colon; a headline with 0930 from index 10 shows 09:30 after the
                    // prefix. A shorter headline throws, and the label is set to empty.
                    timeLabel.setText(atText + recordItem.getHeadline().substring(10, 12) + ":"
                            + recordItem.getHeadline().substring(12, 14));
                } catch (Exception e) {
                    timeLabel.setText("");
                }
                ImageView imageView = thumbnailViews.get(i);
                if (!file.exists()) {
                    DebugLog.warn("vf_trace", "showLastImage f not exists:" + recordItem.getName());
                    ImageCache.getInstance().display(recordItem.getName(), thumbnailViews.get(i), recordItem.getHeadline());
                } else {
                    DebugLog.warn("vf_trace", "showLastImage f exists");
                    new LoadImageTask(recordItem.getName(), thumbnailViews.get(i))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{file.getAbsolutePath()});
                }
            }
            for (int i = 0; i < thumbnailFrames.size(); i++) {
                if (i < lastVideos.size()) {
                    thumbnailFrames.get(i).setVisibility(View.VISIBLE);
                } else {
                    thumbnailFrames.get(i).setVisibility(View.INVISIBLE);
                    ImageView imageView = thumbnailViews.get(i);
                    // The drawable is detached before its bitmap is recycled, so the view does not
                    // draw a recycled bitmap.
                    Drawable drawable = imageView.getDrawable();
                    imageView.setImageDrawable(null);
                    if (drawable != null && drawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
            }
            return;
        }
        // Without a list, all three slots are hidden and their bitmaps released.
        for (; index < thumbnailFrames.size(); index++) {
            thumbnailFrames.get(index).setVisibility(View.INVISIBLE);
            ImageView imageView = thumbnailViews.get(index);
            Drawable drawable = imageView.getDrawable();
            imageView.setImageDrawable(null);
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Formats the device storage on a worker and reports the result in a dialog. On success the
     * file list cache is cleared, and confirming sets formatAllowed again and reruns
     * startLiveTask. On failure formatAllowed keeps its value, so live setup stays skipped.
     */
    private void formatStorage() {
        setLoading(true);
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                final String result = NVTKitModel.devFormatStorage("1");
                if ("success".equals(result)) {
                    FileListCache.setFileList(null);
                }
                VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("success".equals(result)) {
                            ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    VideoFragment.this.formatAllowed = true;
                                    VideoFragment.this.startLiveTask();
                                }
                            };
                            new ConfirmDialog(VideoFragment.this.homeActivity, confirmListener,
                                    R.string.string_format_succeed).show();
                        } else {
                            ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                }
                            };
                            ConfirmDialog confirmDialog = new ConfirmDialog(VideoFragment.this.homeActivity,
                                    confirmListener, R.string.string_format_failed);
                            confirmDialog.setConfirmText(R.string.common_cancel);
                            confirmDialog.show();
                        }
                        VideoFragment.this.setLoading(false);
                    }
                });
            }
        }).start();
    }

    private RecordItem toRecordItem(FileItem fileItem) {
        RecordItem recordItem;
        if (fileItem != null) {
            recordItem = new RecordItem();
            recordItem.setName(fileItem.FPATH.replace("A:", "http://" + Util.getDeciceIP()).replace("\\", "/"));
            recordItem.setHeadline(fileItem.NAME);
            recordItem.setFpath(fileItem.FPATH);
            recordItem.setTime(fileItem.TIME);
        } else {
            recordItem = null;
        }
        return recordItem;
    }

    /**
     * Sizes the video area to 16:9 of the screen width and splits the height left below it between
     * the button area (44%) and the history strip. For example, width 1080 gives a 607 px video;
     * with height 1920 and bars totalling 300 px, 1013 px remain, 445 px for buttons and 568 px
     * for history. Needs recordButton, videoLayout, surfaceView, buttonLayout and thumbnailFrames
     * set.
     */
    private void initLayoutSizes(View view) {
        videoHint = (TextView) view.findViewById(R.id.video_hint);
        buttonsContainer = (LinearLayout) view.findViewById(R.id.button_layout);
        recordButton.setBackgroundResource(R.drawable.video_unknown);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int videoAreaHeight = widthPixels * 9 / 16;
        videoLayout.getLayoutParams().height = videoAreaHeight;
        videoLayout.getLayoutParams().width = displayMetrics.widthPixels;
        surfaceView.getLayoutParams().height = videoAreaHeight;
        surfaceView.getLayoutParams().width = displayMetrics.widthPixels;
        int statusBarHeight = ScreenUtils.getStatusBarHeight(getActivity());
        int titleBarHeight = getResources().getDimensionPixelSize(R.dimen.home_title_bar_height);
        int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.home_bottom_bar_height);
        int remainingHeight = displayMetrics.heightPixels - statusBarHeight - titleBarHeight - bottomBarHeight - videoAreaHeight;
        int buttonAreaHeight = (int) (remainingHeight * 0.44F);
        videoHeight = buttonAreaHeight;
        int historyHeight = remainingHeight - buttonAreaHeight;
        if (remainingHeight > 0) {
            // The hint's height is only known after layout, so the check waits for the first
            // pre-draw and then removes its own listener so it runs once.
            videoHint.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    VideoFragment.this.videoHint.getViewTreeObserver().removeOnPreDrawListener(this);
                    int measuredHeight = VideoFragment.this.videoHint.getMeasuredHeight();
                    // Moves the buttons below the hint when the hint does not fit above them
                    if ((VideoFragment.this.videoHeight - VideoFragment.this.videoHeight * 0.6F) / 2.0F < measuredHeight) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) VideoFragment.this.buttonsContainer.getLayoutParams();
                        // 13, 14 and 3 are RelativeLayout.CENTER_IN_PARENT, CENTER_HORIZONTAL and
                        // BELOW. The test compares the 20% margin left around a 60% button with
                        // the hint height; for example, a 445 px area leaves 89 px.
                        layoutParams.removeRule(13);
                        layoutParams.addRule(14);
                        layoutParams.addRule(3, R.id.video_hint);
                    }
                    return true;
                }
            });
            buttonLayout.getLayoutParams().height = buttonAreaHeight;
            // Record and picture buttons are square at 60% of the button area, for example 267 px
            // for 445 px.
            recordButton.getLayoutParams().height = (int) (buttonAreaHeight * 0.6F);
            recordButton.getLayoutParams().width = (int) (buttonAreaHeight * 0.6F);
            pictureButton.getLayoutParams().height = (int) (buttonAreaHeight * 0.6F);
            pictureButton.getLayoutParams().width = (int) (buttonAreaHeight * 0.6F);
        }
        if (historyHeight > 0) {
            ((RelativeLayout) view.findViewById(R.id.rl_history_layout)).getLayoutParams().height = historyHeight;
            TextView historyTitle = (TextView) view.findViewById(R.id.history_title);
            // Measures the title with UNSPECIFIED specs to get its natural height before layout.
            int measureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
            historyTitle.measure(measureSpec, measureSpec);
            int contentHeight = historyHeight - historyTitle.getMeasuredHeight();
            int historyPadding = getResources().getDimensionPixelSize(R.dimen.home_history_padding);
            int betweenPadding = getResources().getDimensionPixelSize(R.dimen.home_between_history_padding);
            int thumbnailSize = contentHeight - historyPadding;
            // Three square thumbnails plus two outer paddings and two gaps must fit the width. If
            // they fit, the spare width is split in four and added to each outer padding and each
            // gap; with zero spare the frames keep their layout size. Otherwise each thumbnail is
            // a third of what padding leaves, for example (1080 - 40 - 32) / 3 = 336 with 20 px
            // padding and 16 px gaps.
            if (thumbnailSize * 3 + historyPadding * 2 + betweenPadding * 2 <= widthPixels) {
                int spare = widthPixels - thumbnailSize * 3 - historyPadding * 2 - betweenPadding * 2;
                if (spare > 0) {
                    int extraPadding = spare / 4;
                    LinearLayout imagesLayout = (LinearLayout) view.findViewById(R.id.ll_iamges);
                    imagesLayout.setPadding(imagesLayout.getPaddingLeft() + extraPadding, 0,
                            imagesLayout.getPaddingRight() + extraPadding, 0);
                    applyThumbnailLayout(thumbnailSize, betweenPadding + extraPadding);
                }
            } else {
                applyThumbnailLayout((widthPixels - historyPadding * 2 - betweenPadding * 2) / 3, betweenPadding);
            }
        }
    }

    /**
     * Sends the EV value on a worker. It acknowledges with autoTestDone only when the device
     * replies.
     */
    private void applyMovieEv(final String value) {
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                if (NVTKitModel.setMovieEV(value) != null) {
                    NVTKitModel.autoTestDone();
                }
            }
        }).start();
    }

    /**
     * Returns true when the active network is wifi (type 1, ConnectivityManager.TYPE_WIFI).
     * Otherwise, including when there is no active network, it returns DeviceConfig's
     * isResumeEnabled value.
     */
    public static boolean isWifiOrHotspotActive(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity"))
                .getActiveNetworkInfo();
        boolean active;
        if (activeNetworkInfo != null && activeNetworkInfo.getType() == 1) {
            active = true;
        } else if (DeviceConfig.getInstance().isResumeEnabled()) {
            Log.e("vf_debug", "hotspotState");
            active = true;
        } else {
            active = false;
        }
        return active;
    }

    /**
     * Makes each slot frame a square of side height. Only frames after the first get the left
     * margin.
     */
    private void applyThumbnailLayout(int height, int leftMargin) {
        for (int i = 0; i < thumbnailFrames.size(); i++) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumbnailFrames.get(i).getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = height;
            if (i > 0) {
                layoutParams.leftMargin = leftMargin;
            } else {
                layoutParams.leftMargin = 0;
            }
        }
    }

    /**
     * Binds the panorama view at 60 fps and builds its renderer. needsPanoLoad is set so that the
     * first DEVICE_920 setup starts the source.
     */
    private void initPanorama(View view) {
        needsPanoLoad = true;
        panoramaView = (PanoramaView) view.findViewById(R.id.panorama_view);
        panoramaView.setFrameRate(60.0);
        panoramaView.setRenderMode(0);
        initPanoramaRenderer();
    }

    private void bindRecordIndicator(View view) {
        imgOnRecord = (ImageView) view.findViewById(R.id.image_onRecord);
    }

    /**
     * Starts the recent-video collection on thumbnailLoadThreadRef; its result reaches the slots
     * through refreshLastVideos.
     */
    private void loadLastVideos(boolean force) {
        if (thumbnailLoadThreadRef != null) {
            thumbnailLoadThreadRef.start();
        }
    }

    /**
     * Finds the control buttons and wires their listeners. The normal and fullscreen record
     * buttons share one listener, and so do the two picture buttons. Must run before
     * setupTouchHandlers and initLayoutSizes, which read these fields.
     */
    private void bindButtons(View view) {
        fatigueWarning = (TextView) view.findViewById(R.id.fatigue_warning);
        recordButton = (Button) view.findViewById(R.id.button_record);
        recordButton.setOnClickListener(recordClickListener);
        fullscreenRecordButton = (Button) view.findViewById(R.id.fullscreen_button_record);
        fullscreenRecordButton.setOnClickListener(recordClickListener);
        pictureButton = (Button) view.findViewById(R.id.button_pic_on_record);
        pictureButton.setOnClickListener(pictureClickListener);
        fullscreenPictureButton = (Button) view.findViewById(R.id.fullscreen_button_pic_on_record);
        fullscreenPictureButton.setOnClickListener(pictureClickListener);
        fullscreenButton = (Button) view.findViewById(R.id.button_fullscreen);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoFragment.this.fullscreen = !VideoFragment.this.fullscreen;
                // Entering fullscreen requests orientation 0 (landscape) and leaving requests 1
                // (portrait), the ActivityInfo screen orientation values.
                int orientation = !VideoFragment.this.fullscreen.booleanValue() ? 1 : 0;
                VideoFragment.this.setFullscreen(VideoFragment.this.fullscreen.booleanValue(), orientation);
            }
        });
        pipButton = (Button) view.findViewById(R.id.button_pip);
        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current mode, then advances it, so successive clicks send 0, 1, 2, 0
                // and so on.
                VideoFragment.this.setPipMode(VideoFragment.this.pipMode);
                VideoFragment.this.pipMode = (VideoFragment.this.pipMode + 1) % VideoFragment.pipModeCount;
            }
        });
        strategyButton = (Button) view.findViewById(R.id.button_change_strategy);
        strategyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the strategy for the current index, then advances the index: little
                // star, then perspective, then a little star with fixed parameters, then back to
                // the first.
                switch (VideoFragment.strategyIndex) {
                    case 0:
                        VideoFragment.this.strategyButton.setBackgroundResource(R.drawable.littlestar_button);
                        VideoFragment.this.panoRenderer.setRenderEffectStrategyWithAnimation(new LittleStarStrategy());
                        break;
                    case 1:
                        VideoFragment.this.strategyButton.setBackgroundResource(R.drawable.perspective_button);
                        VideoFragment.this.panoRenderer.setRenderEffectStrategyWithAnimation(new PerspectiveStrategy());
                        break;
                    case 2:
                        VideoFragment.this.strategyButton.setBackgroundResource(R.drawable.fisheye_button);
                        VideoFragment.this.panoRenderer.setRenderEffectStrategyWithAnimation(new LittleStarStrategy(100.0,
                                650.0, -1.0, -1.0));
                        break;
                    default:
                        break;
                }
                VideoFragment.strategyIndex = (VideoFragment.strategyIndex + 1) % VideoFragment.strategyCount;
            }
        });
        recordModeButton = (Button) view.findViewById(R.id.button_record_mode);
        recordModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ModeDialog modeDialog = new ModeDialog(VideoFragment.this.getActivity());
                // The dialog opens on the mode stored through setConnectRetries.
                modeDialog.setMode(DeviceConfig.getInstance().getConnectRetries());
                modeDialog.setListener(new ModeDialog.ModeListener() {
                    @Override
                    public void onModeSelected(final int mode) {
                        new RequestThread(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.warn("usermode", "change usermode when isRecording:" + VideoFragment.this.recording);
                                // While recording, the mode changes only after a successful stop.
                                // Any other stop reply leaves both the mode and the recording
                                // state as they were.
                                if (VideoFragment.this.recording) {
                                    VideoFragment.this.setLoading(true);
                                    String stopResult = NVTKitModel.recordStop();
                                    DebugLog.warn("usermode", "recordStop:" + stopResult);
                                    if ("success".equals(stopResult)) {
                                        VideoFragment.this.recording = false;
                                        DeviceConfig.getInstance().setReady(false);
                                        VideoFragment.this.refreshRecordButtons();
                                        String modeResult = CameraCommands.setRecordMode(mode);
                                        DebugLog.warn("usermode", "setPanoramaMode:" + modeResult);
                                        // Mode 4 reuses the saved panorama view. The strategy icon
                                        // changes, restoreOrientation reapplies the stored angles
                                        // and field of view, and a 200 ms pause follows.
                                        if (mode == 4) {
                                            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VideoFragment.this.strategyButton.setBackgroundResource(R.drawable.fisheye_button);
                                                }
                                            });
                                            VideoFragment.this.restoreOrientation();
                                            try {
                                                Thread.sleep(200L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // A non-null reply stores the mode. Modes 1 and 2 leave
                                        // recording off and show the start notice. Every other
                                        // mode shows the fatigue warning when cardStatus is 1 and
                                        // restarts recording.
                                        if (modeResult != null) {
                                            DeviceConfig.getInstance().setConnectRetries(mode);
                                            if (mode == 1 || mode == 2) {
                                                VideoFragment.this.showStartNotice();
                                                VideoFragment.this.setLoading(false);
                                                return;
                                            }
                                            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (VideoFragment.this.cardStatus == 1) {
                                                        VideoFragment.this.fatigueWarning.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                            String startResult = NVTKitModel.recordStart();
                                            DebugLog.warn("usermode", "recordStart:" + startResult);
                                            if ("success".equals(startResult)) {
                                                VideoFragment.this.recording = true;
                                                DeviceConfig.getInstance().setReady(true);
                                            } else if ("-8".equals(startResult)) {
                                                // -8 reports an SD card error and leaves recording
                                                // off.
                                                VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(VideoFragment.this.homeActivity,
                                                                R.string.string_sdcard_error, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } else {
                                    // Not recording: the same mode change and optional restart,
                                    // without the stop step.
                                    VideoFragment.this.setLoading(true);
                                    String modeResult = CameraCommands.setRecordMode(mode);
                                    DebugLog.warn("usermode", "setPanoramaMode:" + modeResult);
                                    if (mode == 4) {
                                        VideoFragment.this.restoreOrientation();
                                        try {
                                            Thread.sleep(200L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (modeResult != null) {
                                        DeviceConfig.getInstance().setConnectRetries(mode);
                                        if (mode == 1 || mode == 2) {
                                            VideoFragment.this.showStartNotice();
                                            VideoFragment.this.refreshRecordButtons();
                                            VideoFragment.this.setLoading(false);
                                            return;
                                        }
                                        VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (VideoFragment.this.cardStatus == 1) {
                                                    VideoFragment.this.fatigueWarning.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                        String startResult = NVTKitModel.recordStart();
                                        DebugLog.warn("usermode", "recordStart:" + startResult);
                                        if ("success".equals(startResult)) {
                                            VideoFragment.this.recording = true;
                                            DeviceConfig.getInstance().setReady(true);
                                        } else if ("-8".equals(startResult)) {
                                            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(VideoFragment.this.homeActivity,
                                                            R.string.string_sdcard_error, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                                // Final redraw and end of loading for the paths that do not return
                                // early.
                                VideoFragment.this.refreshRecordButtons();
                                VideoFragment.this.setLoading(false);
                            }
                        }).start();
                    }
                });
                modeDialog.show();
            }
        });
        gestureButton = (Button) view.findViewById(R.id.button_gravity_and_finger);
        gestureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the panorama between finger gestures and head tracking. After each
                // click exactly one controller is enabled, and the icon shows that one.
                if (VideoFragment.gestureMode) {
                    VideoFragment.this.gestureButton.setBackgroundResource(R.drawable.headtrack_button);
                    VideoFragment.this.headTracker.setEnabled(true);
                    VideoFragment.this.gestureController.setEnabled(false);
                    VideoFragment.gestureMode = false;
                } else {
                    VideoFragment.this.gestureButton.setBackgroundResource(R.drawable.gesture_button);
                    VideoFragment.this.gestureController.setEnabled(true);
                    VideoFragment.this.headTracker.setEnabled(false);
                    VideoFragment.gestureMode = true;
                }
            }
        });
        fullscreenControlLayout = (RelativeLayout) view.findViewById(R.id.fullscreen_control);
    }

    private void setControlsVisibility(int visibility) {
    }

    private void initEmptyControls(View view) {
    }

    private void setPhotoLayoutVisibility(int visibility) {
        photoLayoutRight.setVisibility(visibility);
    }

    /**
     * Binds the photo panel, which starts hidden, and its capture button.
     */
    private void bindPhotoButtons(View view) {
        photoLayoutRight = (RelativeLayout) view.findViewById(R.id.photo_layout_right);
        photoLayoutRight.setVisibility(View.GONE);
        ((Button) view.findViewById(R.id.button_photo_album)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        captureButton = (Button) view.findViewById(R.id.button_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Capture shows the blank overlay while the device takes the photo. On a non-null
                // reply, the overlay is hidden and FREEPICNUM from the reply is stored in
                // photoNumber on the UI thread.
                VideoFragment.this.setLoading(true);
                VideoFragment.this.layoutBlank.setVisibility(View.VISIBLE);
                new RequestThread(new Runnable() {
                    @Override
                    public void run() {
                        final Map photoResult = NVTKitModel.takePhoto();
                        if (photoResult == null) {
                            VideoFragment.this.setLoading(false);
                        } else {
                            ((HomeActivity) VideoFragment.this.context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    VideoFragment.this.layoutBlank.setVisibility(View.GONE);
                                    VideoFragment.this.photoNumber = (String) photoResult.get("FREEPICNUM");
                                }
                            });
                            VideoFragment.this.setLoading(false);
                        }
                    }
                }).start();
            }
        });
    }

    // Narrows the camera field of view: fov' = 2 * atan(tan(fov / 2) / 2), in degrees
    private void applyFovCorrection() {
        fieldOfView = Math.atan(Math.tan(panoRenderer.getRenderModel().getCamera().getFieldOfView() * 0.017453292519943295 / 2.0) / 2.0F)
                * 2.0;
        // Converts back to degrees. For example, 90 gives tan 45 = 1, halved to 0.5; atan gives
        // 26.57, doubled to 53.13.
        fieldOfView *= 57.29577951308232;
        panoRenderer.getRenderModel().getCamera().setFieldOfView(fieldOfView);
    }

    /**
     * On each finger lift (action 1, ACTION_UP) in mode 4, snapshots the gesture orientation and
     * field of view into preferences so that restoreOrientation can bring them back. Returns
     * false, so the touch is not consumed.
     */
    private void setupTouchListener() {
        panoramaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case 1:
                        if (DeviceConfig.getInstance().getConnectRetries() == 4) {
                            Quaternion orientation = VideoFragment.this.gestureController.getHolder(0).getOrientation();
                            VideoFragment.this.eulerAngles = QuaternionUtils.quaternion2euler(orientation);
                            VideoFragment.this.saveOrientation();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Builds the panorama pipeline. A little star strategy, the default player factory, a
     * spherical stitch model and a double screen feed the renderer, which then gets a head tracker
     * and a gesture controller, both enabled at first. Player listeners start playback once the
     * source is prepared, and they ask playerHandler to restart the source 200 ms after completion
     * or an error.
     */
    private void initPanoramaRenderer() {
        IPlayerFactory.DefaultPlayerFactory playerFactory = new IPlayerFactory.DefaultPlayerFactory();
        LittleStarStrategy strategy = new LittleStarStrategy(100.0, 650.0, -1.0, -1.0, 0.0) {};
        panoRenderer = new Insta360PanoRenderer(getActivity().getApplicationContext());
        sphericalModel = new SphericalStitchModel(panoRenderer.getId());
        doubleScreen = new DoubleScreen(true);
        panoRenderer.init(strategy, playerFactory, sphericalModel, doubleScreen);
        panoramaView.setRenderer(panoRenderer);
        headTracker = new HeadTrackerController(getActivity());
        headTracker.setEnabled(true);
        // Controllers are registered under their simple class names.
        panoRenderer.getControllerManager().addController(HeadTrackerController.class.getSimpleName(), headTracker);
        gestureController = new GestureController(getActivity(), null);
        gestureController.setVerticalEnabled(true);
        gestureController.setEnabled(true);
        panoRenderer.getControllerManager().addController(GestureController.class.getSimpleName(), gestureController);
        final PlayerDelegate playerDelegate = panoRenderer.getTextureHolder().getPlayerDelegate();
        playerDelegate.setOnPreparedListener(new ISurfacePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ISurfacePlayer player) {
                Log.e("vf_trace", "onPrepared called");
                // Playback starts as soon as the source is prepared. playerPrepared lets
                // updatePlayback and pausePlayer use the player from then on.
                playerDelegate.start();
                VideoFragment.this.playerPrepared = true;
            }
        });
        playerDelegate.setOnCompletionListener(new ISurfacePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ISurfacePlayer player) {
                Log.e("vf_trace", "onCompletion");
                Message message = VideoFragment.this.playerHandler.obtainMessage();
                message.what = 2;
                VideoFragment.this.playerHandler.sendMessageDelayed(message, 200L);
            }
        });
        playerDelegate.setOnErrorListener(new ISurfacePlayer.OnErrorListener() {
            @Override
            public boolean onError(ISurfacePlayer player, int what, int extra) {
                Log.e("vf_trace", "onError called i :" + what);
                Log.e("vf_trace", "onError called i1 :" + extra);
                Message message = VideoFragment.this.playerHandler.obtainMessage();
                message.what = 2;
                VideoFragment.this.playerHandler.sendMessageDelayed(message, 200L);
                return false;
            }
        });
        double[] euler = QuaternionUtils.quaternion2euler(sphericalModel.getLayerAt(2).getOrientation());
        // Layer 2 gets a fixed 45 degree Z rotation. For a zh locale it is also turned by 180
        // degrees on the second angle argument, using the angles read before this step.
        panoRenderer.getRenderModel().getLayerAt(2).setRotZ(45.0);
        if (Locale.getDefault().getLanguage().equals("zh")) {
            sphericalModel.getLayerAt(2)
                    .setOrientation(QuaternionUtils.angleQuaternion(euler[2] + Math.toRadians(0.0),
                    euler[0] + Math.toRadians(180.0), euler[1]));
            Log.e("vf_debug_zh", "x" + euler[2] + "y" + euler[0] + "z" + euler[1]);
        }
    }

    /**
     * Restarts the panorama source from the device's RTSP address. DeviceConfig's device id is
     * passed as the offset string, or a built-in default when the id is blank; a fixed address is
     * used when the device IP is unknown.
     */
    private void restartPlayback() {
        if (panoRenderer != null) {
            String deviceId = DeviceConfig.getInstance().getDeviceId();
            String offset = AdrUtil.isBlank(deviceId)
                    ? "2_744.821_745.170_765.950_0.000_0.000_90.000_738.431_2280.440_751.370_0.000_0.000_90.830_3040_1520_1026"
                    : deviceId;
            String url = Util.getDeciceIP() == null ? "rtsp://192.168.1.254" : "rtsp://" + Util.getDeciceIP();
            // Only the start result is logged; nothing depends on it.
            Log.e("restart", String.valueOf(panoRenderer.getSourceManager().start(SourceFactory.create(url, offset))));
        } else {
            Log.e("restart", "mRender is null ");
        }
    }

    /**
     * SharedPreferences has no double setter, so each angle and the field of view are stored as
     * the raw long bits of the double. Elements 2, 0 and 1 of eulerAngles become x, y and z, the
     * order angleQuaternion takes. INIT marks that values exist, and commit writes them
     * synchronously.
     */
    private void saveOrientation() {
        SharedPreferences.Editor editor = homeActivity.getSharedPreferences("BABAYZOOMER", 0).edit();
        long xBits = Double.doubleToLongBits(eulerAngles[2]);
        long yBits = Double.doubleToLongBits(eulerAngles[0]);
        long zBits = Double.doubleToLongBits(eulerAngles[1]);
        fieldOfView = panoRenderer.getRenderModel().getCamera().getFieldOfView();
        long fovBits = Double.doubleToLongBits(fieldOfView);
        editor.putBoolean("INIT", true);
        editor.putLong("xDegree", xBits);
        editor.putLong("yDegree", yBits);
        editor.putLong("zDegree", zBits);
        editor.putLong("fov", fovBits);
        editor.commit();
        Log.e("vf_debug", "setNewFov:" + fieldOfView);
        Log.e("vf_debug", "setDegree:" + eulerAngles[2] + " " + eulerAngles[0] + " " + eulerAngles[1]);
    }

    /**
     * With saved values, rebuilds the gesture orientation and the field of view from their long
     * bits. On the first run, without them, it narrows the field of view, applies the zh turn to
     * layer 2 and saves the current state, so later calls take the first branch.
     */
    private void restoreOrientation() {
        SharedPreferences sharedPreferences = homeActivity.getSharedPreferences("BABAYZOOMER", 0);
        if (sharedPreferences.getBoolean("INIT", false)) {
            long xBits = sharedPreferences.getLong("xDegree", 0L);
            long yBits = sharedPreferences.getLong("yDegree", 0L);
            long zBits = sharedPreferences.getLong("zDegree", 0L);
            long fovBits = sharedPreferences.getLong("fov", 0L);
            double xDegree = Double.longBitsToDouble(xBits);
            double yDegree = Double.longBitsToDouble(yBits);
            double zDegree = Double.longBitsToDouble(zBits);
            fieldOfView = Double.longBitsToDouble(fovBits);
            savedEuler = new double[]{xDegree, yDegree, zDegree};
            // savedEuler is passed in stored order x, y, z, which matches the order
            // saveOrientation wrote them in.
            gestureController.getHolder(0).setOrientation(QuaternionUtils.angleQuaternion(savedEuler[0], savedEuler[1], savedEuler[2]));
            panoRenderer.getRenderModel().getCamera().setFieldOfView(fieldOfView);
            Log.e("vf_debug", "getNewFov:" + fieldOfView);
            Log.e("vf_debug", "getDegree:" + xDegree + " " + yDegree + " " + zDegree);
        } else {
            applyFovCorrection();
            if (Locale.getDefault().getLanguage().equals("zh")) {
                Log.d("vf_debug", "zh");
                double[] euler = QuaternionUtils.quaternion2euler(sphericalModel.getLayerAt(2).getOrientation());
                sphericalModel.getLayerAt(2)
                        .setOrientation(QuaternionUtils.angleQuaternion(euler[2] + Math.toRadians(0.0),
                        euler[0] + Math.toRadians(180.0), euler[1]));
            }
            eulerAngles = QuaternionUtils.quaternion2euler(gestureController.getHolder(0).getOrientation());
            saveOrientation();
        }
    }

    /**
     * In fullscreen, each touch-down on the surface toggles the overlay controls, and the pip
     * button comes back only for DEVICE_820. Returns false, so the touch is not consumed.
     */
    private void setupTouchHandlers() {
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && VideoFragment.this.fullscreen) {
                    if (VideoFragment.this.fullscreenControls) {
                        VideoFragment.this.fullscreenControlLayout.setVisibility(View.GONE);
                        VideoFragment.this.fullscreenButton.setVisibility(View.GONE);
                        VideoFragment.this.pipButton.setVisibility(View.GONE);
                        VideoFragment.this.fullscreenControls = false;
                    } else {
                        VideoFragment.this.fullscreenControlLayout.setVisibility(View.VISIBLE);
                        VideoFragment.this.fullscreenButton.setVisibility(View.VISIBLE);
                        if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_820) {
                            VideoFragment.this.pipButton.setVisibility(View.VISIBLE);
                        } else {
                            VideoFragment.this.pipButton.setVisibility(View.GONE);
                        }
                        VideoFragment.this.fullscreenControls = true;
                    }
                }
                return false;
            }
        });
        new HomeActivity.TouchListener() {
            @Override
            public void handleTouch(MotionEvent event) {
                switch (event.getAction()) {
                    case 1: {
                        if (VideoFragment.this.controlsVisible) {
                            VideoFragment.this.controlsVisible = false;
                            if (VideoFragment.this.displayMode == 1) {
                                VideoFragment.this.setControlsVisibility(0);
                            } else if (VideoFragment.this.displayMode == 0) {
                                VideoFragment.this.setPhotoLayoutVisibility(0);
                            }
                        } else {
                            VideoFragment.this.controlsVisible = true;
                            VideoFragment.this.setControlsVisibility(8);
                            VideoFragment.this.setPhotoLayoutVisibility(8);
                        }
                        VideoFragment.this.touchPending = true;
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Main session start when the fragment is shown. The worker runs the DeviceHelper steps in
     * order: check the connection, detect the model, read the record state, auto-start recording,
     * show the one-time hint, read the card, start fatigue polling for DEVICE_920, load the recent
     * list, show the panorama or live view, and arm the minute refresh. A failed connection check
     * ends the worker at once.
     */
    private void startResumeTask() {
        Log.e("VideoFragment", "onResumeTask");
        controlsVisible = true;
        setLoading(true);
        // From here on device events reach mEventHandler; stopSessionTasks removes the listener.
        NVTKitModel.setWifiEventListener(mEventHandler);
        surfaceHolder = surfaceView.getHolder();
        resumeTask = new RequestThread(new Runnable() {
            @Override
            public void run() {
                if (VideoFragment.this.helper.checkDevice()) {
                    NVTKitModel.setMovieBRCEnableFWAdjust(true);
                    final DeviceModel deviceModel = VideoFragment.this.helper.detectDeviceType();
                    if (deviceModel == DeviceModel.DEVICE_920) {
                        VideoFragment.this.helper.setLanguageMode();
                    }
                    // A model different from the last resume clears the thumbnails, so the
                    // previous model's recordings are not shown.
                    if (VideoFragment.this.deviceType != deviceModel) {
                        VideoFragment.this.deviceType = deviceModel;
                        if (VideoFragment.this.getActivity() != null) {
                            VideoFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < VideoFragment.this.thumbnailFrames.size(); i++) {
                                        VideoFragment.this.thumbnailFrames.get(i).setVisibility(View.INVISIBLE);
                                        ImageView imageView = VideoFragment.this.thumbnailViews.get(i);
                                        Drawable drawable = imageView.getDrawable();
                                        imageView.setImageDrawable(null);
                                        if (drawable != null && drawable instanceof BitmapDrawable) {
                                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                            if (bitmap != null) {
                                                bitmap.recycle();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                    VideoFragment.this.helper.refreshDeviceStatus();
                    VideoFragment.this.helper.startRecordIfNeeded();
                    VideoFragment.this.setLoading(false);
                    VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceModel == DeviceModel.DEVICE_920) {
                                VideoFragment.this.helper.showDevice920Hint();
                            } else if (deviceModel == DeviceModel.DEVICE_730I) {
                                VideoFragment.this.helper.showDevice730Hint();
                            } else {
                                VideoFragment.this.helper.showDevice820Hint();
                            }
                        }
                    });
                    VideoFragment.this.helper.refreshCardStatus();
                    if (deviceModel == DeviceModel.DEVICE_920) {
                        VideoFragment.this.helper.startFatigueMonitor();
                    }
                    VideoFragment.this.loadLastVideos(true);
                    if (deviceModel == DeviceModel.DEVICE_920) {
                        VideoFragment.this.helper.applyDeviceDirection();
                        VideoFragment.this.helper.restoreView();
                    } else {
                        VideoFragment.this.helper.showLiveView(deviceModel);
                    }
                    // The minute refresh is armed only after a successful connection check.
                    VideoFragment.this.refreshHandler.sendMessageDelayed(VideoFragment.this.refreshHandler.obtainMessage(), 60000L);
                }
            }
        });
        resumeTask.start();
        // Creates the timer only when it is absent, but schedules a new BlinkTask on each call.
        if (blinkTimer == null) {
            blinkTimer = new Timer(true);
        }
        blinkTimer.schedule(new BlinkTask(), 1000L, 1000L);
    }

    /**
     * Repeats the session setup in one worker; it runs after a format, on device event 2 and on
     * playerHandler message 0. It proceeds only when checkDeviceStatus succeeds and formatAllowed
     * is set, and otherwise just ends loading.
     */
    private void startLiveTask() {
        Log.e("VideoFragment", "onResumeTask");
        controlsVisible = true;
        setLoading(true);
        NVTKitModel.setWifiEventListener(mEventHandler);
        surfaceHolder = surfaceView.getHolder();
        displayMode = 1;
        resumeTask = new RequestThread(new Runnable() {
            @Override
            public void run() {
                NVTKitModel.getWifiApState();
                if (VideoFragment.this.checkDeviceStatus() && VideoFragment.this.formatAllowed) {
                    if ("success" == null) {
                        Log.e("VideoFragment", "mode_change fail");
                        VideoFragment.this.setLoading(false);
                    } else {
                        // Detects the model from the firmware version text: VR gives DEVICE_920,
                        // ADR730i gives DEVICE_730I, and anything else or null gives DEVICE_820.
                        // DEVICE_920 also gets its resolution from the locale. The result is saved
                        // and announced with the action_device_type broadcast.
                        String fwVersion = NVTKitModel.qryFWVersion();
                        if (fwVersion == null) {
                            DeviceConfig.getInstance().setDeviceModel(DeviceModel.DEVICE_820);
                        }
                        if (fwVersion != null && fwVersion.contains("VR")) {
                            Log.e("vf_trace", "qryFWVersion : " + fwVersion);
                            DeviceConfig.getInstance().setDeviceModel(DeviceModel.DEVICE_920);
                            if (Locale.getDefault().getLanguage().equals("zh")) {
                                CameraCommands.setResolution(0);
                            } else {
                                CameraCommands.setResolution(1);
                            }
                        } else if (fwVersion != null && fwVersion.contains("ADR730i")) {
                            DeviceConfig.getInstance().setDeviceModel(DeviceModel.DEVICE_730I);
                        } else {
                            DeviceConfig.getInstance().setDeviceModel(DeviceModel.DEVICE_820);
                        }
                        DeviceModel deviceModel = DeviceConfig.getInstance().getDeviceModel();
                        DeviceConfig.getInstance().saveDeviceType(VideoFragment.this.homeActivity, deviceModel.name());
                        Intent intent = new Intent();
                        intent.setAction("com.philips.GoSure.MyApplication.action_device_type");
                        VideoFragment.this.homeActivity.sendBroadcast(intent);
                        // For DEVICE_920 the device id and direction are read. A null direction,
                        // or one other than 20 or 21, ends the setup here with loading off.
                        if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_920) {
                            String deviceString = CameraCommands.getDeviceString();
                            DeviceConfig.getInstance().setDeviceId(deviceString);
                            String direction = CameraCommands.getDeviceMode();
                            if (direction != null) {
                                Log.e("vf_debug_dir", direction);
                            }
                            if (direction == null) {
                                VideoFragment.this.setLoading(false);
                                return;
                            }
                            if (direction.equals(String.valueOf(21))) {
                                double[] euler = QuaternionUtils.quaternion2euler(VideoFragment.this.sphericalModel.getLayerAt(2)
                                        .getOrientation());
                                if (VideoFragment.this.orientationFlipped) {
                                    VideoFragment.this.sphericalModel.getLayerAt(2)
                                            .setOrientation(QuaternionUtils.angleQuaternion(euler[2] + Math.toRadians(0.0),
                                            euler[0] + Math.toRadians(0.0), euler[1] + Math.toRadians(180.0)));
                                    VideoFragment.this.orientationFlipped = false;
                                }
                            } else {
                                if (!direction.equals(String.valueOf(20))) {
                                    VideoFragment.this.setLoading(false);
                                    return;
                                }
                                double[] euler = QuaternionUtils.quaternion2euler(VideoFragment.this.sphericalModel.getLayerAt(2)
                                        .getOrientation());
                                Log.e("vf_debug_down", "x" + euler[2] + "y" + euler[0] + "z" + euler[1]);
                                if (!VideoFragment.this.orientationFlipped) {
                                    VideoFragment.this.sphericalModel.getLayerAt(2)
                                            .setOrientation(QuaternionUtils.angleQuaternion(euler[2] + Math.toRadians(0.0),
                                            euler[0] + Math.toRadians(0.0), euler[1] + Math.toRadians(180.0)));
                                    VideoFragment.this.orientationFlipped = true;
                                }
                            }
                        }
                        // UI part. Shows the model's one-time hint, then switches to the panorama
                        // view with its controls for DEVICE_920, or to the surface view for the
                        // others, with the pip button only for DEVICE_820.
                        VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int modelIndex = -1;
                                if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_920) {
                                    Log.e("vf_trace", "onResumeTask DEVICE_920");
                                    SharedPreferences sharedPreferences = VideoFragment.this.homeActivity.getSharedPreferences("CustomPage",
                                            0);
                                    // The hint is shown once per model, tracked by a boolean in
                                    // preferences. Build.MODEL picks the image: one model gets the
                                    // _a image, two others the _c image, and any other model the
                                    // _b image.
                                    if (!sharedPreferences.getBoolean("920VideoFragment", false)) {
                                        String model = Build.MODEL;
                                        Log.e("vf_debug_model", model);
                                        switch (model) {
                                            case "MHA-AL00":
                                                modelIndex = 1;
                                                break;
                                            case "MIX":
                                                modelIndex = 0;
                                                break;
                                            case "VIE-AL10":
                                                modelIndex = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        switch (modelIndex) {
                                            case 0:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_920_a);
                                                break;
                                            case 1:
                                            case 2:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_920_c);
                                                break;
                                            default:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_920_b);
                                                break;
                                        }
                                        VideoFragment.this.hintDialog.show();
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean("920VideoFragment", true);
                                        editor.commit();
                                    }
                                    if (VideoFragment.this.panoramaView.getVisibility() != View.VISIBLE) {
                                        VideoFragment.this.panoramaView.setVisibility(View.VISIBLE);
                                        VideoFragment.this.surfaceView.setVisibility(View.GONE);
                                        VideoFragment.this.needsPanoLoad = true;
                                    }
                                    // The panorama source starts only when needsPanoLoad is set;
                                    // after that, the same source is resumed through
                                    // updatePlayback. Starting binds the gesture controller to the
                                    // model's camera and layer 0 and leaves gestures on and head
                                    // tracking off.
                                    if (VideoFragment.this.needsPanoLoad) {
                                        String deviceId = DeviceConfig.getInstance().getDeviceId();
                                        if (AdrUtil.isBlank(deviceId)) {
                                            deviceId = "2_744.821_745.170_765.950_0.000_0.000_90.000_738.431_2280.440_751.370_0.000_0.000_90.830_3040_1520_1026";
                                        }
                                        Log.d("VideoFragment", "onResumeTask offset" + deviceId);
                                        String url = Util.getDeciceIP() == null ? "rtsp://192.168.1.254"
                                                : "rtsp://" + Util.getDeciceIP();
                                        VideoFragment.this.panoRenderer.getSourceManager().start(SourceFactory.create(url, deviceId));
                                        VideoFragment.this.needsPanoLoad = false;
                                        VideoFragment.this.playbackPaused = false;
                                        VideoFragment.this.gestureController.setCamera(VideoFragment.this.sphericalModel.getCamera());
                                        VideoFragment.this.headTracker.setHolders(VideoFragment.this.sphericalModel);
                                        VideoFragment.this.gestureController.setHolders(VideoFragment.this.sphericalModel.getLayerAt(0));
                                        VideoFragment.this.gestureController.setEnabled(true);
                                        VideoFragment.this.headTracker.setEnabled(false);
                                    } else {
                                        VideoFragment.this.updatePlayback();
                                    }
                                    if (VideoFragment.this.strategyButton.getVisibility() != View.VISIBLE) {
                                        VideoFragment.this.strategyButton.setVisibility(View.VISIBLE);
                                    }
                                    if (VideoFragment.this.pipButton.getVisibility() == View.VISIBLE) {
                                        VideoFragment.this.pipButton.setVisibility(View.GONE);
                                    }
                                    VideoFragment.this.recordModeButton.setVisibility(View.VISIBLE);
                                    if (VideoFragment.this.gestureButton.getVisibility() != View.VISIBLE) {
                                        VideoFragment.this.gestureButton.setVisibility(View.VISIBLE);
                                    }
                                    // The fatigue warning shows only when cardStatus is 1 and the
                                    // record mode is not 1 or 2. It is hidden for cardStatus 0 or
                                    // modes 1 and 2, and any other cardStatus leaves it as it is.
                                    if (VideoFragment.this.cardStatus == 1 && DeviceConfig.getInstance().getConnectRetries() != 1
                                            && DeviceConfig.getInstance().getConnectRetries() != 2) {
                                        VideoFragment.this.fatigueWarning.setVisibility(View.VISIBLE);
                                    } else if (VideoFragment.this.cardStatus == 0 || DeviceConfig.getInstance().getConnectRetries() == 1
                                            || DeviceConfig.getInstance().getConnectRetries() == 2) {
                                        VideoFragment.this.fatigueWarning.setVisibility(View.GONE);
                                    }
                                } else if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_730I) {
                                    SharedPreferences sharedPreferences = VideoFragment.this.homeActivity.getSharedPreferences("730iVideoFragment",
                                            0);
                                    if (!sharedPreferences.getBoolean("730iVideoFragment", false)) {
                                        switch (Build.MODEL) {
                                            case "MHA-AL00":
                                                modelIndex = 1;
                                                break;
                                            case "MIX":
                                                modelIndex = 0;
                                                break;
                                            case "VIE-AL10":
                                                modelIndex = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        switch (modelIndex) {
                                            case 0:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_730_a);
                                                break;
                                            case 1:
                                            case 2:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_730_c);
                                                break;
                                            default:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_730_b);
                                                break;
                                        }
                                        VideoFragment.this.hintDialog.show();
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean("730iVideoFragment", true);
                                        editor.commit();
                                        // For the zh-CN locale, dismissing the hint offers a guide
                                        // screen through a yes/no dialog.
                                        VideoFragment.this.hintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                String language = Locale.getDefault().getLanguage();
                                                String country = Locale.getDefault().getCountry();
                                                if (language.equals("zh") && "CN".equals(country)) {
                                                    DeleteDialog.DeleteListener deleteListener = new DeleteDialog.DeleteListener() {
                                                        @Override
                                                        public void onConfirm() {
                                                            VideoFragment.this.startActivity(new Intent(VideoFragment.this.homeActivity,
                                                                    BanmaGuideActivity.class));
                                                        }
                                                    };
                                                    DeleteDialog deleteDialog = new DeleteDialog(VideoFragment.this.homeActivity,
                                                            deleteListener);
                                                    String yes = VideoFragment.this.getResources()
                                                            .getString(R.string.string_common_yes);
                                                    String no = VideoFragment.this.getResources()
                                                            .getString(R.string.string_common_no);
                                                    deleteDialog.setTitle(VideoFragment.this.getResources()
                                                            .getString(R.string.string_banma_notice))
                                                            .setConfirmText(yes).setCancelText(no).show();
                                                }
                                            }
                                        });
                                    }
                                    if (VideoFragment.this.surfaceView.getVisibility() != View.VISIBLE) {
                                        VideoFragment.this.surfaceView.setVisibility(View.VISIBLE);
                                        VideoFragment.this.panoramaView.setVisibility(View.GONE);
                                    }
                                    if (VideoFragment.this.strategyButton.getVisibility() != View.GONE) {
                                        VideoFragment.this.strategyButton.setVisibility(View.GONE);
                                    }
                                    VideoFragment.this.pipButton.setVisibility(View.GONE);
                                    VideoFragment.this.recordModeButton.setVisibility(View.GONE);
                                    if (VideoFragment.this.gestureButton.getVisibility() == View.VISIBLE) {
                                        VideoFragment.this.gestureButton.setVisibility(View.GONE);
                                    }
                                    if (VideoFragment.this.fatigueWarning.getVisibility() == View.VISIBLE) {
                                        VideoFragment.this.fatigueWarning.setVisibility(View.GONE);
                                    }
                                } else {
                                    SharedPreferences sharedPreferences = VideoFragment.this.homeActivity.getSharedPreferences("820VideoFragment",
                                            0);
                                    if (!sharedPreferences.getBoolean("820VideoFragment", false)) {
                                        String model = Build.MODEL;
                                        Log.e("vf_debug_model", model);
                                        switch (model) {
                                            case "MHA-AL00":
                                                modelIndex = 1;
                                                break;
                                            case "MIX":
                                                modelIndex = 0;
                                                break;
                                            case "VIE-AL10":
                                                modelIndex = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        switch (modelIndex) {
                                            case 0:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_820_a);
                                                break;
                                            case 1:
                                            case 2:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_820_c);
                                                break;
                                            default:
                                                VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity,
                                                        R.drawable.video_820_b);
                                                break;
                                        }
                                        VideoFragment.this.hintDialog.show();
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean("820VideoFragment", true);
                                        editor.commit();
                                    }
                                    if (VideoFragment.this.surfaceView.getVisibility() != View.VISIBLE) {
                                        VideoFragment.this.surfaceView.setVisibility(View.VISIBLE);
                                        VideoFragment.this.panoramaView.setVisibility(View.GONE);
                                    }
                                    if (VideoFragment.this.strategyButton.getVisibility() != View.GONE) {
                                        VideoFragment.this.strategyButton.setVisibility(View.GONE);
                                    }
                                    if (VideoFragment.this.pipButton.getVisibility() != View.VISIBLE) {
                                        VideoFragment.this.pipButton.setVisibility(View.VISIBLE);
                                    }
                                    VideoFragment.this.recordModeButton.setVisibility(View.GONE);
                                    if (VideoFragment.this.gestureButton.getVisibility() == View.VISIBLE) {
                                        VideoFragment.this.gestureButton.setVisibility(View.GONE);
                                    }
                                    if (VideoFragment.this.fatigueWarning.getVisibility() == View.VISIBLE) {
                                        VideoFragment.this.fatigueWarning.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                        // Short pauses space out the device commands that follow the UI switch.
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        NVTKitModel.autoTestDone();
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Starts recording unless the device is already recording, the fragment is
                        // hidden, or the record mode is 1 or 2. A null reply or -8 leaves
                        // recording off, and -8 also shows the SD card toast.
                        if (!VideoFragment.this.recording && !VideoFragment.this.hiddenFlag
                                && DeviceConfig.getInstance().getConnectRetries() != 1
                                && DeviceConfig.getInstance().getConnectRetries() != 2) {
                            String recordStart = NVTKitModel.recordStart();
                            Log.i("VideoFragment", "recordStart recResult:" + "success");
                            if (recordStart == null) {
                                VideoFragment.this.recording = false;
                            } else if (recordStart.equals("-8")) {
                                VideoFragment.this.recording = false;
                                VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(VideoFragment.this.homeActivity, R.string.string_sdcard_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                VideoFragment.this.recording = true;
                            }
                            DeviceConfig.getInstance().setReady(VideoFragment.this.recording);
                            VideoFragment.this.refreshRecordButtons();
                        }
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // DEVICE_920 restarts the fatigue loop, with its first update after 500
                        // ms. Other models make sure the surface is visible and restart the live
                        // stream.
                        if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_920) {
                            VideoFragment.this.fatigueHandler.removeCallbacksAndMessages(null);
                            VideoFragment.this.fatigueTickHandler.removeCallbacksAndMessages(null);
                            VideoFragment.this.fatigueValue = CameraCommands.getStatusValue();
                            if (VideoFragment.this.fatigueValue != null) {
                                Log.e("vf_debug_onResume", VideoFragment.this.fatigueValue);
                            }
                            VideoFragment.this.fatigueHandler.sendEmptyMessageDelayed(1, 500L);
                        } else {
                            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (VideoFragment.this.surfaceView.getVisibility() != View.VISIBLE) {
                                        VideoFragment.this.surfaceView.setVisibility(View.VISIBLE);
                                        VideoFragment.this.panoramaView.setVisibility(View.GONE);
                                    }
                                }
                            });
                            NVTKitModel.videoPlayForLiveView(VideoFragment.this.homeActivity, null,
                                    VideoFragment.this.videoInfoHandler, VideoFragment.this.surfaceHolder,
                                    VideoFragment.this.surfaceView);
                        }
                        NVTKitModel.autoTestDone();
                        VideoFragment.this.loadLastVideos(true);
                        VideoFragment.this.setLoading(false);
                    }
                } else {
                    VideoFragment.this.setLoading(false);
                }
            }
        });
        resumeTask.start();
        Log.e("VideoFragment", "new blink timer in onResumeTask");
        // Unlike startResumeTask, a BlinkTask is scheduled only when a new timer is created.
        if (blinkTimer == null) {
            blinkTimer = new Timer(true);
            blinkTimer.schedule(new BlinkTask(), 1000L, 1000L);
        }
    }

    /**
     * Resumes the panorama player only when the source is loaded and prepared. playbackPaused is
     * cleared either way, so a later pausePlayer still pauses.
     */
    private void updatePlayback() {
        if (playbackPaused) {
            if (!needsPanoLoad && playerPrepared && panoRenderer != null && playerPrepared
                    && panoRenderer.getTextureHolder().getPlayerDelegate() != null) {
                panoRenderer.getTextureHolder().getPlayerDelegate().resume();
            }
            playbackPaused = false;
        }
    }

    /**
     * Pauses the panorama player only when it is loaded and prepared. playbackPaused is set either
     * way, so a later updatePlayback still resumes.
     */
    private void pausePlayer() {
        if (!playbackPaused) {
            if (!needsPanoLoad && playerPrepared && panoRenderer != null && playerPrepared
                    && panoRenderer.getTextureHolder().getPlayerDelegate() != null) {
                panoRenderer.getTextureHolder().getPlayerDelegate().pause();
            }
            playbackPaused = true;
        }
    }

    /**
     * Ends the session when the fragment is hidden or paused. It stops bitrate counting and device
     * events, disables bitrate adjustment on a worker, then sends playerHandler message 1 to stop
     * or pause the stream. It also pauses the thumbnail thread and cancels the refresh loop, the
     * fatigue loop and the blink timer. Does nothing before the first show.
     */
    private void stopSessionTasks() {
        if (deviceOpen) {
            isBrcActive = false;
            // Without the listener, device events are lost until the next startResumeTask or
            // startLiveTask.
            NVTKitModel.removeWifiEventListener();
            if (resumeTask != null) {
                resumeTask = null;
            }
            new RequestThread(new Runnable() {
                @Override
                public void run() {
                    NVTKitModel.setMovieBRCEnableFWAdjust(false);
                    Message message = VideoFragment.this.playerHandler.obtainMessage();
                    message.what = 1;
                    VideoFragment.this.playerHandler.sendMessage(message);
                }
            }).start();
            if (thumbnailLoadThreadRef != null) {
                thumbnailLoadThreadRef.pauseRequest();
            }
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            fatigueHandler.removeCallbacksAndMessages(null);
            fatigueTickHandler.removeCallbacksAndMessages(null);
            if (blinkTimer != null) {
                blinkTimer.cancel();
                blinkTimer = null;
            }
        }
    }

    /**
     * Marks the session open, starts it, and then turns bitrate counting on.
     */
    private void onFragmentShown() {
        Log.e("VideoFragment", "onFragmentShow isDeviceOpen:" + deviceOpen);
        deviceOpen = true;
        if (deviceOpen) {
            startResumeTask();
            isBrcActive = true;
        }
    }

    /**
     * Makes blocking device calls and runs on RequestThreads. Returns false when the connection
     * fails (after opening the wifi list), when the card query returns null, or when the status
     * query returns null; otherwise true. On the way it updates isRecAble, formatAllowed, the
     * record mode, cardStatus and the recording state.
     */
    private boolean checkDeviceStatus() {
        int cardState = 2;
        Log.e("VideoFragment", "checkDeviceStatus");
        boolean connected = DeviceConnector.getInstance().connectDevice(homeActivity);
        Log.e("vf_trace2", "deviceOK:" + connected);
        boolean result;
        if (!connected) {
            Log.e("VideoFragment", "heartbeat no response");
            Log.e("VideoFragment", Util.device_ip);
            if (isAdded()) {
                Log.e("ConnectErrorActivity", "ConnectErrorActivity start from checkDeviceStatus");
                Log.e("vf_trace2", "WifiListActivity 5:");
                startActivity(new Intent(homeActivity, WifiListActivity.class));
            }
            result = false;
        } else {
            // Init states 2 and 3 are only logged and skip the MAC step. deviceOk is not changed
            // here, so the card query below follows its earlier value.
            if (NVTKitModel.getInitState() == 2) {
                Log.e("vf_trace2", "NVTKitModel.INIT_FAIL_BAD_COMMAND");
            } else if (NVTKitModel.getInitState() == 3) {
                Log.e("vf_trace2", "NVTKitModel.INIT_FAIL_UNKNOWN_DEVICE");
            } else {
                this.deviceOk = true;
                // The device MAC is saved only when the wifi AP state is disabled.
                if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
                    SharedPreferences.Editor editor = homeActivity.getSharedPreferences("device_info", 0).edit();
                    editor.putString("device_mac", NVTKitModel.getDeviceMac());
                    editor.commit();
                }
            }
            if (this.deviceOk) {
                String cardStatusResult = NVTKitModel.qryCardStatus();
                Log.e("vf_trace2", "card_status_result" + cardStatusResult);
                if (cardStatusResult == null) {
                    return false;
                }
                // Maps the card reply to an index: 0, 1 and 2 map to themselves, 3024 to 3029 map
                // to 3 to 8, and anything else maps to -1. Only index 1 allows recording, and -1
                // leaves isRecAble untouched.
                switch (cardStatusResult) {
                    case "0":
                        cardState = 0;
                        break;
                    case "1":
                        cardState = 1;
                        break;
                    case "2":
                        break;
                    case "3024":
                        cardState = 3;
                        break;
                    case "3025":
                        cardState = 4;
                        break;
                    case "3026":
                        cardState = 5;
                        break;
                    case "3027":
                        cardState = 6;
                        break;
                    case "3028":
                        cardState = 7;
                        break;
                    case "3029":
                        cardState = 8;
                        break;
                    default:
                        cardState = -1;
                        break;
                }
                switch (cardState) {
                    case 0:
                        NVTKitModel.isRecAble = false;
                        break;
                    case 1:
                        NVTKitModel.isRecAble = true;
                        break;
                    case 2:
                        NVTKitModel.isRecAble = false;
                        break;
                    case 3:
                        NVTKitModel.isRecAble = false;
                        break;
                    case 4:
                    // Indexes 4 and 5, from replies 3025 and 3026, also block live setup through
                    // formatAllowed. They show a dialog that cannot be cancelled, and its confirm
                    // formats the storage.
                    case 5: {
                        NVTKitModel.isRecAble = false;
                        formatAllowed = false;
                        Log.e("vf_debug", "UnknownFormat");
                        homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        VideoFragment.this.formatStorage();
                                    }
                                };
                                ConfirmDialog confirmDialog = new ConfirmDialog(VideoFragment.this.homeActivity,
                                        confirmListener, R.string.string_sdcard_error);
                                confirmDialog.show();
                                confirmDialog.setCancelable(false);
                            }
                        });
                        break;
                    }
                    case 6:
                        NVTKitModel.isRecAble = false;
                        break;
                    case 7:
                        NVTKitModel.isRecAble = false;
                        break;
                    case 8:
                        NVTKitModel.isRecAble = false;
                        break;
                    default:
                        break;
                }
                // A null status first asks the device to reopen the app session, then reports
                // failure.
                deviceStatusMap = NVTKitModel.qryDeviceStatus();
                if (deviceStatusMap == null) {
                    NVTKitModel.devAPPSessionOpen();
                    return false;
                }
                // Key 8005 sets the record mode stored through setConnectRetries, and key 8007
                // sets cardStatus. Both values must be decimal integers.
                for (Map.Entry entry : (Set<Map.Entry>) deviceStatusMap.entrySet()) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    switch (key) {
                        case "8005":
                            DeviceConfig.getInstance().setConnectRetries(Integer.valueOf(value).intValue());
                            continue;
                        case "8007":
                            cardStatus = Integer.valueOf(value);
                            continue;
                        default:
                            continue;
                    }
                }
                if (NVTKitModel.isRecAble) {
                }
                // Key 2016 equal to 1 means recording, any other value means not recording. A
                // missing key throws inside the try and leaves the state unchanged.
                homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (VideoFragment.this.deviceStatusMap.get("2016").equals("1")) {
                                VideoFragment.this.recording = true;
                                DeviceConfig.getInstance().setReady(VideoFragment.this.recording);
                            } else {
                                VideoFragment.this.recording = false;
                                DeviceConfig.getInstance().setReady(VideoFragment.this.recording);
                            }
                        } catch (Exception e) {
                            DebugLog.warn("VideoFragment", "deviceStatusMap.get exception");
                        }
                        VideoFragment.this.refreshRecordButtons();
                        if (NVTKitModel.isRecAble && VideoFragment.this.displayMode != 0 && VideoFragment.this.displayMode == 1) {
                        }
                    }
                });
            }
            result = true;
        }
        return result;
    }

    /**
     * Posts to the UI thread, so any thread may call it. While recording, the indicator shows and
     * both record buttons use video_start; otherwise the indicator is hidden and they use
     * video_stop.
     */
    private void refreshRecordButtons() {
        ((HomeActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!VideoFragment.this.recording) {
                    VideoFragment.this.imgOnRecord.setVisibility(View.INVISIBLE);
                    VideoFragment.this.recordButton.setBackgroundResource(R.drawable.video_stop);
                    VideoFragment.this.fullscreenRecordButton.setBackgroundResource(R.drawable.video_stop);
                } else {
                    VideoFragment.this.imgOnRecord.setVisibility(View.VISIBLE);
                    VideoFragment.this.recordButton.setBackgroundResource(R.drawable.video_start);
                    VideoFragment.this.fullscreenRecordButton.setBackgroundResource(R.drawable.video_start);
                }
            }
        });
    }

    /**
     * Sends the pip mode as the par value of the custom command on a worker and logs the reply.
     * pipButton passes 0, 1 or 2.
     */
    public void setPipMode(final int mode) {
        new RequestThread(new Runnable() {
            @Override
            public void run() {
                String command = String.format("http://192.168.1.254/?custom=1&cmd=3028&par=%d", Integer.valueOf(mode));
                DebugLog.info("VideoFragment", "setPIPMode command:" + command);
                DebugLog.info("VideoFragment", "setPIPMode return:" + NVTKitModel.customFunctionForCommand(command));
            }
        }).start();
    }

    public void logSize(int width, int height) {
        Log.e("VideoFragment", "width :" + width);
        Log.e("VideoFragment", "height :" + height);
    }

    /**
     * Only updates the local flag. stopRecordReceiver calls it and redraws the buttons afterwards.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Switches between the portrait layout and a fullscreen layout in the requested orientation.
     * Entering saves the surface size and gives the video layout and surface the current metrics
     * with width and height swapped; leaving gives both the saved surface size back. Margins,
     * icons and control visibility follow the mode, with pip shown only for DEVICE_820.
     */
    public void setFullscreen(boolean enable, int orientation) {
        fullscreen = enable;
        if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_920) {
            // Only DEVICE_920 uses the head tracker, so only it is told the new orientation.
            headTracker.setScreenOrientation(orientation);
        }
        if (enable) {
            fullscreenControls = true;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            homeActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            homeActivity.setRequestedOrientation(orientation);
            // Fullscreen hides the status bar through FLAG_FULLSCREEN; the exit branch clears the
            // flag again.
            homeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ViewGroup.LayoutParams videoParams = videoLayout.getLayoutParams();
            Log.e("VideoFragment", " mVideoLayout params.height" + videoParams.height);
            Log.e("VideoFragment", " mVideoLayout params.width" + videoParams.width);
            savedVideoHeight = videoParams.height;
            videoParams.width = displayMetrics.heightPixels;
            videoParams.height = displayMetrics.widthPixels;
            videoLayout.invalidate();
            ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
            Log.e("VideoFragment", " mSurface params1.height" + surfaceParams.height);
            Log.e("VideoFragment", " mSurface params1.width" + surfaceParams.width);
            savedPreviewHeight = surfaceView.getLayoutParams().height;
            savedPreviewWidth = surfaceView.getLayoutParams().width;
            surfaceView.getLayoutParams().height = displayMetrics.widthPixels;
            surfaceView.getLayoutParams().width = displayMetrics.heightPixels;
            surfaceView.invalidate();
            bottomBar.setVisibility(View.GONE);
            homeActivity.setActionBarVisible(enable);
            fullscreenButton.setBackgroundResource(R.drawable.icon_scale_out);
            fullscreenButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams pipParams = (RelativeLayout.LayoutParams) pipButton.getLayoutParams();
            pipParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.video_fullscreen_scale_margin_bottom);
            pipParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.video_fullscreen_pip_margin_right);
            pipButton.setLayoutParams(pipParams);
            if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_820) {
                pipButton.setVisibility(View.VISIBLE);
            } else {
                pipButton.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams fullscreenParams = (RelativeLayout.LayoutParams) fullscreenButton.getLayoutParams();
            fullscreenParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.video_fullscreen_scale_margin_bottom);
            fullscreenParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.video_fullscreen_scale_margin_left);
            fullscreenButton.setLayoutParams(fullscreenParams);
            fullscreenControlLayout.setVisibility(View.VISIBLE);
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            homeActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            homeActivity.setRequestedOrientation(orientation);
            homeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ViewGroup.LayoutParams videoParams = videoLayout.getLayoutParams();
            // Both the video layout and the surface take the surface size saved on entry.
            videoParams.height = savedPreviewHeight;
            videoParams.width = savedPreviewWidth;
            videoLayout.invalidate();
            ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
            surfaceParams.height = savedPreviewHeight;
            surfaceParams.width = savedPreviewWidth;
            surfaceView.invalidate();
            bottomBar.setVisibility(View.VISIBLE);
            homeActivity.setActionBarVisible(enable);
            fullscreenButton.setBackgroundResource(R.drawable.icon_scale_in);
            fullscreenButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams pipParams = (RelativeLayout.LayoutParams) pipButton.getLayoutParams();
            pipParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.video_scale_margin_bottom);
            pipParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.video_pip_margin_right);
            pipButton.setLayoutParams(pipParams);
            if (DeviceConfig.getInstance().getDeviceModel() == DeviceModel.DEVICE_820) {
                pipButton.setVisibility(View.VISIBLE);
            } else {
                pipButton.setVisibility(View.GONE);
            }
            RelativeLayout.LayoutParams fullscreenParams = (RelativeLayout.LayoutParams) fullscreenButton.getLayoutParams();
            fullscreenParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.video_scale_margin_bottom);
            fullscreenParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.video_scale_margin_left);
            fullscreenButton.setLayoutParams(fullscreenParams);
            fullscreenControls = false;
            fullscreenControlLayout.setVisibility(View.GONE);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Hands this fragment to a hosting context that implements VideoFragmentListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VideoFragmentListener) {
            ((VideoFragmentListener) context).onVideoReady(this);
        }
    }

    @OnClick({2131624256, 2131624261, 2131624266})
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Order matters here: bindButtons must run before setupTouchHandlers, initPanorama before
     * setupTouchListener, and the view lists before initLayoutSizes, which runs last. The
     * stopRecord receiver registered here is unregistered in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        homeActivity = (HomeActivity) getActivity();
        context = (HomeActivity) getActivity();
        if (savedInstanceState != null) {
            // Restores the deviceOpen value saved by onSaveInstanceState.
            deviceOpen = savedInstanceState.getBoolean("isDeviceOpen", false);
        }
        progressDialog = new ProgressDialog(homeActivity);
        layoutBlank = (RelativeLayout) view.findViewById(R.id.layout_blank);
        surfaceView = (SurfaceView) view.findViewById(R.id.surface);
        bindRecordIndicator(view);
        bindButtons(view);
        initEmptyControls(view);
        bindPhotoButtons(view);
        setupTouchHandlers();
        rootView = view;
        bottomBar = view.findViewById(R.id.ll_video_buttom);
        videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
        thumbnailViews = new ArrayList<>();
        thumbnailFrames = new ArrayList<>();
        vrLabels = new ArrayList<>();
        timeLabels = new ArrayList<>();
        RelativeLayout lastLayout1 = (RelativeLayout) view.findViewById(R.id.rl_last_1);
        RelativeLayout lastLayout2 = (RelativeLayout) view.findViewById(R.id.rl_last_2);
        RelativeLayout lastLayout3 = (RelativeLayout) view.findViewById(R.id.rl_last_3);
        lastLayout1.setOnClickListener(itemClickListener);
        lastLayout2.setOnClickListener(itemClickListener);
        lastLayout3.setOnClickListener(itemClickListener);
        // Slot order 1, 2, 3 is the same in all four lists and matches the indexes used by
        // itemClickListener and refreshLastVideos.
        thumbnailFrames.add(lastLayout1);
        thumbnailFrames.add(lastLayout2);
        thumbnailFrames.add(lastLayout3);
        thumbnailViews.add((ImageView) view.findViewById(R.id.img_main_1));
        thumbnailViews.add((ImageView) view.findViewById(R.id.img_main_2));
        thumbnailViews.add((ImageView) view.findViewById(R.id.img_main_3));
        vrLabels.add((TextView) view.findViewById(R.id.text_video_vr1));
        vrLabels.add((TextView) view.findViewById(R.id.text_video_vr2));
        vrLabels.add((TextView) view.findViewById(R.id.text_video_vr3));
        timeLabels.add((TextView) view.findViewById(R.id.text_video_time1));
        timeLabels.add((TextView) view.findViewById(R.id.text_video_time2));
        timeLabels.add((TextView) view.findViewById(R.id.text_video_time3));
        initPanorama(view);
        setupTouchListener();
        if (homeActivity != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.philips.GoSure.MyApplication.stopRecord");
            homeActivity.registerReceiver(stopRecordReceiver, intentFilter);
        }
        buttonLayout = (RelativeLayout) view.findViewById(R.id.rl_button_layout);
        initLayoutSizes(view);
        return view;
    }

    /**
     * Stops the heartbeat, the fatigue loop and pending player messages, and releases the device
     * kit.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SocketHBModel.stopSocketHB();
        fatigueHandler.removeCallbacksAndMessages(null);
        fatigueTickHandler.removeCallbacksAndMessages(null);
        NVTKitModel.releaseNVTKitModel();
        if (playerHandler != null) {
            playerHandler.removeCallbacksAndMessages(null);
        }
        Log.e("VideoFragment", "NVTKitModel.releaseNVTKitModel()");
    }

    /**
     * Recycles the thumbnail bitmaps still held by the slots and unregisters the receiver from
     * onCreateView; without an activity the receiver is left registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (thumbnailViews != null) {
            for (ImageView imageView : thumbnailViews) {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null && drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(stopRecordReceiver);
        }
    }

    /**
     * When shown, starts the session through onFragmentShown; when hidden, sets hiddenFlag and
     * stops the session.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hiddenFlag = false;
            onFragmentShown();
        } else {
            hiddenFlag = true;
            stopSessionTasks();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("VideoFragment", "onPause");
        // isVisibleToUser also gates mEventHandler, so events are dropped from here until onResume sets
        // it again.
        if (isVisibleToUser()) {
            stopSessionTasks();
            setVisible(false);
        }
    }

    /**
     * Starts the session only when DeviceConfig reports CONNECTED and the fragment is not hidden.
     * It then marks the fragment visible, so mEventHandler accepts events again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("VideoFragment", "onResume called");
        if (DeviceConfig.getInstance().getConnectionState() == ConnectionState.CONNECTED) {
            Log.e("VideoFragment", "onResume isHidden:" + hiddenFlag);
            if (!hiddenFlag) {
                onFragmentShown();
                setVisible(true);
            }
        }
    }

    /**
     * Saves deviceOpen so that a recreated fragment knows a session was open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isDeviceOpen", deviceOpen);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Steps of startResumeTask, each called on its worker thread; UI changes inside are posted
     * with runOnUiThread.
     */
    private class DeviceHelper {
        private DeviceHelper() {
        }

        /**
         * Shows the surface live view for models other than DEVICE_920. It hides the panorama
         * controls and the fatigue warning, keeps pip only for DEVICE_820, and starts the live
         * stream on the UI thread.
         */
        public void showLiveView(final DeviceModel deviceModel) {
            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (VideoFragment.this.surfaceView.getVisibility() != View.VISIBLE) {
                        VideoFragment.this.surfaceView.setVisibility(View.VISIBLE);
                        VideoFragment.this.panoramaView.setVisibility(View.GONE);
                    }
                    if (VideoFragment.this.strategyButton.getVisibility() != View.GONE) {
                        VideoFragment.this.strategyButton.setVisibility(View.GONE);
                    }
                    if (deviceModel == DeviceModel.DEVICE_820) {
                        if (VideoFragment.this.pipButton.getVisibility() != View.VISIBLE) {
                            VideoFragment.this.pipButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        VideoFragment.this.pipButton.setVisibility(View.GONE);
                    }
                    VideoFragment.this.recordModeButton.setVisibility(View.GONE);
                    if (VideoFragment.this.gestureButton.getVisibility() == View.VISIBLE) {
                        VideoFragment.this.gestureButton.setVisibility(View.GONE);
                    }
                    if (VideoFragment.this.fatigueWarning.getVisibility() == View.VISIBLE) {
                        VideoFragment.this.fatigueWarning.setVisibility(View.GONE);
                    }
                    NVTKitModel.videoPlayForLiveView(VideoFragment.this.homeActivity, null,
                            VideoFragment.this.videoInfoHandler, VideoFragment.this.surfaceHolder,
                            VideoFragment.this.surfaceView);
                }
            });
        }

        /**
         * Returns true only when the device connects and its init state is neither 2 nor 3. Each
         * failure clears deviceOk, and a lost connection also ends loading and opens the wifi
         * list.
         */
        public boolean checkDevice() {
            boolean result = false;
            boolean connected = DeviceConnector.getInstance().connectDevice(VideoFragment.this.homeActivity);
            Log.e("vf_trace2", "deviceOK:" + connected);
            if (!connected) {
                Log.e("VideoFragment", "heartbeat no response");
                Log.e("VideoFragment", Util.device_ip);
                VideoFragment.this.setLoading(false);
                if (VideoFragment.this.isAdded()) {
                    Log.e("ConnectErrorActivity", "ConnectErrorActivity start from checkDeviceStatus");
                    Log.e("vf_trace2", "WifiListActivity 5:");
                    Intent intent = new Intent(VideoFragment.this.homeActivity, WifiListActivity.class);
                    VideoFragment.this.startActivity(intent);
                }
                VideoFragment.this.deviceOk = false;
            } else if (NVTKitModel.getInitState() == 2) {
                Log.e("vf_trace2", "NVTKitModel.INIT_FAIL_BAD_COMMAND");
                VideoFragment.this.deviceOk = false;
            } else if (NVTKitModel.getInitState() == 3) {
                Log.e("vf_trace2", "NVTKitModel.INIT_FAIL_UNKNOWN_DEVICE");
                VideoFragment.this.deviceOk = false;
            } else {
                VideoFragment.this.deviceOk = true;
                if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
                    SharedPreferences.Editor editor = VideoFragment.this.homeActivity.getSharedPreferences("device_info", 0).edit();
                    editor.putString("device_mac", NVTKitModel.getDeviceMac());
                    editor.commit();
                }
                result = true;
            }
            return result;
        }

        /**
         * Same rules as startLiveTask's detection, except that a null firmware version gives
         * DEVICE_730I for the zh-CN locale and DEVICE_820 otherwise. The model is saved and
         * announced with the action_device_type broadcast.
         */
        public DeviceModel detectDeviceType() {
            String fwVersion = NVTKitModel.qryFWVersion();
            DeviceModel deviceModel;
            if (fwVersion == null) {
                deviceModel = DeviceModel.DEVICE_820;
                String language = Locale.getDefault().getLanguage();
                String country = Locale.getDefault().getCountry();
                if (language.equals("zh") && "CN".equals(country)) {
                    deviceModel = DeviceModel.DEVICE_730I;
                }
            } else if (fwVersion.contains("VR")) {
                Log.e("vf_trace", "qryFWVersion : " + fwVersion);
                deviceModel = DeviceModel.DEVICE_920;
            } else if (fwVersion.contains("ADR730i")) {
                deviceModel = DeviceModel.DEVICE_730I;
            } else {
                deviceModel = DeviceModel.DEVICE_820;
            }
            DeviceConfig.getInstance().setDeviceModel(deviceModel);
            DeviceConfig.getInstance().saveDeviceType(VideoFragment.this.homeActivity, deviceModel.name());
            Intent intent = new Intent();
            intent.setAction("com.philips.GoSure.MyApplication.action_device_type");
            VideoFragment.this.homeActivity.sendBroadcast(intent);
            return deviceModel;
        }

        /**
         * Reads the device status into deviceStatusMap. A null result turns recording off and
         * returns false. Otherwise keys 8005, 8007 and 2016 update the record mode, cardStatus and
         * recording as in checkDeviceStatus, and it returns true; the buttons are redrawn in both
         * cases.
         */
        public boolean refreshDeviceStatus() {
            VideoFragment.this.deviceStatusMap = NVTKitModel.qryDeviceStatus();
            boolean result;
            if (VideoFragment.this.deviceStatusMap == null) {
                VideoFragment.this.recording = false;
                DeviceConfig.getInstance().setReady(VideoFragment.this.recording);
                VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoFragment.this.refreshRecordButtons();
                    }
                });
                result = false;
            } else {
                for (Map.Entry entry : (Set<Map.Entry>) VideoFragment.this.deviceStatusMap.entrySet()) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    switch (key) {
                        case "8005":
                            DeviceConfig.getInstance().setConnectRetries(Integer.valueOf(value).intValue());
                            continue;
                        case "8007":
                            VideoFragment.this.cardStatus = Integer.valueOf(value);
                            continue;
                        default:
                            continue;
                    }
                }
                try {
                    if (VideoFragment.this.deviceStatusMap.get("2016").equals("1")) {
                        VideoFragment.this.recording = true;
                        DeviceConfig.getInstance().setReady(VideoFragment.this.recording);
                    } else {
                        VideoFragment.this.recording = false;
                        DeviceConfig.getInstance().setReady(VideoFragment.this.recording);
                    }
                } catch (Exception e) {
                    DebugLog.warn("VideoFragment", "deviceStatusMap.get exception");
                }
                VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoFragment.this.refreshRecordButtons();
                    }
                });
                result = true;
            }
            return result;
        }

        /**
         * Stores the device id, then applies the same 20/21 turn of layer 2 as mEventHandler. A
         * null or other direction changes nothing.
         */
        public void applyDeviceDirection() {
            String deviceString = CameraCommands.getDeviceString();
            DeviceConfig.getInstance().setDeviceId(deviceString);
            String direction = CameraCommands.getDeviceMode();
            if (direction != null) {
                Log.e("vf_debug_dir", direction);
                if (direction.equals(String.valueOf(21))) {
                    double[] euler = QuaternionUtils.quaternion2euler(VideoFragment.this.sphericalModel.getLayerAt(2).getOrientation());
                    if (VideoFragment.this.orientationFlipped) {
                        VideoFragment.this.sphericalModel.getLayerAt(2)
                                .setOrientation(QuaternionUtils.angleQuaternion(euler[2] + Math.toRadians(0.0),
                                euler[0] + Math.toRadians(0.0), euler[1] + Math.toRadians(180.0)));
                        VideoFragment.this.orientationFlipped = false;
                    }
                } else if (direction.equals(String.valueOf(20))) {
                    double[] euler = QuaternionUtils.quaternion2euler(VideoFragment.this.sphericalModel.getLayerAt(2).getOrientation());
                    Log.e("vf_debug_down", "x" + euler[2] + "y" + euler[0] + "z" + euler[1]);
                    if (!VideoFragment.this.orientationFlipped) {
                        VideoFragment.this.sphericalModel.getLayerAt(2)
                                .setOrientation(QuaternionUtils.angleQuaternion(euler[2] + Math.toRadians(0.0),
                                euler[0] + Math.toRadians(0.0), euler[1] + Math.toRadians(180.0)));
                        VideoFragment.this.orientationFlipped = true;
                    }
                }
            }
        }

        /**
         * Switches to the panorama view for DEVICE_920, starting the source when needed or
         * resuming it otherwise. It shows the panorama controls and hides pip.
         */
        public void restoreView() {
            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (VideoFragment.this.panoramaView.getVisibility() != View.VISIBLE) {
                        VideoFragment.this.panoramaView.setVisibility(View.VISIBLE);
                        VideoFragment.this.surfaceView.setVisibility(View.GONE);
                        VideoFragment.this.needsPanoLoad = true;
                    }
                    if (VideoFragment.this.needsPanoLoad) {
                        String deviceId = DeviceConfig.getInstance().getDeviceId();
                        if (AdrUtil.isBlank(deviceId)) {
                            deviceId = "2_744.821_745.170_765.950_0.000_0.000_90.000_738.431_2280.440_751.370_0.000_0.000_90.830_3040_1520_1026";
                        }
                        Log.d("VideoFragment", "onResumeTask offset" + deviceId);
                        String url = Util.getDeciceIP() == null ? "rtsp://192.168.1.254" : "rtsp://" + Util.getDeciceIP();
                        VideoFragment.this.panoRenderer.getSourceManager().start(SourceFactory.create(url, deviceId));
                        VideoFragment.this.needsPanoLoad = false;
                        VideoFragment.this.playbackPaused = false;
                        VideoFragment.this.gestureController.setCamera(VideoFragment.this.sphericalModel.getCamera());
                        VideoFragment.this.headTracker.setHolders(VideoFragment.this.sphericalModel);
                        VideoFragment.this.gestureController.setHolders(VideoFragment.this.sphericalModel.getLayerAt(0));
                        VideoFragment.this.gestureController.setEnabled(true);
                        VideoFragment.this.headTracker.setEnabled(false);
                    } else {
                        VideoFragment.this.updatePlayback();
                    }
                    if (VideoFragment.this.strategyButton.getVisibility() != View.VISIBLE) {
                        VideoFragment.this.strategyButton.setVisibility(View.VISIBLE);
                    }
                    if (VideoFragment.this.pipButton.getVisibility() == View.VISIBLE) {
                        VideoFragment.this.pipButton.setVisibility(View.GONE);
                    }
                    VideoFragment.this.recordModeButton.setVisibility(View.VISIBLE);
                    if (VideoFragment.this.gestureButton.getVisibility() != View.VISIBLE) {
                        VideoFragment.this.gestureButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * One-time hint for DEVICE_920. modelIndex starts at 0, so one Build.MODEL value keeps the
         * _a image; two others get 1 and 2 and the _c image, and any other model gets -1 and the
         * _b image. The flag is committed right after the dialog is shown.
         */
        public void showDevice920Hint() {
            int modelIndex = 0;
            Log.e("vf_trace", "onResumeTask DEVICE_920");
            SharedPreferences sharedPreferences = VideoFragment.this.homeActivity.getSharedPreferences("CustomPage", 0);
            if (!sharedPreferences.getBoolean("920VideoFragment", false)) {
                String model = Build.MODEL;
                Log.e("vf_debug_model", model);
                switch (model) {
                    case "MHA-AL00":
                        modelIndex = 1;
                        break;
                    case "MIX":
                        break;
                    case "VIE-AL10":
                        modelIndex = 2;
                        break;
                    default:
                        modelIndex = -1;
                        break;
                }
                switch (modelIndex) {
                    case 0:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_920_a);
                        break;
                    case 1:
                    case 2:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_920_c);
                        break;
                    default:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_920_b);
                        break;
                }
                VideoFragment.this.hintDialog.show();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("920VideoFragment", true);
                editor.commit();
            }
        }

        /**
         * One-time hint for DEVICE_820, with the same image choice by Build.MODEL as
         * showDevice920Hint.
         */
        public void showDevice820Hint() {
            int modelIndex = 0;
            SharedPreferences sharedPreferences = VideoFragment.this.homeActivity.getSharedPreferences("820VideoFragment", 0);
            if (!sharedPreferences.getBoolean("820VideoFragment", false)) {
                String model = Build.MODEL;
                Log.e("vf_debug_model", model);
                switch (model) {
                    case "MHA-AL00":
                        modelIndex = 1;
                        break;
                    case "MIX":
                        break;
                    case "VIE-AL10":
                        modelIndex = 2;
                        break;
                    default:
                        modelIndex = -1;
                        break;
                }
                switch (modelIndex) {
                    case 0:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_820_a);
                        break;
                    case 1:
                    case 2:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_820_c);
                        break;
                    default:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_820_b);
                        break;
                }
                VideoFragment.this.hintDialog.show();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("820VideoFragment", true);
                editor.commit();
            }
        }

        /**
         * One-time hint for DEVICE_730I, with the same image choice as the other hints, plus the
         * guide offer on dismiss.
         */
        public void showDevice730Hint() {
            int modelIndex = 0;
            SharedPreferences sharedPreferences = VideoFragment.this.homeActivity.getSharedPreferences("730iVideoFragment", 0);
            if (!sharedPreferences.getBoolean("730iVideoFragment", false)) {
                String model = Build.MODEL;
                switch (model) {
                    case "MHA-AL00":
                        modelIndex = 1;
                        break;
                    case "MIX":
                        break;
                    case "VIE-AL10":
                        modelIndex = 2;
                        break;
                    default:
                        modelIndex = -1;
                        break;
                }
                switch (modelIndex) {
                    case 0:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_730_a);
                        break;
                    case 1:
                    case 2:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_730_c);
                        break;
                    default:
                        VideoFragment.this.hintDialog = new HintDialog(VideoFragment.this.homeActivity, R.drawable.video_730_b);
                        break;
                }
                VideoFragment.this.hintDialog.show();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("730iVideoFragment", true);
                editor.commit();
                // Dismissing the hint under the zh-CN locale offers a guide screen through a
                // yes/no dialog; other locales see nothing more.
                VideoFragment.this.hintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        String language = Locale.getDefault().getLanguage();
                        String country = Locale.getDefault().getCountry();
                        if (language.equals("zh") && "CN".equals(country)) {
                            DeleteDialog.DeleteListener deleteListener = new DeleteDialog.DeleteListener() {
                                @Override
                                public void onConfirm() {
                                    VideoFragment.this.startActivity(new Intent(VideoFragment.this.homeActivity,
                                            BanmaGuideActivity.class));
                                }
                            };
                            DeleteDialog deleteDialog = new DeleteDialog(VideoFragment.this.homeActivity, deleteListener);
                            String yes = VideoFragment.this.getResources().getString(R.string.string_common_yes);
                            String no = VideoFragment.this.getResources().getString(R.string.string_common_no);
                            deleteDialog.setTitle(VideoFragment.this.getResources().getString(R.string.string_banma_notice))
                                    .setConfirmText(yes).setCancelText(no).show();
                        }
                    }
                });
            }
        }

        /**
         * Sets isRecAble from the card reply: only 1 allows recording, while null, unknown and
         * every other code block it. Replies 3025 and 3026 also block live setup through
         * formatAllowed and show a format prompt that cannot be cancelled.
         */
        public void refreshCardStatus() {
            String cardStatusResult = NVTKitModel.qryCardStatus();
            Log.e("vf_trace2", "card_status_result" + cardStatusResult);
            if (cardStatusResult == null) {
                NVTKitModel.isRecAble = false;
            } else {
                switch (cardStatusResult) {
                    case "0":
                        NVTKitModel.isRecAble = false;
                        break;
                    case "1":
                        NVTKitModel.isRecAble = true;
                        break;
                    case "2":
                        NVTKitModel.isRecAble = false;
                        break;
                    case "3024":
                        NVTKitModel.isRecAble = false;
                        break;
                    case "3025":
                    case "3026": {
                        NVTKitModel.isRecAble = false;
                        VideoFragment.this.formatAllowed = false;
                        Log.e("vf_debug", "UnknownFormat");
                        VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        VideoFragment.this.formatStorage();
                                    }
                                };
                                ConfirmDialog confirmDialog = new ConfirmDialog(VideoFragment.this.homeActivity,
                                        confirmListener, R.string.string_sdcard_error);
                                confirmDialog.show();
                                confirmDialog.setCancelable(false);
                            }
                        });
                        break;
                    }
                    case "3027":
                        NVTKitModel.isRecAble = false;
                        break;
                    case "3028":
                        NVTKitModel.isRecAble = false;
                        break;
                    case "3029":
                        NVTKitModel.isRecAble = false;
                        break;
                    default:
                        NVTKitModel.isRecAble = false;
                        break;
                }
            }
        }

        /**
         * Starts recording when the device is not recording, the fragment is not hidden, and the
         * record mode is not 1 or 2. A null reply or -8 leaves it off, -8 with the SD card toast,
         * and DeviceConfig and the buttons are updated afterwards.
         */
        public void startRecordIfNeeded() {
            if (!VideoFragment.this.recording && !VideoFragment.this.hiddenFlag
                    && DeviceConfig.getInstance().getConnectRetries() != 1
                    && DeviceConfig.getInstance().getConnectRetries() != 2) {
                String recordStart = NVTKitModel.recordStart();
                Log.i("VideoFragment", "recordStart recResult:" + recordStart);
                if (recordStart == null) {
                    VideoFragment.this.recording = false;
                } else if (recordStart.equals("-8")) {
                    VideoFragment.this.recording = false;
                    VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VideoFragment.this.homeActivity, R.string.string_sdcard_error, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    VideoFragment.this.recording = true;
                }
                DeviceConfig.getInstance().setReady(VideoFragment.this.recording);
                VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoFragment.this.refreshRecordButtons();
                    }
                });
            }
        }

        /**
         * Restarts the fatigue loop: it clears pending messages, fetches a value right away and
         * sends message 1 at once. The warning's visibility follows cardStatus and the record
         * mode, as in startLiveTask.
         */
        public void startFatigueMonitor() {
            VideoFragment.this.fatigueHandler.removeCallbacksAndMessages(null);
            VideoFragment.this.fatigueTickHandler.removeCallbacksAndMessages(null);
            VideoFragment.this.fatigueValue = CameraCommands.getStatusValue();
            if (VideoFragment.this.fatigueValue != null) {
                Log.e("vf_debug_onResume", VideoFragment.this.fatigueValue);
            }
            VideoFragment.this.fatigueHandler.sendMessage(VideoFragment.this.fatigueHandler.obtainMessage(1));
            VideoFragment.this.homeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (VideoFragment.this.cardStatus == 1 && DeviceConfig.getInstance().getConnectRetries() != 1
                            && DeviceConfig.getInstance().getConnectRetries() != 2) {
                        VideoFragment.this.fatigueWarning.setVisibility(View.VISIBLE);
                    } else if (VideoFragment.this.cardStatus == 0 || DeviceConfig.getInstance().getConnectRetries() == 1
                            || DeviceConfig.getInstance().getConnectRetries() == 2) {
                        VideoFragment.this.fatigueWarning.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Sets resolution 0 for a zh locale and 1 for any other locale.
         */
        public void setLanguageMode() {
            if (Locale.getDefault().getLanguage().equals("zh")) {
                CameraCommands.setResolution(0);
            } else {
                CameraCommands.setResolution(1);
            }
        }
    }

    // Blinks the record indicator once per second while recording
    public class BlinkTask extends TimerTask {
        /**
         * Flips on each tick while recording, so the indicator alternates between hidden and
         * shown. When not recording, each tick just hides the indicator.
         */
        boolean blinkOn = true;

        @Override
        public void run() {
            if (VideoFragment.this.recording) {
                if (blinkOn) {
                    ((HomeActivity) VideoFragment.this.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoFragment.this.imgOnRecord.setVisibility(View.GONE);
                        }
                    });
                    blinkOn = false;
                } else {
                    ((HomeActivity) VideoFragment.this.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoFragment.this.imgOnRecord.setVisibility(View.VISIBLE);
                        }
                    });
                    blinkOn = true;
                }
            } else {
                ((HomeActivity) VideoFragment.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoFragment.this.imgOnRecord.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
