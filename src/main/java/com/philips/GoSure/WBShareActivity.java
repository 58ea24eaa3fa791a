package com.philips.GoSure;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Weibo share and login entry: no Weibo SDK is in the build, so every request
 * ends at once as cancelled (not signed in), unless a test's own call set answer for the next one.
 */
public class WBShareActivity extends Activity {

    public static String shareAction;
    public static Object shareParams;
    /** For tests: the result the next request ends with (RESULT_OK: signed in). */
    public static int answer = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(answer);
        answer = RESULT_CANCELED;
        finish();
    }
}
