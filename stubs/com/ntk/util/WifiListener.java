// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls.
package com.ntk.util;

public interface WifiListener {
    /** The camera's MAC address once the phone's hotspot is up (null if the camera does not answer). */
    void onWpsCallback(String mac);
}
