/*
 * Reports the SDK's fixed version string, which statistics uploads send as sdk_version, and
 * forwards the global statistics switch.
 */
package com.melsatra.insta360.sdk.render;

import com.melsatra.insta360.sdk.statistics.StatisticsReporter;

public class Version {
    public static String getVersionName(){
        return "2.3.1";
    }

    public static void setStatisticsEnabled(boolean enabled){
        StatisticsReporter.setEnabled(enabled);
    }
}
