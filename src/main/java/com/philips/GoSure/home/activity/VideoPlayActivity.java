/*
 * Plays a video from the "url" extra in a MediaPlayer on a SurfaceView, in landscape and full
 * screen, with a play button, a seek bar and time labels. onCreate builds the player; prepareAsync
 * leads to onPrepared, which starts playback and posts the first MSG_UPDATE_SEEK. mHandler then
 * repeats that message every 900 ms while playing, and completion posts MSG_UPDATE_STOP. A second
 * handler, mEventHandler, takes device Wi-Fi events from NVTKitModel and can leave for the Wi-Fi
 * list or an error screen. For non-local videos the device mode is set to 2 on entry and back to 1
 * in onDestroy, which also releases the player.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.ui.base.BaseActivity;

import java.io.IOException;

public class VideoPlayActivity extends BaseActivity implements Callback {
    private SurfaceView mSurfaceview;
    private SurfaceHolder mVideoSurfaceHolder;
    private ImageButton mPlayBtn;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private Context mContext;
    /**
     * Null until setupPlayer runs and set back to null in onDestroy. The play button rebuilds the
     * player when it finds null.
     */
    private MediaPlayer mMediaPlayer = null;
    private boolean mPausedByTransientLossOfFocus = false;
    private RelativeLayout mPlayerControlsTop;
    private RelativeLayout mPlayerControlsBottom;
    /**
     * True means the top and bottom control bars are shown. It starts false and flips on each
     * surface tap.
     */
    private Boolean mIsFullScreen = false;
    /**
     * Read from the "local" extra. When false, the device mode is switched around playback and
     * seek bar touches are consumed.
     */
    private boolean mIsLocal;
    private String playUrl;
    /**
     * These codes travel in msg.obj, not msg.what. mHandler compares their string form, so
     * obtainMessage(1, MSG_UPDATE_SEEK) is matched through "268".
     */
    private static final int MSG_UPDATE_SEEK = 268;
    private static final int MSG_UPDATE_STOP = 265;
    /**
     * Static, so it keeps the last prepared duration, in milliseconds, across activity instances
     * until the next onPrepared overwrites it. The seek math and labels all divide by it.
     */
    private static int duration = -1;
    
    /**
     * Only logs the buffered percentage. Nothing in playback depends on it.
     */
    static MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            DebugLog.info("PlaybackActivity", "Buffering Update  " + percent + " %");
           
        }
    };
    
    /**
     * Stores the duration before starting, because the first seek update divides by it. That first
     * message starts the 900 ms refresh loop in mHandler.
     */
    MediaPlayer.OnPreparedListener OnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer arg0) {
            DebugLog.info("PlaybackActivity", "Prepared");
            duration = mMediaPlayer.getDuration();
            mMediaPlayer.start();
            Message msg;

            msg = mHandler.obtainMessage(1, MSG_UPDATE_SEEK);
            mHandler.sendMessage(msg);

        }

    };
   
    /**
     * Builds a fresh MediaPlayer each call and starts async loading. mHandler is replaced by the
     * handler passed in, and onCreate and the play button pass mHandler itself. The display is
     * attached only when the surface reports created.
     */
    private void setupPlayer(String url, Context context, Handler playbackHandler,
            SurfaceHolder videoSH, SurfaceView videoSV) {
        mHandler = playbackHandler;
        mMediaPlayer = new MediaPlayer();
        loadVideo(url, videoSH);

        videoSH.addCallback(new Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mMediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.
     * SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.
     * SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.
     * SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Applies the requested orientation and adds FLAG_FULLSCREEN to hide the status bar. The
     * boolean argument is not read.
     */
    private void setOrientation(boolean restore, int orientation) {
        setRequestedOrientation(orientation);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Resets the UI only when playback really reached the end, within 1000 ms. For example, with
     * duration 60000 and position 59200, 59200 + 1000 >= 60000, so MSG_UPDATE_STOP is sent. A
     * completion reported at position 30000 sends nothing.
     */
    MediaPlayer.OnCompletionListener OnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer arg0) {
            DebugLog.info("PlaybackActivity", "Completion");
            long temp = mMediaPlayer.getDuration();
            long current = mMediaPlayer.getCurrentPosition();
            Message msg;
            msg = mHandler.obtainMessage(1, MSG_UPDATE_STOP);
            if (temp <= current + 1000) {
                mHandler.sendMessage(msg);
            }

        }
    };
  
    /**
     * Progress is integer math: position * 100 / duration. For example, 45000 ms of 180000 gives
     * 25. The labels use mm:ss, so 180 s shows "03:00" and 45 s shows "00:45". The message reposts
     * itself only while playing, so pausing ends the loop and the play button must restart it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String what = msg.obj.toString();
            if (what.equals(String.valueOf(MSG_UPDATE_SEEK))) {
                if (mMediaPlayer != null) {
                    int currentPosition = mMediaPlayer.getCurrentPosition();
                    float progress = currentPosition * 100 / duration;
                    mSeekBar.setProgress((int) progress);
                    int totalSeconds = duration / 1000;
                    DebugLog.info("PlaybackActivity", "pos :  " + currentPosition);
                    mTotalTime.setText(String.format("%02d", totalSeconds / 60) + ":"
                            + String.format("%02d", totalSeconds % 60));
                    int currentSeconds = mMediaPlayer.getCurrentPosition() / 1000;
                    mCurrentTime.setText(String.format("%02d", currentSeconds / 60) + ":"
                            + String.format("%02d", currentSeconds % 60));
                    if (mMediaPlayer.isPlaying()) {
                        sendMessageDelayed(obtainMessage(1, MSG_UPDATE_SEEK), 900);
                    }
                }
            } else if (what.equals(String.valueOf(MSG_UPDATE_STOP))) {
                // Shows zero time, rewinds and restores the play icon. The player stays prepared,
                // so a tap on play can start it again.
                mCurrentTime.setText("00:00");
                mMediaPlayer.seekTo(0);
                mPlayBtn.setImageResource(R.drawable.control_playing);
            }
        }
    };

    /**
     * Dispatches on the string form of msg.obj. For -1001 it shows loading and, after 300 ms,
     * tries a reconnect on a worker thread; a failure opens the Wi-Fi list without finishing. For
     * -1002 it opens the Wi-Fi list directly. For 6 it handles power-off. For a heartbeat text
     * with the exact words "SocketHBModel" and "on" and no Wi-Fi or hotspot, it opens the Wi-Fi
     * list and finishes.
     */
    private Handler mEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String info = msg.obj.toString();
            if (info != null) {
                DebugLog.error("mEventHandler", "mEventHandler info:" + info);
                if (info.equals(String.valueOf(-1001))) {
                    showLoading(true);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            boolean connected = DeviceConnector.getInstance().connect(MyApplication.getAppContext(), true);
                            showLoading(false);
                            if (!connected) {
                                Intent intent = new Intent(VideoPlayActivity.this, WifiListActivity.class);
                                startActivity(intent);
                            }
                        }
                    }).start();
                } else if (info.equals(String.valueOf(-1002))) {
                    Intent intent = new Intent(VideoPlayActivity.this, WifiListActivity.class);
                    startActivity(intent);
                } else if (info.equals(String.valueOf(6))) {
                    Log.d("AdvancedActivity", "WIFIAPP_RET_POWER_OFF_video");
                    Toast.makeText(VideoPlayActivity.this, R.string.string_poweroff, Toast.LENGTH_LONG).show();
                    // The heartbeat is stopped before the error screen opens, with isPoweroff set
                    // to true.
                    SocketHBModel.stopSocketHB();
                    Intent intent = new Intent(VideoPlayActivity.this, ConnectErrorActivity.class);
                    intent.putExtra("isPoweroff", true);
                    startActivity(intent);
                    finish();
                } else if (Util.isContainExactWord(info, "SocketHBModel") && Util.isContainExactWord(info, "on")
                        && !isWifiOrHotspotActive(VideoPlayActivity.this)) {
                    Log.e("ghb", "wifi断了");
                    Intent intent = new Intent(VideoPlayActivity.this, WifiListActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    /**
     * An empty url skips everything, so the player stays idle and onPrepared never runs. Any
     * exception from reset, setDataSource or prepareAsync is only logged, which likewise leaves
     * playback unstarted.
     */
    private void loadVideo(String url, SurfaceHolder videoSH) {
        try {
            if (!"".equals(url)) {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(url);

                mMediaPlayer.prepareAsync();

                mMediaPlayer.setOnPreparedListener(OnPreparedListener);
                mMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
                mMediaPlayer.setOnCompletionListener(OnCompletionListener);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private long totalDuration;// 視頻總時長

    /**
     * Returns true when the active network is Wi-Fi, or otherwise when DeviceConfig reports resume
     * enabled. For example, with mobile data active and resume disabled it returns false; with no
     * active network, only the resume flag counts.
     */
    public static boolean isWifiOrHotspotActive(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean wifiState = false;
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiState = true;
            }
        }

        if (!wifiState && DeviceConfig.getInstance().isResumeEnabled()) {
            wifiState = true;
            Log.e("ghb","hotspotState");
        }

        return wifiState;
    }

    /**
     * Runs on a worker thread because recordStop talks to the device. Only the exact reply
     * "success" sends the stopRecord broadcast and clears the ready flag. Any other reply leaves
     * the device marked ready.
     */
    private void stopRecordingIfNeeded() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean isReady = DeviceConfig.getInstance().isReady();
                if (isReady) {
                    
                    boolean success = "success".equals(NVTKitModel.recordStop());
                    if (success) {
                        Intent it = new Intent("com.philips.GoSure.MyApplication.stopRecord");
                        getApplicationContext().sendBroadcast(it);
                        DeviceConfig.getInstance().setReady(false);
                    }
                }
            }
        }).start();
    }

    /**
     * The intent must carry extras, because getExtras is dereferenced directly. The layout is set
     * before any findViewById, and the Wi-Fi event listener is installed before playback starts.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_play);
        mContext = this;

        mPlayerControlsTop = (RelativeLayout) findViewById(R.id.RelativeLayout2);
        mPlayerControlsBottom = (RelativeLayout) findViewById(R.id.RelativeLayout3);

        NVTKitModel.setWifiEventListener(mEventHandler);

        Bundle extras = getIntent().getExtras();
        playUrl = extras.getString("url");
        mIsLocal = extras.getBoolean("local");
        if (!mIsLocal) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Runs off the main thread, and onDestroy sets mode 1 again for the same
                    // non-local case.
                    NVTKitModel.changeMode(2);
                }
            }).start();

            
        }

        mPlayBtn = (ImageButton) this.findViewById(R.id.button_play);
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
               
                Log.e("PlaybackActivity", "mMediaPlayer is " + mMediaPlayer);

                // A player exists from onCreate onward, so the rebuild branch matters only once it
                // is null. A resume from pause re-posts MSG_UPDATE_SEEK, because the refresh loop
                // stopped when isPlaying turned false.
                if (mMediaPlayer == null) {
                    setupPlayer(playUrl, mContext, mHandler, mVideoSurfaceHolder, null);
                    mPlayBtn.setImageResource(R.drawable.control_pause);
                } else {
                    Log.e("PlaybackActivity",
                            "mMediaPlayer .isPlaying()  " + mMediaPlayer.isPlaying());
                    if (mMediaPlayer.isPlaying()) {
                        // If mPlayer is currently playing it's paused.
                        if (mMediaPlayer != null)
                            mMediaPlayer.pause();
                        mPlayBtn.setImageResource(R.drawable.control_playing);
                    } else {
                        // If mPlayer is currently paused it's started.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.start();
                            Message msg;
                            msg = mHandler
                                    .obtainMessage(1, MSG_UPDATE_SEEK);
                            mHandler.sendMessage(msg);
                        }

                        mPlayBtn.setImageResource(R.drawable.control_pause);
                    }
                }
            }
        });

        mSeekBar = (SeekBar) this.findViewById(R.id.seekBar_videotime);
        if (!mIsLocal){
            // Returning true consumes every touch, so remote videos cannot be dragged. Progress
            // still moves from the update loop.
            mSeekBar.setOnTouchListener(new OnTouchListener() {
    
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("ACETEST", "监听");
                    return true;
                }
            }); 
        }

        mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            // user changes the SeekBar thumb postion or thumb jumps
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                totalDuration = duration;
            }

            // user touches the SeekBar thumb
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // user releases the SeekBar thumb
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Treats progress as a percentage of duration. For example, 40 with duration
                // 120000 gives scale 0.4 and seekTo(48000).
                int val = seekBar.getProgress();// 獲取觸摸停下時的位置
                float scale = val / 100.0f;
                mMediaPlayer.seekTo((int) (scale * duration));
            }
        });

        mCurrentTime = (TextView) findViewById(R.id.textView_time);
        mTotalTime = (TextView) findViewById(R.id.textView_length);

        // Playback is always landscape and full screen.
        setOrientation(true, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mSurfaceview = (SurfaceView) findViewById(R.id.play_surface);
        mVideoSurfaceHolder = mSurfaceview.getHolder();
        // The activity's own callback methods are empty; the surface is attached to the player by
        // the callback that setupPlayer adds.
        mVideoSurfaceHolder.addCallback(this);

        DebugLog.error("url", playUrl);
        // Preparation is asynchronous, so isPlaying is normally still false just after this. The
        // pause icon is then shown ahead of the start in onPrepared.
        setupPlayer(playUrl, mContext, mHandler, mVideoSurfaceHolder, null);
        totalDuration = duration;

        if (mMediaPlayer.isPlaying()) {
            mPlayBtn.setImageResource(R.drawable.control_playing);
        } else {
            mPlayBtn.setImageResource(R.drawable.control_pause);
        }

        // Each tap on the video toggles both control bars and mIsFullScreen together.
        mSurfaceview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mIsFullScreen) {
                    mPlayerControlsTop.setVisibility(View.GONE);
                    mPlayerControlsBottom.setVisibility(View.GONE);
                    mIsFullScreen = false;
                } else {
                    mPlayerControlsTop.setVisibility(View.VISIBLE);
                    mPlayerControlsBottom.setVisibility(View.VISIBLE);
                    mIsFullScreen = true;
                }

            }
        });

        
       
        // Started last, after the player is set up, and runs on its own thread.
        stopRecordingIfNeeded();
    }

    protected void onDestroy() {
        super.onDestroy();

        // Undoes the mode 2 switch from onCreate on a worker thread, for non-local videos only.
        if (!mIsLocal) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    NVTKitModel.changeMode(1);
                }
            }).start();
        }

        DebugLog.info("PlaybackActivity", "Video Stop");

        if (mMediaPlayer != null) {
            // Releasing and nulling the player lets the null checks in mHandler skip any late seek
            // update.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        
        // Removed last so device events stop reaching this activity after it is destroyed.
        NVTKitModel.removeWifiEventListener();
    }

    protected void onPause() {
        super.onPause();

        // Pauses and shows the play icon. onResume does not restart playback, so the user must
        // press play.
        if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPausedByTransientLossOfFocus = true;
            mPlayBtn.setImageResource(R.drawable.control_playing);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    }
