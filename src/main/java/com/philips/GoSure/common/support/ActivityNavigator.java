/*
 * Starts app screens from a given activity, passing every start through a shared 500 ms debounce
 * so that repeated taps inside that window start nothing. The debounce time lives in static
 * fields, so a tap accepted by one open method also blocks the others.
 */
package com.philips.GoSure.common.support;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.philips.GoSure.R;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.login.activity.LoginActivity;
import com.philips.GoSure.ui.activity.GuideActivity;

public class ActivityNavigator {
    private static long currentTime;
    private static long lastClickTime;

    public static void openLogin(Activity activity) {
        Intent startIntent = new Intent(activity, LoginActivity.class);
        startIfAllowed(activity, startIntent);
        // The transition override runs even when the debounce suppressed the start.
        activity.overridePendingTransition(R.animator.login_in_animator,
                R.animator.login_out_animator);
    }

    public static void openGuide(Activity activity, int pageType) {
        Intent startIntent = new Intent(activity, GuideActivity.class);
        startIntent.putExtra("pageType", pageType);
        startIfAllowed(activity, startIntent);
    }

    private static void startIfAllowed(Activity activity, Intent intent) {
        if (!isFastClick()) {
            activity.startActivity(intent);
        }
    }

    /**
     * Returns false and stores the time only when more than 500 ms have passed since the last
     * accepted call, e.g. last 1000 and now 1400 gives true, while now 1501 gives false and moves
     * the mark to 1501.
     */
    private static boolean isFastClick() {
        currentTime = SystemClock.elapsedRealtime();
        if ((currentTime > lastClickTime)
                && (currentTime - lastClickTime > 500L)) {
            lastClickTime = currentTime;
            return false;
        }
        return true;
    }

    public static void openHome(Activity activity) {
        Intent startIntent = new Intent(activity, HomeActivity.class);
        if (!isFastClick()) {
            activity.startActivity(startIntent);
            // The caller is finished only when the start actually went through.
            activity.finish();
        }
    }
}
