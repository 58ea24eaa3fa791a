/*
 * Plays a panoramic video, or shows a panoramic still, from a URL passed in the launching intent,
 * rendered on a PanoramaView with switchable view strategies, gyro or drag control, and on-screen
 * controls that a tap shows or hides. onCreate reads the url, local and jpg extras, calls
 * initRenderer to build the renderer, controllers and button listeners, then loads the source. The
 * prepared listener starts playback and triggers the static playbackHandler, which reposts itself
 * every 900 ms while playing to refresh the seek bar and time labels. onResume swaps in a stitched
 * spherical model after 500 ms, and camera Wi-Fi events reach eventHandler from onCreate until
 * onDestroy.
 */
package com.philips.GoSure.home.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.melsatra.insta360.sdk.render.controller.HeadTrackerController;
import com.melsatra.insta360.sdk.render.player.IPlayerFactory;
import com.melsatra.insta360.sdk.render.player.PlayerDelegate;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.screen.DoubleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.PerspectiveStrategy;
import com.melsatra.insta360.sdk.render.source.OnLoadSourceListener;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;
import com.melsatra.insta360.sdk.render.view.PanoramaView;
import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.ui.base.BaseActivity;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public class VideoPlayActivityVR extends BaseActivity {
    /**
     * Static so the static playbackHandler can reach it; onDestroy sets it to null, which both the
     * handler and the delayed onResume task check before using it.
     */
    private static Insta360PanoRenderer renderer;
    private static String videoUrl;
    private static MediaPlayer mediaPlayer = null;
    /**
     * Length in milliseconds, read from the player delegate in onPrepared and used as the divisor
     * for progress and the scale for seeking.
     */
    private static int duration = -1; // PlayBackTime.
    private static ImageButton playButton;
    /**
     * Set true in onPrepared and on a play click, false on pause and completion; the progress loop
     * keeps reposting only while this is true.
     */
    private static boolean playing = false;
    private static SeekBar seekBar;
    private static TextView currentTimeView;
    private static TextView lengthView;

    private boolean autoPlay = true;
    /**
     * Set true only for a tap short enough to toggle the controls, and cleared on every down and
     * move.
     */
    private boolean clicked;
    private long touchDownTime = 0;
    private long touchUpTime = 0;
    /**
     * Flipped by each short tap on the panorama to hide or show the control layouts and buttons.
     */
    private Boolean controlsVisible = true;

    private PanoramaView panoramaView;
    private RenderModel renderModel;
    private BaseScreen screen;
    private HeadTrackerController headTrackerController;
    private GestureController gestureController;
    private Button gravityFingerButton;
    private Button strategyButton;
    private Button directionButton;
    /**
     * Advanced modulo strategyCount after each strategy click, so it always names the stage the
     * next click applies.
     */
    private int strategyIndex = 0;
    /**
     * Three stages for remote sources; initRenderer raises it to four for local files, which adds
     * the VR stage and the stage that leaves it.
     */
    private int strategyCount = 3;
    /**
     * Alternates 0 and 1 to choose whether the next gravity click enables head tracking or drag
     * control.
     */
    private int gestureModeIndex = 0;
    private int gestureModeCount = 2;
    private RelativeLayout topControlLayout;
    private RelativeLayout bottomControlLayout;

    /**
     * True only while the side-by-side VR stage is active; it keeps the gravity button hidden when
     * a tap brings the controls back.
     */
    private boolean vrMode;

    private boolean isLocal, isJpg;
    private PowerManager.WakeLock wakeLock;
    private Context context;

    /**
     * Sets the screen orientation and switches to full screen.
     */
    private void setOrientationFlags(boolean landscape, int screenOrientation) {
        // The landscape argument is not read; only screenOrientation is applied.
        setRequestedOrientation(screenOrientation);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            DebugLog.info("PlaybackActivityVR", "Buffering Update  " + percent + " %");
        }
    };

    /**
     * Returns true when the active network is Wi-Fi; otherwise it falls back to the DeviceConfig
     * resume flag, which the code treats as the hotspot state.
     */
    public  static boolean isWifiOrHotspotConnected(Context context) {
        boolean flag = false;

        // 获取系统服务中的ConnectivityManager
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取ConnectivityManager的对象的NetworkInfo对象
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (null != networkInfo && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // 判断当前网络是否可用
            flag = true;
        } else {
            boolean hotspotState = DeviceConfig.getInstance().isResumeEnabled();
            if (hotspotState) {
                Log.e("ghb", "hotspotState");
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Receives camera kit Wi-Fi events and compares the text of msg.obj against fixed codes to
     * decide whether to reconnect, open the Wi-Fi list or leave.
     */
    private Handler eventHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String info= msg.obj.toString();
            if(info != null) {
                DebugLog.error("mEventHandler", "mEventHandler info:"+info);
                // Shows a progress dialog, then on a worker thread waits 300 ms and tries
                // DeviceConnector.connect; only if that fails does it open the Wi-Fi list, without
                // finishing this screen.
                if (info.equals(String.valueOf(-1001))) {
                    showProgressDialog(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            boolean status = DeviceConnector.getInstance().connect(MyApplication.getAppContext(),true);
                            showProgressDialog(false);
                            if (!status){
                                Intent intent = new Intent(VideoPlayActivityVR.this, WifiListActivity.class);
                                startActivity(intent);
                            }
                        }
                    }).start();
                } else if (info.equals(String.valueOf(-1002))) {
                    // Opens the Wi-Fi list at once and keeps this activity on the back stack.
                    Intent intent = new Intent(VideoPlayActivityVR.this, WifiListActivity.class);
                    startActivity(intent);
                } else if (info.equals(String.valueOf(6))) {
                    // The camera reports it is powering off. The heartbeat is stopped before
                    // leaving, and the connection-error screen is told through the isPoweroff extra.
                    Log.d("AdvancedActivity","WIFIAPP_RET_POWER_OFF_video");
                    // 提示用户：相机已经关机！
                    Toast.makeText(VideoPlayActivityVR.this, R.string.string_poweroff, Toast.LENGTH_LONG).show();
                    SocketHBModel.stopSocketHB();
                    Intent intent = new Intent(VideoPlayActivityVR.this, ConnectErrorActivity.class);
                    intent.putExtra("isPoweroff", true);
                    startActivity(intent);
                    VideoPlayActivityVR.this.finish();
                }
                else if (com.ntk.util.Util.isContainExactWord(info, "SocketHBModel")
                        && com.ntk.util.Util.isContainExactWord(info, "on")){
                    // On a heartbeat message that contains both the word SocketHBModel and the
                    // word on, the screen leaves for the Wi-Fi list only when neither Wi-Fi nor
                    // the resume flag is present.
                    if (!isWifiOrHotspotConnected(VideoPlayActivityVR.this)) {
                        Log.e("ghb", "wifi断了");
                        Intent intent = new Intent(VideoPlayActivityVR.this, WifiListActivity.class);
                        startActivity(intent);
                        VideoPlayActivityVR.this.finish();
                    }
                }
            }
        }
    };

    /**
     * Pauses playback and releases the wake lock.
     *
     */
    private void pausePlayback() {
        // Does nothing when already paused, so calling it from onPause after a manual pause is
        // harmless.
        if (playing) {

            if (renderer != null && playing) {
                if(renderer.getTextureHolder().getPlayerDelegate() != null) {
                    renderer.getTextureHolder().getPlayerDelegate().pause();
                }
            }

            // A no-op unless a wake lock is set and currently held.
            releaseWakeLock();

            playing = false;

            // The control_playing icon is the one shown while paused; the play click swaps it for
            // control_pause.
            playButton.setImageResource(R.drawable.control_playing);
        }
    }

    /**
     * Runs on a worker thread and acts only when DeviceConfig reports ready; a "success" reply
     * from recordStop broadcasts the stopRecord action and clears the ready flag, so a repeat call
     * does nothing until ready is set again.
     */
    private void stopRecording() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DeviceConfig.getInstance().isReady()) {
                    if ("success".equals(NVTKitModel.recordStop())) {
                        Intent intent = new Intent("com.philips.GoSure.MyApplication.stopRecord");
                        getApplicationContext().sendBroadcast(intent);
                        DeviceConfig.getInstance().setReady(false);
                    }
                }
            }
        }).start();
    }

    /**
     * To disable wakeLock
     *
     */
    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Must run after panoramaView is found and before the source is loaded, because it creates the
     * static renderer, both controllers and the three buttons that onCreate uses afterwards.
     */
    protected void initRenderer() {
        // Set the frame rate to 60 FPS
        panoramaView.setFrameRate(60.0D);
        panoramaView.setRenderMode(0);
        // Create the SurfacePlayer
        IPlayerFactory.DefaultPlayerFactory textureViewPlayerFactory = new IPlayerFactory.DefaultPlayerFactory(IPlayerFactory.DefaultPlayerFactory.TYPE_ARPLAYER);

        // Create LittleStar rendering
        LittleStarStrategy strategy = new LittleStarStrategy(100, 650, -1, -1, 0);
        // Create RenderModel
        renderer = new Insta360PanoRenderer(getApplicationContext());
        renderModel = new SphericalModel(renderer.getId());
        // Set two fisheye images in a screen
        screen = new DoubleScreen(true);
        // Initialize renderer
        renderer.init(strategy, textureViewPlayerFactory, renderModel, screen);
        // Set renderer
        panoramaView.setRenderer(renderer);

        // Create HeadTrackerController, disabled by default, only enabled when gravity sensors enabled
        headTrackerController = new HeadTrackerController(this);
        // Head tracking starts off, so drag control alone moves the view until the gravity button
        // or the VR stage turns it on.
        headTrackerController.setScreenOrientation(Surface.ROTATION_0);
        headTrackerController.setEnabled(false);
        renderer.getControllerManager().addController(HeadTrackerController.class.getSimpleName(), headTrackerController);

        // Create GestureController, enabled by default
        gestureController = new GestureController(this, null);
        gestureController.setEnabled(true);
        gestureController.setVerticalEnabled(true);
        gestureController.setHorizontalEnabled(true);
        renderer.getControllerManager().addController(GestureController.class.getSimpleName(), gestureController);

        // Delegate the playback
        final PlayerDelegate playerDelegate = renderer.getTextureHolder().getPlayerDelegate();
        // Playback begins here, not in onCreate; the first progress message starts the refresh
        // loop once the duration is known.
        playerDelegate.setOnPreparedListener(new ISurfacePlayer.OnPreparedListener() {

            @Override
            public void onPrepared(ISurfacePlayer iSurfacePlayer) {

                playerDelegate.start();
                playing = true;
                duration = (int) (renderer.getTextureHolder().getPlayerDelegate().getDuration());
                //调用进度显示
                Message msgs = playbackHandler.obtainMessage(1, Integer.valueOf(268));
                playbackHandler.sendMessage(msgs);
            }
        });
        playerDelegate.setOnCompletionListener(new ISurfacePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ISurfacePlayer mp) {
                // Rewind the SurfacePlayer so the video can be played again
                Message msgs = playbackHandler.obtainMessage(1, Integer.valueOf(265));
                playbackHandler.sendMessage(msgs);
                playerDelegate.seekTo(0);
            }
        });

        renderer.getSourceManager().setOnLoadSourceListener(new OnLoadSourceListener() {
            @Override
            public void loadSourceFinish(ISource result) {
            }

            @Override
            public void loadSourceError(SourceException e) {
                // The toast is posted through the view so it is shown from the UI thread, whatever
                // thread reports the error.
                panoramaView.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoPlayActivityVR.this, "Can't play this video.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Local files get a fourth stage; remote sources skip from stage 2 back to stage 0 without
        // entering VR.
        if (isLocal) {
            strategyCount = 4;
        }

        // Switch between gyro compensation and drag-and-drop
        gravityFingerButton = (Button) findViewById(R.id.button_gravity_and_finger);
        gravityFingerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the first click enables head tracking and sets the index to 1; the
                // second click restores drag control and sets it back to 0.
                switch (gestureModeIndex) {
                    case 0: // Gyro compensation
                        gravityFingerButton.setBackgroundResource(R.drawable.headtrack_button);
                        headTrackerController.setEnabled(true);
                        gestureController.setEnabled(false);
                        break;
                    case 1: // Drag and drop switch
                        gravityFingerButton.setBackgroundResource(R.drawable.gesture_button);
                        gestureController.setEnabled(true);
                        headTrackerController.setEnabled(false);
                        break;
                }
                gestureModeIndex = (gestureModeIndex + 1) % gestureModeCount;
            }
        });
        // Cycle through the render strategies
        strategyButton = (Button) findViewById(R.id.button_change_strategy);
        strategyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remote cycle: little star, perspective, fisheye, then back to little star. Local
                // cycle: little star, perspective, VR, fisheye, then back. The index is advanced
                // after the switch, so each click applies the stage it currently names.
                switch (strategyIndex) {
                    case 0: // Little star
                        ((DoubleScreen) screen).setSingle(true);
                        strategyButton.setBackgroundResource(R.drawable.littlestar_button);
                        renderer.setRenderEffectStrategyWithAnimation(new LittleStarStrategy());
                        break;
                    case 1: // Flat
                        ((DoubleScreen) screen).setSingle(true);
                        strategyButton.setBackgroundResource(R.drawable.perspective_button);
                        renderer.setRenderEffectStrategyWithAnimation(new PerspectiveStrategy());
                        break;
                    case 2:  //VR
                        // The VR stage keeps whatever strategy is active (perspective from the
                        // previous click) and only splits the screen in two and forces head
                        // tracking.
                        if (isLocal) {
                            strategyButton.setBackgroundResource(R.drawable.vr_button);
                            ((DoubleScreen) screen).setSingle(false);
                            gravityFingerButton.setVisibility(View.GONE);
                            headTrackerController.setEnabled(true);
                            gestureController.setEnabled(false);
                            vrMode = true;
                        } else {
                            ((DoubleScreen) screen).setSingle(true);
                            strategyButton.setBackgroundResource(R.drawable.fisheye_button);
                            renderer.setRenderEffectStrategyWithAnimation(new LittleStarStrategy(100, 650, -1, -1, 0));
                        }
                        break;
                    case 3:
                        // Leaving VR restores the single screen, the starting projection, drag
                        // control and the gravity button.
                        vrMode = false;
                        ((DoubleScreen) screen).setSingle(true);
                        strategyButton.setBackgroundResource(R.drawable.fisheye_button);
                        renderer.setRenderEffectStrategyWithAnimation(new LittleStarStrategy(100, 650, -1, -1, 0));
                        gravityFingerButton.setVisibility(View.VISIBLE);
                        headTrackerController.setEnabled(false);
                        gestureController.setEnabled(true);
                        // Reset so the next gravity click enables head tracking, matching the drag
                        // mode restored just above.
                        gestureModeIndex = 0;
                }
                strategyIndex = (strategyIndex + 1) % strategyCount;
            }
        });
        // Flip the orientation of layer 2
        directionButton = (Button) findViewById(R.id.button_change_direction);
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads layer 2's orientation as Euler angles and writes it back with 180 degrees
                // added to two of them and 0 to the third; two clicks add 360 degrees and return
                // the layer to where it started.
                double[] angle = QuaternionUtils.quaternion2euler(
                        renderModel.getLayerAt(2).getOrientation());
                // No extra turn
                double turnRight = Math.toRadians(0);
                // Rotate 180 degrees
                double facingDown = Math.toRadians(180);
                // Rotate 180 degrees
                double lowerHead = Math.toRadians(180);
                renderModel.getLayerAt(2)
                        .setOrientation(QuaternionUtils.angleQuaternion(
                                angle[2] + turnRight, angle[0] + facingDown, angle[1] + lowerHead));
            }
        });

        panoramaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Returns false so the PanoramaView still handles every event itself; this
                // listener only watches timing.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        clicked = false;
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpTime = System.currentTimeMillis();
                        // A tap is judged by time alone: down at 1000 ms and up at 1250 ms gives
                        // 250 < 300 and toggles the controls, while an up at 1400 ms does not.
                        // Stills never toggle.
                        if ((touchUpTime - touchDownTime) < 300 && !isJpg) {
                            clicked = true;
                            Log.d("ghb_click", "true");
                            if (controlsVisible) {
                                topControlLayout.setVisibility(View.GONE);
                                bottomControlLayout.setVisibility(View.GONE);
                                gravityFingerButton.setVisibility(View.GONE);
                                strategyButton.setVisibility(View.GONE);
                                directionButton.setVisibility(View.GONE);
                                controlsVisible = false;
                            } else {
                                topControlLayout.setVisibility(View.VISIBLE);
                                bottomControlLayout.setVisibility(View.VISIBLE);
                                // In VR the gravity button stays hidden, because head tracking is
                                // forced on there.
                                if (!vrMode) {
                                    gravityFingerButton.setVisibility(View.VISIBLE);
                                }
                                strategyButton.setVisibility(View.VISIBLE);
                                directionButton.setVisibility(View.VISIBLE);
                                controlsVisible = true;
                            }
                        } else {
                            clicked = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        clicked = false;
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play_vr);
        // Do not show the title bar and make it horizontal
        setOrientationFlags( true, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        context = this;
        panoramaView = (PanoramaView) findViewById(R.id.surfaceView);
        topControlLayout = (RelativeLayout) findViewById(R.id.RelativeLayout2);
        bottomControlLayout = (RelativeLayout) findViewById(R.id.RelativeLayout3);
        // Removed again in onDestroy, so camera events reach eventHandler only while this activity
        // exists.
        NVTKitModel.setWifiEventListener(eventHandler);

        //Gets the URL to pass to the video frame
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; url, local and jpg are read without a null
        // check.
        videoUrl = extras.getString("url");

        isLocal = extras.getBoolean("local");
        isJpg = extras.getBoolean("jpg");

        // Runs before the JPG check and the source start, because both use objects it creates.
        initRenderer();

        if (com.ntk.util.Util.isContainExactWord(videoUrl, "JPG")) {
            gravityFingerButton.setVisibility(View.GONE);
            strategyButton.setVisibility(View.GONE);
            topControlLayout.setVisibility(View.GONE);
            bottomControlLayout.setVisibility(View.GONE);
        }
        // Load the video source
        renderer.getSourceManager().start(SourceFactory.create(videoUrl));

        playButton = (ImageButton) findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // When resuming, the progress message is sent before playing is set, but it is
                // handled later on the main thread, by which point playing is true and the loop
                // keeps reposting.
                if (!TextUtils.isEmpty(videoUrl)) {
                    if (!playing) {
                        renderer.getTextureHolder().getPlayerDelegate().resume();
                        playButton.setImageResource(R.drawable.control_pause);
                        Message msg = playbackHandler.obtainMessage(1, Integer.valueOf(268));
                        playbackHandler.sendMessage(msg);
                        playing = true;
                    } else {
                        renderer.getTextureHolder().getPlayerDelegate().pause();
                        playButton.setImageResource(R.drawable.control_playing);
                        playing = false;
                    }
                }
            }
        });
        seekBar = (SeekBar) findViewById(R.id.seekBar_videotime);
        // For remote sources the touch listener consumes every event, so the bar cannot be dragged
        // and only shows progress; local files can be seeked.
        if (!isLocal) {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("ACETEST", "监听");
                    return true;
                }
            });
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Progress is treated as a percentage: with progress 50 and duration 120000 ms the
                // player seeks to 60000 ms.
                float percent = seekBar.getProgress();
                renderer.getTextureHolder().getPlayerDelegate()
                        .seekTo((int) ((percent / 100) * duration));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                seekTarget = duration;
            }
        });
        currentTimeView = (TextView) findViewById(R.id.textView_time);
        lengthView = (TextView) findViewById(R.id.textView_length);
        DebugLog.error("url", videoUrl);
        seekTarget = duration;
        playButton.setImageResource(R.drawable.control_playing);
        // The second call wins, so the button starts with the pause icon, matching the automatic
        // start in onPrepared.
        playButton.setImageResource(R.drawable.control_pause);
        // Runs last in onCreate and sets all five controls from the jpg extra, so stills open with
        // no controls, and taps cannot bring them back.
        if (isJpg) {
            topControlLayout.setVisibility(View.GONE);
            bottomControlLayout.setVisibility(View.GONE);
            gravityFingerButton.setVisibility(View.GONE);
            strategyButton.setVisibility(View.GONE);
            directionButton.setVisibility(View.GONE);
        } else {
            topControlLayout.setVisibility(View.VISIBLE);
            bottomControlLayout.setVisibility(View.VISIBLE);
            gravityFingerButton.setVisibility(View.VISIBLE);
            strategyButton.setVisibility(View.VISIBLE);
            directionButton.setVisibility(View.VISIBLE);
        }
        // Asks the camera to stop any running recording on entering playback.
        stopRecording();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the player and updates the flag and icon, which also stops the progress loop from
        // reposting.
        pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After 500 ms the model is replaced by a stitched spherical model, and both controllers
        // are rebound to it; this happens on every resume, and the direction button then turns
        // layer 2 of the new model. The null check covers a destroy that happens before the delay
        // ends.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (renderer == null) {
                    return;
                }
                renderModel = new SphericalStitchModel(renderer.getId());
                renderer.replaceRenderModel(renderModel, null);
                headTrackerController.setHolders(renderModel);
                gestureController.setHolders(renderModel.getLayerAt(0));
                gestureController.setCamera(renderModel.getCamera());
            }
        }, 500);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static renderer stops the progress handler from touching the player after
        // destruction.
        if (renderer != null) {
            renderer.onDestroy();
            renderer = null;
        }

        DebugLog.info("PlaybackActivityVR", "Video Stop");

        NVTKitModel.removeWifiEventListener();
    }

    private long seekTarget;
    /**
     * Shared by all instances because it is static; it reads the static views and player state, so
     * it always acts on the most recent activity's fields.
     */
    private static Handler playbackHandler = new Handler() {
        // Updates the playback progress and time labels
        public void handleMessage(Message msg) {

            String text = msg.obj.toString();
            // Refresh message: updates the bar and both labels, then schedules the next refresh.
            if (text.equals(String.valueOf(268))) {
                if (renderer != null) {
                    int sec = 0;
                    int pos = renderer.getTextureHolder().getPlayerDelegate().getCurrentPosition();
                    // Integer arithmetic: pos 30000 with duration 120000 gives 3000000 / 120000 =
                    // 25.
                    float percent = pos * 100 / duration;

                    VideoPlayActivityVR.seekBar.setProgress((int) percent);
                    // Example: duration 125000 ms gives 125 s, shown as 02:05; a length under one
                    // second is forced to 1 so the label reads 00:01.
                    sec = duration / 1000;
                    DebugLog.info("PlaybackActivityVR", "sec :  " + sec);
                    DebugLog.info("PlaybackActivityVR", "pos :  " + pos);

                    if (sec == 0) {
                        sec = 1;
                    }

                    lengthView.setText(String.format("%02d", sec / 60) + ":"
                            + String.format("%02d", sec % 60));
                    // Example: pos 61500 ms gives 61 s, shown as 01:01.
                    sec = pos / 1000;
                    currentTimeView.setText(String.format("%02d", sec / 60) + ":"
                            + String.format("%02d", sec % 60));
                    // The loop refreshes every 900 ms only while playing; after a pause, the play
                    // button restarts it with a fresh message.
                    if (playing) {
                        msg = this.obtainMessage(1, Integer.valueOf(268));
                        this.sendMessageDelayed(msg, 900L);
                    }
                }
            } else if (text.equals(String.valueOf(265))) {
                // The time label, icon and playing flag are reset here; the seek back to 0 is done
                // by the completion listener.
                currentTimeView.setText("00:00");
                playing = false;
                VideoPlayActivityVR.playButton
                        .setImageResource(R.drawable.control_playing);
            }
        }
    };
}
