/*
 * Loads the package's native libraries at most once per process. The lock makes concurrent static
 * initializers, such as those of Muxing, NativeFisheyeRenderer and PanoInfo, wait for a single
 * load.
 */
package com.melsatra.arcompose;

import com.melsatra.nativeutils.Log;

public class NativeLibsLoader {
    private static final String TAG = "NativeLibsLoader";
    private static final Object mSyncObject = new Object();
    private static boolean mLoaded;

    public static void load() {
        synchronized (mSyncObject) {
            if (!mLoaded) {
                Log.i(TAG, "load arcompose native libs");
                // Libraries load in this fixed order, ending with arcompose. If any load throws,
                // mLoaded stays false and a later call retries from the start.
                System.loadLibrary("c++_shared");
                System.loadLibrary("native_utils");
                System.loadLibrary("yuv");
                System.loadLibrary("apeg");
                System.loadLibrary("turbojpeg");
                System.loadLibrary("arypto");
                System.loadLibrary("asl");
                System.loadLibrary("arffmpeg");
                System.loadLibrary("arcompose");
                mLoaded = true;
                Log.i(TAG, "arcompose native libs loaded");
            }
        }
    }
}
