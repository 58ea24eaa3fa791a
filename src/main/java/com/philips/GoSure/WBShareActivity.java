package com.philips.GoSure;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Weibo share and login entry: no Weibo SDK is in the build, so every request
 * ends at once as cancelled (not signed in).
 */
public class WBShareActivity extends Activity {

    public static String shareAction;
    public static Object shareParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
