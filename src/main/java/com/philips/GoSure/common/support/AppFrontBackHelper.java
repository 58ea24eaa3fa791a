/*
 * Reports app-wide foreground and background transitions by counting activities that have started
 * but not yet stopped. Once startMonitoring registers the callbacks, the listener gets
 * onForeground when the count rises from zero to one and onBackground when it falls back to zero.
 * All other lifecycle events are ignored.
 */
package com.philips.GoSure.common.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class AppFrontBackHelper {
    private static String TAG = "AppFrontBackHelper";
    /**
     * Set by startMonitoring; while it is null, transitions are still counted but not reported.
     */
    private FrontBackListener listener;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                // When the app switches between its own activities, the new one starts before the
                // old one stops, so the count stays above zero and no background event fires.
                private int activityStartCount = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    Log.e(TAG, "onActivityStarted activityStartCount:"
                            + activityStartCount);
                    Log.e(TAG, "onActivityStarted activity:"
                            + activity);
                    activityStartCount++;
                    // Only the step from no started activity to one triggers the foreground
                    // callback, passing the activity that started.
                    if (activityStartCount == 0x1) {
                        if (listener != null) {
                            listener.onForeground(activity);
                        }
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Log.e(TAG, "onActivityStopped activityStartCount:"
                            + activityStartCount);
                    Log.e(TAG, "onActivityStopped activity:"
                            + activity);
                    activityStartCount--;
                    // Zero means no started activity remains, so the activity that just stopped is
                    // reported as the one sending the app to the background.
                    if (activityStartCount == 0x0) {
                        if (listener != null) {
                            listener.onBackground(activity);
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

    public void startMonitoring(Application application, FrontBackListener listener) {
        this.listener = listener;
        // Activities already started before this call were never counted, so counting reflects
        // only lifecycle events from here on.
        application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    public interface FrontBackListener {
        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }
}
