package com.philips.GoSure.common.support;

import android.app.Activity;

/**
 * Sizes of the system's screen decorations.
 */
public class ScreenUtils {

    /**
     * The status bar height in pixels, 0 when the system does not say.
     */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
