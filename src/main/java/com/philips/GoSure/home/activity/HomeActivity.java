/*
 * Runs the app's main screen: a toolbar, a side drawer, a bottom bar that switches between a video
 * fragment and a photo fragment, and a second bottom bar shown while the toolbar check box is in
 * edit mode. onCreate binds the views, checks the phone's hotspot state, shows the video fragment
 * through initView and sends the phone's date and time to the device on a request thread. When the
 * hotspot is off but a saved preference asks for it, a background thread sets the device up to
 * join the phone's hotspot, waits for it and saves its IP. Every route that reaches the device
 * posts to deviceOpenHandler, which runs onDeviceOpen on the main thread. editMode,
 * currentFragment and fragmentListener are shared by the click, check-change and back-key
 * handlers.
 */
package com.philips.GoSure.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.FinishScanListener;
import com.ntk.util.Util;
import com.ntk.util.WifiAPUtil;
import com.ntk.util.WifiListener;
import com.philips.GoSure.CameraCommands;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.home.HomeLoadListener;
import com.philips.GoSure.home.fragment.PhotoFragment;
import com.philips.GoSure.home.fragment.VideoFragment;
import com.philips.GoSure.home.listener.VideoFragmentListener;
import com.philips.GoSure.home.view.ConfirmDialog;
import com.philips.GoSure.setting.SettingHome920Activity;
import com.philips.GoSure.setting.SettingHomeActivity;
import com.philips.GoSure.request.RequestSendHandler;
import com.philips.GoSure.request.RequestThread;
import com.philips.GoSure.ui.activity.AboutActivity;
import com.philips.GoSure.ui.activity.HelpActivity;
import com.philips.GoSure.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.videolan.libvlc.VideoInterface;

/**
 * Receives check changes of the toolbar edit box, Wi-Fi callbacks, readiness callbacks from the
 * video fragment and video size callbacks through VideoInterface.
 */
