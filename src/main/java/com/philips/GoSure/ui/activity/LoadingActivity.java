/*
 * A splash screen that waits at least 1.5 seconds after loading starts, then routes onward.
 * initLoad records the start time and target, and scheduleNext posts gotoNext after the remaining
 * wait. onStop cancels the pending post and onRestart schedules it again, measured from the
 * original start. gotoNext opens the guide when the stored version differs from the current one,
 * and otherwise opens home or login.
 */
package com.philips.GoSure.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.common.support.ActivityNavigator;
import com.philips.GoSure.common.support.AppUtils;
import com.philips.GoSure.common.support.PrefsUtils;

public class LoadingActivity extends FragmentActivity {

    protected Handler handler = new Handler();
    private long startTime;
    private long scheduleTime;
    private final int typeNone = 0;
    private final int typeOne = 1;
    private final int typeTwo = 2;
    private final int typeUnset = -1;
    private int targetType = typeNone;

    private void initLoad() {
        startTime = SystemClock.elapsedRealtime();
        if (MyApplication.getInstance().getUserSession() == null) {
            targetType = typeOne;
        } else {
            targetType = typeOne;
        }
        scheduleNext();
    }

    // the splash stays visible for at least 1.5 seconds
    private void scheduleNext() {
        scheduleTime = SystemClock.elapsedRealtime();
        // For example, 400 ms after start the delay is 1100. After 2000 ms it would be -500, so it
        // is clamped to 0 and runs at once.
        long delay = 1500 - (scheduleTime - startTime);
        if (delay < 0) {
            delay = 0;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoNext();
            }
        }, delay);
    }

    private void gotoNext() {
        // Nothing happens when the target is typeUnset.
        if (targetType != typeUnset) {
            // The default 0 makes a first launch count as a version change unless the version code
            // itself is 0.
            long lastVer = PrefsUtils.getPreferences(LoadingActivity.this).getLong("lastVersion", 0);
            int curVer = AppUtils.getVersionCode(this);
            if (lastVer != curVer) {
                // Saving before navigating means the guide appears once for each new version.
                PrefsUtils.getPreferences(LoadingActivity.this).edit().putLong("lastVersion", curVer).apply();
                ActivityNavigator.openGuide(this, targetType);
            } else {
                if (targetType == typeOne) {
                    ActivityNavigator.openHome(this);
                } else if (targetType == typeTwo) {
                    ActivityNavigator.openLogin(this);
                }
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        initLoad();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        scheduleNext();
    }

    @Override
    protected void onStop() {
        // Dropping every pending runnable keeps a stopped splash from navigating; onRestart posts
        // a new one.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

}
