package com.philips.GoSure;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.philips.GoSure.common.support.AppFrontBackHelper;
import com.philips.GoSure.login.model.Session;

/**
 * The application: a static handle for code without a Context, and whether the app is in front.
 */
public class MyApplication extends Application {

    public enum ForegroundState {
        FRONT, BACK
    }

    private static MyApplication instance;
    private ForegroundState foregroundState = ForegroundState.BACK;
    private Session userSession;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered before any activity starts, so the helper's count matches what is visible.
        new AppFrontBackHelper().startMonitoring(this, new AppFrontBackHelper.FrontBackListener() {
            @Override
            public void onForeground(Activity activity) {
                setForegroundState(ForegroundState.FRONT);
            }

            @Override
            public void onBackground(Activity activity) {
                setForegroundState(ForegroundState.BACK);
            }
        });
    }

    public void setForegroundState(ForegroundState state) {
        foregroundState = state;
    }

    /**
     * Null until a login sets one.
     */
    public Session getUserSession() {
        return userSession;
    }
}
