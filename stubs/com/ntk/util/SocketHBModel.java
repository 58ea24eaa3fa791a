// Stand-in for the camera vendor's SDK (com.ntk), written from the app's calls: the heartbeat that
// watches the link to the camera.
package com.ntk.util;

import com.ntk.nvtkit.NVTKitModel;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class SocketHBModel {
    static final int INTERVAL_MS = 2000;
    private static Thread beat;

    /**
     * Sends a heartbeat every INTERVAL_MS until stopped. A camera that stops answering is reported
     * once to the Wi-Fi event listener, as "-1001" (socket timeout) or "-1002" (no connection), and
     * the heartbeat ends.
     */
    public static synchronized void startSocketHB() {
        stopSocketHB();
        beat = new Thread(new Runnable() {
            @Override
            public void run() {
                beat(Thread.currentThread());
            }
        }, "SocketHBModel");
        beat.start();
    }

    public static synchronized void stopSocketHB() {
        if (beat != null) {
            beat.interrupt();
        }
        beat = null;
        NVTKitModel.isHeartbeat = false;
    }

    private static void beat(Thread self) {
        while (true) {
            String lost = null;
            try {
                NVTKitModel.heartBeat();
            } catch (SocketTimeoutException e) {
                lost = "-1001";
            } catch (IOException e) {
                lost = "-1002";
            }
            synchronized (SocketHBModel.class) {
                if (beat != self) {
                    return;
                }
                NVTKitModel.isHeartbeat = lost == null;
                if (lost != null) {
                    beat = null;
                    NVTKitModel.post(lost);
                    return;
                }
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