public class HomeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        WifiListener, VideoFragmentListener, VideoInterface {
    @Bind(R.id.rg_main_home_bottom)
    RadioGroup mBottomHome;
    @Bind(R.id.rb_main_bottom_video)
    RadioButton mBottomVideo;
    @Bind(R.id.rb_main_bottom_pice)
    RadioButton mBottomPice;
    @Bind(R.id.rg_main_edit_bottom)
    RadioGroup mBottomEdit;
    @Bind(R.id.rb_main_bottom_load)
    RadioButton mBottomLoad;
    @Bind(R.id.rb_main_bottom_delete)
    RadioButton mBottomDelete;
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.toolbar_title)
    TextView mTvToolbarTitle;
    @Bind(R.id.toolbar_right_edit)
    CheckBox mCbToolbarRight;
    @Bind(R.id.drawer_layout)
    DrawerLayout mDrawer;
    @Bind(R.id.ll_bottom_home)
    LinearLayout mBottomLayout;
    @Bind(R.id.cdl_home)
    CoordinatorLayout mHomeLayout;
    @Bind(R.id.tv_drawer_setting)
    TextView mSettingText;
    @Bind(R.id.tv_drawer_help)
    TextView mHelpText;


    /**
     * Assigned in initView; switchFragment uses it, so initView has to run before any fragment
     * switch.
     */
    private android.support.v4.app.FragmentManager fragmentManager;

    private VideoFragment videoFragment;
    private PhotoFragment photoFragment;
    /**
     * The fragment most recently passed to switchFragment, or null before the first switch;
     * onClick, onCheckedChanged and onKeyDown branch on its type.
     */
    private Fragment currentFragment;

    /**
     * Starts at 0, so the first back press always lands in the toast branch of onKeyDown, because
     * the current time minus 0 is far more than 2000 ms.
     */
    private long lastBackPressTime;
    /**
     * Mirrors the toolbar check box; onCheckedChanged writes it and several handlers leave edit
     * mode by clicking the box when it is true.
     */
    private boolean editMode;

    private boolean isHotspotActive = false;
    private boolean settingsEnabled = true;

    private WifiManager wifiManager;
    /**
     * Only the most recently registered listener receives load and edit callbacks; the field can
     * be null, and every use checks for that.
     */
    private HomeLoadListener fragmentListener;
    private Context activityContext;
    private boolean isWaitingForHotspot = false;

    public void setFragmentListener(HomeLoadListener callback) {

        fragmentListener = callback;

    }


    /**
     * Repeats the visibility rule from onStart whenever the device-type broadcast arrives, so the
     * drawer entry follows a device model that is learned after the screen starts. The entry is
     * shown only for language "zh" with country "CN" and the 730I model.
     */
    private BroadcastReceiver deviceTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceConfig.DeviceModel deviceModel = DeviceConfig.getInstance().getDeviceModel();
            View view = findViewById(R.id.tv_drawer_banma);
            String Language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            if (Language.equals("zh") && "CN".equals(country)) {
                if (deviceModel == DeviceConfig.DeviceModel.DEVICE_730I) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            } else {
                view.setVisibility(View.GONE);
            }
        }

    };

    private int retry = 0;

    /**
     * Created on the main thread in onCreate, so each message runs onDeviceOpen on the main thread
     * even when a background thread posts it.
     */
    private Handler deviceOpenHandler;

    /**
     * Every registered listener receives every touch event before normal dispatch; see
     * dispatchTouchEvent.
     */
    private ArrayList<HomeActivity.TouchListener> touchListeners = new ArrayList<HomeActivity.TouchListener>();

    /**
     * Registered in onStart and unregistered in onStop, so the receiver is registered at most once
     * while the activity is visible.
     */
    private void registerDeviceTypeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.GoSure.MyApplication.action_device_type");
        registerReceiver(deviceTypeReceiver, filter);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it keeps onStop from crashing in that case.
        try {
            unregisterReceiver(deviceTypeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the device is reachable. It re-enables the drawer's settings entry and creates a
     * video fragment only if none exists, without showing it.
     */
    private void onDeviceOpen() {
        Log.e("ghb", "onDeviceOpen");
        settingsEnabled = true;
        setSettingEnabled(settingsEnabled);

        if (videoFragment == null) {
            videoFragment = new VideoFragment();
            Log.e("ghb", "onDeviceOpen new VideoFragment");
        }

    }

    /**
     * Needs the fields bound by ButterKnife. It sets up the toolbar and drawer toggle, keeps the
     * edit box invisible, and then shows the video fragment.
     */
    private void initView() {
        Log.e("HomeActivity", "initView");
        mToolbar.setTitle("");
        mTvToolbarTitle.setText(getResources().getString(R.string.toolbar_titel));
        setSupportActionBar(mToolbar);
        mCbToolbarRight.setVisibility(View.INVISIBLE);

        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(HomeActivity.this,
                mDrawer,
                mToolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // A transparent scrim leaves the content undimmed while the drawer opens;
        // setupDrawerListener slides the content aside instead.
        mDrawer.setScrimColor(getResources().getColor(R.color.transparent));
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        mCbToolbarRight.setOnCheckedChangeListener(this);

        fragmentManager = getSupportFragmentManager();
        // setChecked does not fire the click listener, so onClick's video branch does not run and
        // switchFragment is called explicitly below.
        mBottomVideo.setChecked(true);

        if (videoFragment == null) {
            videoFragment = new VideoFragment();
        }

        switchFragment(videoFragment);
    }

    /**
     * addDrawerListener adds this listener next to the toggle set by setDrawerListener in
     * initView, so both receive drawer events.
     */
    private void setupDrawerListener() {
        mDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View changedView, float slideOffset) {
                DebugLog.error("HomeActivity", "onDrawerSlide");

                // The expression reduces to slideOffset. With an offset of 0.5 and a drawer 600 px
                // wide, the content moves 300 px; when the drawer is fully open, it moves the
                // whole width.
                float scaleX = 1.0f - (1.0f - slideOffset);

                // moves the main content along with the opening drawer
                com.nineoldandroids.view.ViewHelper.setTranslationX(mDrawer.getChildAt(0), scaleX * changedView.getMeasuredWidth());
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                DebugLog.error("HomeActivity", "onDrawerOpened");

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                DebugLog.error("HomeActivity", "onDrawerClosed");

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                DebugLog.error("HomeActivity", "onDrawerStateChanged");
            }
        });
    }


    @Override
    public void onWpsCallback(String getMac) {

    }

    /**
     * Leaves edit mode first: performClick unchecks the box, and onCheckedChanged then restores
     * the normal bottom bar before the load button's visibility changes.
     */
    public void setLoadButtonVisible(boolean Visible) {
        if (editMode) {
            mCbToolbarRight.performClick();
        }
        if (Visible) {
            mBottomLoad.setVisibility(View.VISIBLE);
        } else {
            mBottomLoad.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of the two bottom bars is visible after each call.
     */
    private void setBottomEditMode(boolean isEdit) {
        if (isEdit) {
            mBottomHome.setVisibility(View.GONE);
            mBottomEdit.setVisibility(View.VISIBLE);
        } else {
            mBottomHome.setVisibility(View.VISIBLE);
            mBottomEdit.setVisibility(View.GONE);
        }
    }

    /**
     * When enabled, the entry copies the help entry's current colour so both look alike; when
     * disabled, it takes the disabled colour and stops taking clicks.
     */
    private void setSettingEnabled(boolean enabled) {
        if (enabled) {
            mSettingText.setTextColor(mHelpText.getCurrentTextColor());
            mSettingText.setClickable(enabled);
        } else {
            mSettingText.setTextColor(android.support.v4.content.ContextCompat.getColor(HomeActivity.this, R.color.colorButtonDisable));
            mSettingText.setClickable(enabled);
        }
    }

    /**
     * Keeps the instance the fragment reports so later calls reach the same fragment; a null
     * report is ignored.
     */
    @Override
    public void onVideoReady(VideoFragment videoFragment) {
        if (videoFragment != null) {
            this.videoFragment = videoFragment;
        }
    }

    /**
     * A media list tells here whether it has items to edit: the edit box shows only then.
     */
    public void onWifiStateChanged(boolean laststate, boolean onThread) {
        mCbToolbarRight.setVisibility(laststate ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The bottom layout is hidden when enable is true and shown when it is false. When getSupportActionBar() returns
     * null, nothing changes.
     */
    public void setActionBarVisible(boolean enable) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (enable) {
            if (actionBar != null) {
                actionBar.hide();
                mBottomLayout.setVisibility(View.GONE);
            }
        } else {
            if (actionBar != null) {
                actionBar.show();
                mBottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Listeners only observe the event and cannot consume it; whether it was handled still comes
     * from the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        for (HomeActivity.TouchListener listener : touchListeners) {
            listener.handleTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public interface TouchListener {
        void handleTouch(MotionEvent event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (-1 == resultCode) { // RESULT_OK
            Log.e("HomeActivity", "resultCode == RESULT_OK");
        }
    }


    /**
     * Closes the drawer if it is open; otherwise the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {

        handleBack();
    }


    /**
     * Fires on a user tap and on each performClick of the box. The label switches to cancel while
     * editing, and the listener hears the new mode only while the photo fragment is current.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        editMode = isChecked;
        setBottomEditMode(isChecked);

        if (isChecked) {
            mCbToolbarRight.setText(getResources().getString(R.string.common_cancel));
        } else {
            mCbToolbarRight.setText(getResources().getString(R.string.toolbar_right_edit));
        }

        if (fragmentListener != null) {
            if (currentFragment instanceof PhotoFragment) {
                fragmentListener.onLoadStateChanged(editMode);
            }
        }
    }

    /**
     * One handler for every bound click, chosen by view ID; the bottom tabs do nothing when their
     * fragment is already current.
     */
    @OnClick({R.id.rb_main_bottom_video, R.id.rb_main_bottom_pice, R.id.rb_main_bottom_load, R.id.rb_main_bottom_delete,
            R.id.tv_drawer_home, R.id.tv_drawer_setting, R.id.tv_drawer_help, R.id.tv_drawer_about,
            R.id.toolbar_right_edit, R.id.tv_drawer_banma})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rb_main_bottom_video:
                Log.e("ghb", "performclick");
                if (!(currentFragment instanceof VideoFragment)) {
                    if (videoFragment == null) {
                        videoFragment = new VideoFragment();
                    }
                    switchFragment(videoFragment);
                    DebugLog.info("yangas", "video~~~~~~~~~~~~~~~~~");
                }
                break;
            case R.id.rb_main_bottom_pice:
                if (!(currentFragment instanceof PhotoFragment)) {
                    if (photoFragment == null) {
                        photoFragment = new PhotoFragment();
                    }
                    // The photo fragment is shown only when a video fragment exists, because its
                    // "isRecording" argument is read from it. An existing arguments Bundle is
                    // updated in place, since setArguments throws once the fragment is already
                    // added.
                    if (videoFragment != null) {
                        Bundle data = photoFragment.getArguments();
                        if (data == null) {
                            data = new Bundle();
                            data.putBoolean("isRecording", videoFragment.isRecording());
                            photoFragment.setArguments(data);
                        } else {
                            data.putBoolean("isRecording", videoFragment.isRecording());
                        }
                        switchFragment(photoFragment);
                    }
                }
                break;
            // Load and delete forward to the fragment listener's start and end callbacks and do
            // nothing when no listener is registered.
            case R.id.rb_main_bottom_load:
                if (fragmentListener != null) {
                    fragmentListener.onLoadStart();
                }
                break;
            case R.id.rb_main_bottom_delete:
                if (fragmentListener != null) {
                    fragmentListener.onLoadEnd();
                }
                break;
            // Leaves edit mode, shows the video fragment and restores the normal bar. The
            // performClick on the video tab returns to onClick, which then finds the video
            // fragment current and does nothing.
            case R.id.tv_drawer_home:
                if (videoFragment == null) {
                    videoFragment = new VideoFragment();
                }

                if (editMode) {
                    mCbToolbarRight.performClick();
                }
                switchFragment(videoFragment);
                setBottomEditMode(false);
                mBottomVideo.performClick();
                // The drawer is normally open when one of its entries is tapped, so this closes
                // it; if it were closed, the default back behaviour would run instead.
                handleBack();
                break;
            case R.id.tv_drawer_setting:
                // The 920 model gets its own settings screen; every other model uses the common
                // one.
                if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_920) {
                    startActivity(new Intent(this, SettingHome920Activity.class));
                } else {
                    startActivity(new Intent(this, SettingHomeActivity.class));
                }
                handleBack();
                break;
            case R.id.tv_drawer_help:
                startActivity(new Intent(this, HelpActivity.class));
                handleBack();
                break;
            case R.id.tv_drawer_about:
                startActivity(new Intent(this, AboutActivity.class));
                handleBack();
                break;
            case R.id.tv_drawer_banma:
                startActivity(new Intent(this, BanmaGuideActivity.class));
                handleBack();
                break;
            default:
                break;
        }
    }


    /**
     * Written on the hotspot setup thread and read on the same thread by checkDeviceConnect.
     */
    String deviceMac;

    /**
     * With the EXIT extra, the activity finishes before setContentView, so no views are bound.
     * Otherwise deviceOpenHandler is created before checkHotspotState, which may post to it
     * straight away, and ButterKnife.bind runs before initView, which uses the bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.debug("HomeActivity", "onCreate");
        DebugLog.error("liusdd", "HomeActivity onCreate " + this);

        boolean isExit = getIntent().getBooleanExtra(
                "EXIT", false);
        if (isExit) {
            finish();
        } else {
            // The translucent status and navigation flags exist only from API level 19.
            if (Build.VERSION.SDK_INT >= 19) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            setContentView(R.layout.activity_main);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            ButterKnife.bind(this);

            activityContext = this;
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            deviceOpenHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onDeviceOpen();
                }
            };
            checkHotspotState();
            Log.e("HomeActivity", "onCreate_opendevice");
            this.initView();

            setupDrawerListener();
            setSettingEnabled(settingsEnabled);
            // The WifiAPUtil gets this activity as its WifiListener; the instance itself is not
            // stored.
            new WifiAPUtil(HomeActivity.this, this);

            syncDeviceTime();
        }
    }

    /**
     * Reads the local time and formats each part as a string. The month gets 1 added because
     * Calendar months start at 0, and the parts are zero-padded, so month index 2 becomes "03" and
     * hour 9 becomes "09". The date goes through setMovieDate and the time through
     * sendWifiCredentials on a RequestThread, off the main thread.
     */
    private void syncDeviceTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        final String year = Integer.toString(c.get(Calendar.YEAR));
        final String month = String.format("%02d", c.get(Calendar.MONTH) + 1);
        final String day = String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
        final String hour = String.format("%02d", c.get(Calendar.HOUR_OF_DAY));
        final String minute = String.format("%02d", c.get(Calendar.MINUTE));
        final String second = String.format("%02d", c.get(Calendar.SECOND));
        final Runnable r = new Runnable() {

            @Override
            public void run() {

                NVTKitModel.setMovieDate(year, month, day);
                CameraCommands.sendWifiCredentials(hour, minute, second);
            }

        };
        new RequestThread(r).start();
    }

    /**
     * Removes pending poll messages so none run after destruction, then calls quit2 on the
     * RequestSendHandler singleton.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.debug("HomeActivity", "onDestroy");
        if (connectionPollHandler != null) {
            connectionPollHandler.removeCallbacksAndMessages(null);
            connectionPollHandler = null;
        }

        RequestSendHandler.getInstance().quit2();
    }


    /**
     * Back first leaves the video fragment's fullscreen. Otherwise two presses within 2000 ms
     * close the screen: a press at 10000 ms shows the toast, a press at 11500 ms (1500 ms later)
     * finishes, and a press at 12500 ms (2500 ms later) shows the toast again. Returning true
     * keeps the system from also handling the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (currentFragment instanceof VideoFragment && ((VideoFragment) currentFragment).isFullscreen()) {
                ((VideoFragment) currentFragment).setFullscreen(false, 1);
            } else {
                if ((System.currentTimeMillis() - lastBackPressTime) > 2 * 1000) {
                    Toast.makeText(this, R.string.application_exit,
                            Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    this.finish();
                }

            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Calls super.onBackPressed, not this class's override, because the override calls handleBack,
     * and calling it here would recurse without end.
     */
    private void handleBack() {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Lets another screen close an existing instance by starting it again with the EXIT extra set
     * to true.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.debug("HomeActivity", "onNewIntent");
        boolean isExit = intent.getBooleanExtra(
                "EXIT", false);
        if (isExit) {
            finish();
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
     * Sets the drawer entry's visibility by the same locale and model rule as deviceTypeReceiver,
     * then registers that receiver so later broadcasts apply the rule again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DeviceConfig.DeviceModel deviceModel = DeviceConfig.getInstance().getDeviceModel();
        View view = findViewById(R.id.tv_drawer_banma);
        String Language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        if (Language.equals("zh") && "CN".equals(country)) {
            if (deviceModel == DeviceConfig.DeviceModel.DEVICE_730I) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
        registerDeviceTypeReceiver();
    }

    /**
     * The size is forwarded only once a video fragment is known.
     */
    @Override
    public void setSize(int width, int height) {
        if (videoFragment != null) {
            videoFragment.logSize(width, height);
        }
    }

    /**
     * Four cases, by whether the fragment is already added and whether a current fragment exists.
     * currentFragment is updated only after the transaction call, so the fragment passed to
     * transaction.hide is the previous one. The edit box is made invisible for both known fragment
     * types; any other type leaves it unchanged.
     */
    private void switchFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {
            if (currentFragment == null) {
                transaction.add(R.id.ll_main_fragment, fragment);
            } else {
                transaction.hide(currentFragment).add(R.id.ll_main_fragment, fragment);
            }
        } else {

            if (currentFragment == null) {
                transaction.show(fragment);
            } else {
                transaction.hide(currentFragment).show(fragment);
            }
        }

        // commit only schedules the transaction, but currentFragment changes at once, so type
        // checks made right after already see the new fragment.
        transaction.commit();
        currentFragment = fragment;

        if (fragment instanceof VideoFragment) {
            mCbToolbarRight.setVisibility(View.INVISIBLE);

        } else if (fragment instanceof PhotoFragment) {
            mCbToolbarRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Logs the network state carried in the broadcast and the current Wi-Fi state. When connected,
     * SSIDs containing one of three markers are logged as the device's network and all others as
     * other networks.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                final NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                DebugLog.error("NETWORKCHANGE", "=====start receive: ");
                DebugLog.error("NETWORKCHANGE", "networkInfo.getState(): " + state);
                DebugLog.error("NETWORKCHANGE", "networkInfo.isConnected(): " + networkInfo.isConnected());
                NetworkInfo mWiFiNetworkInfo1 = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                DebugLog.error("NETWORKCHANGE", "networkInfo1.getState(): " + mWiFiNetworkInfo1.getState());
                DebugLog.error("NETWORKCHANGE", "networkInfo1.isConnected(): " + mWiFiNetworkInfo1.isConnected());
                DebugLog.error("NETWORKCHANGE", "networkInfo1.isConnectedOrConnecting(): " + mWiFiNetworkInfo1.isConnectedOrConnecting());
                boolean isConnected = false;
                if (state == NetworkInfo.State.CONNECTED) {
                    isConnected = true;
                }
                DebugLog.error("NETWORKCHANGE", "isConnected" + isConnected);

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                DebugLog.error("NETWORKCHANGE", "supState: " + wifiInfo.getSupplicantState() + " ");
                DebugLog.error("NETWORKCHANGE", "=====end receive: ");
                if (networkInfo.isConnected()
                        && null != wifiInfo
                        && null != wifiInfo.getSSID()) {
                    if (wifiInfo.getSSID().contains("NVT")
                            || wifiInfo.getSSID().contains("DOKICAM")
                            || wifiInfo.getSSID().contains("PHILIPS")) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }).start();
                        DebugLog.error("Home", "wifiInfo.getSSID() assume ADR:" + wifiInfo.getSSID());
                    } else {
                        DebugLog.error("Home", "wifiInfo.getSSID() other:" + wifiInfo.getSSID());
                    }
                }
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isOK = true;
                    DebugLog.error("NETWORKCHANGE", "=====start thread: ");
                    int count = 0;
                    while (isOK) {
                        NetworkInfo mWiFiNetworkInfo1 = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                        DebugLog.error("NETWORKCHANGE", "networkInfo.isConnected() in thread: " + mWiFiNetworkInfo1.isConnected() + " ");
                        DebugLog.error("NETWORKCHANGE", "networkInfo.isConnectedOrConnecting() in thread: " + mWiFiNetworkInfo1.isConnectedOrConnecting() + " ");
                        WifiInfo info = wifiManager.getConnectionInfo();
                        SupplicantState supState = info.getSupplicantState();
                        DebugLog.error("NETWORKCHANGE", "supState in thread: " + supState + " ");
                        if (supState.equals(SupplicantState.DISCONNECTED)) {
                            DebugLog.error("mConnectionReceiver", supState + " ");
                            count = count + 1;
                        }

                        DebugLog.error("NETWORKCHANGE", "networkInfo.isConnected() in thread: " + mWiFiNetworkInfo1.isConnected());
                        if (mWiFiNetworkInfo1.isConnected()) {
                            final String deviceInfo = NVTKitModel.devHeartBeat();
                            if (null == deviceInfo) {
                                DebugLog.info("ack_heartbeat", "No heartbeat");
                                DebugLog.info("NETWORKCHANGE", "No heartbeat");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            } else {
                                DebugLog.error("ack_heartbeat", " OK device");
                                DebugLog.info("NETWORKCHANGE", "OK device");
                            }
                        }

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // a single pass only
                        isOK = false;
                    }
                    DebugLog.error("NETWORKCHANGE", "=====end thread: ");
                }
            });
        }

    };


    /**
     * Polls every 300 ms until the connection state is CONNECTED, then posts once to
     * deviceOpenHandler and stops re-posting. onDestroy removes any pending poll.
     */
    private Handler connectionPollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DeviceConfig.getInstance().getConnectionState() == DeviceConfig.ConnectionState.CONNECTED) {
                deviceOpenHandler.sendMessage(deviceOpenHandler.obtainMessage());
            } else {
                connectionPollHandler.sendMessageDelayed(
                        connectionPollHandler.obtainMessage(), 300);
            }
        }
    };

    /**
     * Three outcomes. If the phone hotspot is not disabled, the device is opened at once. If it is
     * disabled and no hotspot was saved, the device is opened only when already connected. If it
     * is disabled and a hotspot was saved, a background thread moves the device onto the phone's
     * hotspot.
     */
    private void checkHotspotState() {
        Util.WIFI_AP_STATE state = NVTKitModel.getWifiApState();


        if (state.equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
            SharedPreferences sharedPreferences = getSharedPreferences("Hotspot", Context.MODE_PRIVATE);
            Boolean isOpenHotspot = sharedPreferences.getBoolean("Hotspot", false);
            if (isOpenHotspot) {
                // Each path below that ends the attempt, whether by dialog, timeout or success,
                // turns the loading state off again.
                showLoading(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // For the 920 model: open a session, send a heartbeat, then send custom
                        // commands 500 ms apart before switching the phone's hotspot on.
                        if(DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_920){
                            NVTKitModel.devAPPSessionOpen();
                            NVTKitModel.devHeartBeat();
                            CameraCommands.customFunctionForCommand("http://192.168.1.254/?custom=1&cmd=3035");
                            String getSSID = NVTKitModel.getWifiApSSID();
                            String getPWD = NVTKitModel.getWifiApPWD();

                            // An SSID that matches the whitespace pattern, or a missing password,
                            // stops the setup with a dialog before the credentials are sent.
                            if (Util.isContainExactWord(getSSID, "\\s") || getPWD == null) {
                                showLoading(false);
                                showHotspotChangeDialog();
                                return;
                            }

                            // SSID and password are joined with ':' and URL-encoded with ':' left
                            // literal. For example, "home" and "abc&1" become "home:abc%261", so a
                            // '&' cannot split the query.
                            CameraCommands.customFunctionForCommand(String.format("http://%s/?custom=1&cmd=%s&str=%s",Util.getDeciceIP(),"3032", Uri.encode(getSSID + ":" + getPWD, ":")));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            CameraCommands.customFunctionForCommand(String.format("http://%s/?custom=1&cmd=%s&par=%d",Util.getDeciceIP(),"3033", 1));

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            CameraCommands.customFunctionForCommand(String.format("http://%s/?custom=1&cmd=%s",Util.getDeciceIP(),"3018"));

                            boolean isAPOK = NVTKitModel.setWifiApEnabled(null, true);
                            DebugLog.error("hotSpot920", "is AP Success " + isAPOK);
                            deviceMac = NVTKitModel.getDeviceMac();
                        }else {

                            NVTKitModel.devAPPSessionOpen();
                            new NVTKitModel(HomeActivity.this);
                            NVTKitModel.devHeartBeat();
                            String getSSID = NVTKitModel.getWifiApSSID();
                            String getPWD = NVTKitModel.getWifiApPWD();

                            // The same check as the 920 path, with a pattern for one or more
                            // whitespace characters.
                            if (Util.isContainExactWord(getSSID, "\\s+") || getPWD == null) {
                                showLoading(false);
                                showHotspotChangeDialog();
                                return;
                            }
                            // Bit 3 of the decimal capability value chooses the hotspot mode. "8"
                            // gives (8 >> 3) & 1 = 1, so isMacHotSpotAble is false; "5" gives 0,
                            // so it is true. A null reply leaves the flag unchanged.
                            String infodd = NVTKitModel.qryDeviceCapForTVOut();
                            if (null != infodd) {
                                int dd = Integer.parseInt(infodd);
                                dd = (dd >> 3) & 0x1;
                                if (dd == 1) {
                                    NVTKitModel.isMacHotSpotAble = false;
                                    Log.e("hotSpot820", "ip hotspot ok");
                                } else {
                                    NVTKitModel.isMacHotSpotAble = true;
                                    Log.e("hotSpot820", "mac hotspot ok");
                                }
                            }

                            deviceMac = NVTKitModel.getDeviceMac();

                            // Sends the credentials, switches the device to station mode and
                            // reconnects, pausing 500 ms after each step; an interruption skips
                            // the steps still left in this block.
                            try {
                                NVTKitModel.send_hotspot_ssid_pwd(NVTKitModel.getWifiApSSID(), NVTKitModel.getWifiApPWD());
                                Thread.sleep(500);
                                NVTKitModel.set_station_mode(true);
                                Thread.sleep(500);
                                NVTKitModel.netReConnect();
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }

                            boolean isAPOK = NVTKitModel.setWifiApEnabled(null, true);
                            DebugLog.error("hotSpot820", "is AP Success " + isAPOK);

                        }

                        // Waits up to 30 000 ms for the device with deviceMac to connect. A null
                        // IP in the callback means the wait timed out.
                        NVTKitModel.checkDeviceConnect(deviceMac, 1000 * 30, new FinishScanListener() {


                            @Override
                            public void onDeviceConnect(String ip) {
                                DebugLog.error("ghb", "connected");
                                // On timeout, the phone's hotspot is switched off again, the
                                // device IP goes back to its default, and the loading state is
                                // cleared on the UI thread.
                                if (ip == null) {

                                    Log.e("hotSpot", "timeout!!");
                                    NVTKitModel.setWifiApEnabled(null, false);
                                    Util.setDeciceIP("192.168.1.254");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showLoading(false);
                                        }
                                    });

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DebugLog.error("hotSpot", "SWITCH FAIL!!");
                                        }
                                    });

                                } else {
                                    // On success, the new IP is saved before anything else, and
                                    // the session is opened on a separate thread that is joined,
                                    // so session and heartbeat finish before loading stops and
                                    // resume is enabled.
                                    saveDeviceIp(ip);

                                    DebugLog.error("hotSpot", "switch to AP mode, device new ip = " + ip);
                                    DebugLog.error("hotSpot", "hotspot connected success");

                                    Thread t = new Thread(new Runnable() {
                                        @Override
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

                                    showLoading(false);
                                    DeviceConfig.getInstance().setResumeEnabled(true);
                                }

                                // Both outcomes end by building a model and posting to
                                // deviceOpenHandler, so the settings entry is re-enabled even
                                // after a timeout.
                                new NVTKitModel(HomeActivity.this);

                                deviceOpenHandler.sendMessage(deviceOpenHandler.obtainMessage());
                            }
                        });

                    }
                }).start();
            } else {
                // Without a saved hotspot and without a connection, nothing is posted here, so
                // onDeviceOpen does not run from this call.
                if (DeviceConfig.getInstance().getConnectionState() == DeviceConfig.ConnectionState.CONNECTED)
                    deviceOpenHandler.sendMessage(deviceOpenHandler.obtainMessage());
            }
        } else {
            deviceOpenHandler.sendMessage(deviceOpenHandler.obtainMessage());
        }

    }

    /**
     * Stores a flag and the IP under "ip" and writes them with commit, which blocks until the
     * write finishes. It then sets Util's device IP so later commands use the new address.
     */
    private void saveDeviceIp(String ip) {
        SharedPreferences sp = this.getSharedPreferences("ip", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ip", true);
        editor.putString("device_ip", ip);
        editor.commit();
        Util.setDeciceIP(ip);
    }

    /**
     * Marshals to the UI thread because the hotspot thread calls this. Confirming does nothing
     * beyond closing, and the confirm button carries the cancel label.
     */
    private void showHotspotChangeDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                    }

                };
                ConfirmDialog dialog = new ConfirmDialog(HomeActivity.this, listener, R.string.string_hotspot_change);
                dialog.setConfirmText(R.string.common_cancel);
                dialog.show();
            }
        });

    }


}
