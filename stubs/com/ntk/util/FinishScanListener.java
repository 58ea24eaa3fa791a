// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls.
package com.ntk.util;

public interface FinishScanListener {
    /** The camera's address once it answers, or null when the wait ran out. */
    void onDeviceConnect(String ip);
}
