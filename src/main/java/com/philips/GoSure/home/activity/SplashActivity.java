/*
 * Runs the splash screen and picks the first real screen. onCreate sets the layout and registers
 * two receivers. One receiver handles exit and login-success broadcasts. The other watches Wi-Fi
 * state and, on a matching network, runs a blocking device connect on a worker thread, which posts
 * its result to mHandler. startSplashFlow calls autoConnect, which posts a 2-second jump to the
 * resuming or Wi-Fi list screen on the same mHandler. Because every delayed step goes through
 * mHandler, onDestroy can cancel all of them with one removeCallbacksAndMessages call.
 */
package com.philips.GoSure.home.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.DeviceConfig.ConnectionState;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.common.support.PrefsUtils;
import com.philips.GoSure.helper.AdrWifiManager;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.login.activity.LoginActivity;
import com.philips.GoSure.ui.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class SplashActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate. Used as the context for intents and for PrefsUtils reads
     * and writes.
     */
    private Context mContext;
    /**
     * Created in onCreate. The connection receiver unregisters itself only while get() still
     * returns this activity.
     */
    private WeakReference<SplashActivity> mWRActivity;

    private final String tag = "SplashActivity";
    /**
     * Holds the value returned by DeviceConfig getSsid. hasSavedCredentials fills it on each call,
     * and together with savedPassword it decides the autoConnect branch.
     */
    private String securityKey = null;
    private String savedPassword = null;

    /**
     * Results posted by checkDeviceConnection after 200 ms. Message 1 means the device connected,
     * so the app goes home. Message 2 means it did not, so navigateNext picks a screen from the
     * saved username and the locale. A result that arrives once the activity is finishing or
     * destroyed is dropped, since another screen has already been opened.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isRunning || isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // The flag is stored on the DeviceConfig singleton before the screen changes.
                    DeviceConfig.getInstance().setWifiConnected(true);
                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                    finish();
                    break;
                case 2:
                    DeviceConfig.getInstance().setWifiConnected(false);
                    navigateNext();
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Reset to true in onCreate and cleared in onDestroy. Only handleMessage reads it; the
     * Runnables posted by autoConnect and by the receiver do not check it.
     */
    private boolean isRunning = true;

    /**
     * Sets the connection state to UNINIT first, then waits 2000 ms before leaving. If both the
     * SSID and the password are stored, it opens ResumingWifiActivity; otherwise it opens the
     * Wi-Fi list. Both branches are posted on mHandler, so cancelPendingMessages or onDestroy
     * drops them.
     */
    private void autoConnect() {
        DeviceConfig.getInstance().setConnectionState(ConnectionState.UNINIT);
        if (hasSavedCredentials()) {
            // Go to Resuming screen
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Intent in = new Intent(SplashActivity.this, ResumingWifiActivity.class);
                    startActivity(in);
                }
            }, 2000);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoWifiList();
                }
            }, 2000);
        }
    }

    /**
     * Opens the Wi-Fi list and closes the splash, so Back does not return here.
     */
    private void gotoWifiList() {
        Intent intent = new Intent(mContext, WifiListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Acts on the state handed over on registration and on every later network-state broadcast.
     * If the connected SSID contains "PHILIPS", it unregisters itself and schedules a device check
     * after 300 ms. Otherwise it stays registered to wait for the next change.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    DebugLog.error(tag, "mConnectionReceiver:" + networkInfo);
                    // Disconnected or connecting states fall through. The receiver stays
                    // registered until a later broadcast reports a connection.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        WifiInfo wifiInfo = AdrWifiManager.getInstance().getWifiManager()
                                .getConnectionInfo();
                        // The check is a plain substring match on the SSID as WifiManager reports
                        // it, so any network whose name contains the marker anywhere counts.
                        if (wifiInfo != null && wifiInfo.getSSID() != null
                                && wifiInfo.getSSID().contains("PHILIPS")) {
                            // This local shadows the field. If the reference has been cleared,
                            // unregistering is skipped, but the device check below is still
                            // scheduled.
                            SplashActivity mWRActivity = SplashActivity.this.mWRActivity.get();
                            if (mWRActivity != null) {
                                // unregisterReceiver throws if the receiver is no longer
                                // registered. onDestroy also unregisters it, so the exception is
                                // logged and ignored.
                                try {
                                    unregisterReceiver(mConnectionReceiver);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    checkDeviceConnection();
                                }
                            }, 300);
                            DebugLog.error(tag,
                                    "wifiInfo.getSSID() assume ADR:" + wifiInfo.getSSID());
                            // Unregistered above, so a matching network triggers only one
                            // device check.
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * Called from onCreate. It is undone either by the receiver itself after a match or by
     * onDestroy.
     */
    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mConnectionReceiver, filter);
    }

    /**
     * Returns true only when both the SSID and the password are non-null. An empty stored string
     * still counts as saved.
     */
    private boolean hasSavedCredentials() {
        securityKey = null;
        securityKey = DeviceConfig.getInstance().getSsid(this);
        if (securityKey != null) {
            savedPassword = DeviceConfig.getInstance().getPassword(this);
            if (savedPassword != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered to it. Older versions require the sender to hold a signature
     * permission that only this app has.
     */
    private void registerExitReceiver() {
        IntentFilter filterExit = new IntentFilter();
        filterExit.addAction("EXIT_APP");
        filterExit.addAction("LOGIN_SUCCESS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(exitReceiver, filterExit, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(exitReceiver, filterExit,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * DeviceConnector connect blocks, so it runs on a new thread. mHandler was created on the main
     * thread, so its result, 1 for success and 2 for failure, is handled there after 200 ms.
     */
    private void checkDeviceConnection() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean result = DeviceConnector.getInstance().connect(MyApplication.getAppContext(), false);
                if (result) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    mHandler.sendMessageDelayed(msg, 200);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 2;
                    mHandler.sendMessageDelayed(msg, 200);
                }
            }
        }).start();
    }

    private void showSplashLayout() {
        setContentView(R.layout.splash_screen);
    }

    /**
     * Only one combination leads to login: no saved username, with a default locale of language
     * "zh" and country "CN". For example, zh_CN with no username opens LoginActivity. en_CN,
     * zh_TW, or any locale with a saved username opens WifiListActivity.
     */
    private void navigateNext() {
        if (TextUtils.isEmpty(PrefsUtils.getUsername(mContext))) {
            if ("CN".equals(Locale.getDefault().getCountry())) {
                if (Locale.getDefault().getLanguage().equals("zh")) {
                    startActivity(new Intent(mContext, LoginActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(mContext, WifiListActivity.class));
                    finish();
                }
            } else {
                if (Locale.getDefault().getCountry() == null) {
                    if (Locale.getDefault().getLanguage().equals("zh")) {
                        startActivity(new Intent(mContext, LoginActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(mContext, WifiListActivity.class));
                        finish();
                    }
                } else {
                    startActivity(new Intent(mContext, WifiListActivity.class));
                    finish();
                }

            }
        } else {
            startActivity(new Intent(mContext, WifiListActivity.class));
            finish();

        }
    }

    /**
     * Clears every queued message and Runnable on mHandler. That includes the 2-second autoConnect
     * jump, the 300 ms device check and any pending 1 or 2 result.
     */
    @Override
    public void cancelPendingMessages() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window calls let the splash layout draw under a transparent status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        mContext = SplashActivity.this;
        mWRActivity = new WeakReference<>(SplashActivity.this);
        showSplashLayout();
        isRunning = true;
        // Both receivers are registered here, before startSplashFlow runs.
        registerExitReceiver();
        registerConnectionReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This receiver is registered in every onCreate, so it is unregistered here without a
        // guard.
        unregisterReceiver(exitReceiver);
        try {
            // The connection receiver may already have unregistered itself after a match, so a
            // failure here is ignored.
            unregisterReceiver(mConnectionReceiver);
        } catch (Exception e) {
        }
        // Pending navigation is cancelled, and isRunning false makes handleMessage drop any result
        // the worker thread sends afterwards.
        mHandler.removeCallbacksAndMessages(null);
        isRunning = false;
    }

    /**
     * Starts the timed navigation through autoConnect. Nothing moves off the splash until this
     * runs or a receiver fires.
     */
    @Override
    public void startSplashFlow() {
        autoConnect();
    }

    /**
     * EXIT_APP only closes the splash. LOGIN_SUCCESS first stores the "UserName" extra, which
     * navigateNext later reads through PrefsUtils, and then opens the home screen.
     */
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "EXIT_APP":
                    SplashActivity.this.finish();
                    break;
                case "LOGIN_SUCCESS":
                    PrefsUtils.saveUsername(mContext, intent
                            .getStringExtra("UserName"));
                    startActivity(new Intent(mContext, HomeActivity.class));
                    finish();
                    break;
                default:
                    break;
            }
        }

    };
}
