// Stand-in for the umeng social SDK (not served): third-party sign-in is a service that can't be
// had here, so every sign-in is answered with onError, unless a test's own call to setAnswer has
// set the data that the next sign-in completes with.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class UMShareAPI {
    public static final int ACTION_AUTHORIZE = 0;
    public static final int ACTION_DELETE = 1;

    private static final UMShareAPI instance = new UMShareAPI();
    private Map<String, String> answer;

    public static UMShareAPI get(Context context) {
        return instance;
    }

    /** For tests: the next sign-in completes with this data (null: it fails again). */
    public void setAnswer(Map<String, String> data) {
        answer = data;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = answer;
        answer = null;
        if (data != null) {
            listener.onComplete(platform, ACTION_AUTHORIZE, data);
        } else {
            listener.onError(platform, ACTION_AUTHORIZE, new IllegalStateException("third-party sign-in is not available"));
        }
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        // nothing is kept signed in, so there is nothing to remove
        if (listener != null) listener.onComplete(platform, ACTION_DELETE, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // no sign-in screen is started, so no result belongs here
    }
}
