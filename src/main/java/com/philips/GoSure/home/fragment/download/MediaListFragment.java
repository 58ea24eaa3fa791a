/*
 * Loads a list of records and keeps it fresh while the fragment is active. A full load shows the
 * loading dialog and runs scanItems on the loader; the result is stored and onLoaded is called on
 * the UI thread. While active, a handler message every 60 seconds restarts the loader and queues
 * the next message. Pausing or hiding pauses the loader and drops pending messages. A
 * format-finished broadcast, or a change of device model, turns the next activation into a full
 * reload.
 */
package com.philips.GoSure.home.fragment.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.image.cache.RecordItem;
import com.philips.GoSure.request.RequestThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A helper class that handles loading items and refreshing items
 */
public abstract class MediaListFragment extends DownloadFragment {
    private ArrayList<RecordItem> items = new ArrayList<RecordItem>();
    /**
     * The model the current list was loaded for; it is replaced in onCreateView and compared in
     * onActive.
     */
    protected DeviceConfig.DeviceModel deviceType = DeviceConfig.DeviceModel.DEVICE_820;
    /**
     * Held weakly; once the callback is collected, onResume treats it as not ready.
     */
    private WeakReference<RefreshCallback> listener;
    public interface RefreshCallback {
        boolean isReady();
    }

    /**
     * Each message reloads and queues the next one, giving a reload every 60000 ms until
     * cancelTimeout clears the queue.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            restartLoader();
            scheduleTimeout();
        }

    };

    public void setCallback(RefreshCallback callback) {
        listener = new WeakReference<RefreshCallback>(callback);
    }

    protected void setItems(ArrayList<RecordItem> items) {
        synchronized (this.items) {
            this.items = items;
        }
    }

    public abstract void refresh();

    public abstract void onDataChanged(boolean boo);

    protected abstract ArrayList<RecordItem> scanItems(boolean param);

    public abstract void onSelected();

    public void setEditMode(boolean mode, boolean animation) {
        editMode = mode;
        // Only a HomeActivity host is told of the new mode.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).onWifiStateChanged(
                    editMode, animation);
        }
    }

    protected abstract void onLoaded();

    public abstract void reset();

    protected void scheduleTimeout() {
        // 60 * 1000 = 60000 ms, one minute.
        handler.sendMessageDelayed(handler.obtainMessage(), 60 * 1000);
    }

    protected void startLoading(boolean animation) {
        // The dialog opened here is closed by the loader's own setLoading(false) after the scan.
        setLoading(true);
        getLoader().start();
    }

    protected void cancelTimeout() {
        // A null token removes every pending message of this handler, so no further reload is
        // queued.
        handler.removeCallbacksAndMessages(null);
    }

    private boolean needRefresh = false;
    public void setNeedRefresh(boolean boo) {
        needRefresh = boo;
    }

    private RequestThread loader = new RequestThread(new Runnable() {

        @Override
        public void run() {
            // Every scan gets false. The result is dropped if the activity is gone by the time the
            // scan ends.
            final ArrayList<RecordItem> list = scanItems(false);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The dialog is closed before the list is replaced, and onLoaded sees the
                        // new items.
                        setLoading(false);
                        setItems(list);
                        onLoaded();
                    }

                });
            }
        }

    });
    private boolean created = false;
    protected RequestThread getLoader() {
        return loader;
    }

    protected ArrayList<RecordItem> getItems() {
        synchronized (items) {
            return items;
        }
    }

    protected void restartLoader() {
        // Unlike startLoading, this shows no loading dialog.
        getLoader().start();
    }

    public void onInactive() {
        setVisible(false);
        getLoader().pauseRequest();
        cancelTimeout();
    }

    public void onActive() {
        setVisible(true);
        // A format broadcast forces a reset and a full load. Otherwise a changed device model
        // triggers a full load, and an unchanged model only a quiet restart.
        if (needRefresh) {
            needRefresh = false;
            reset();
            startLoading(false);
        } else {
            if(deviceType != DeviceConfig.getInstance().getDeviceModel()){
                deviceType = DeviceConfig.getInstance().getDeviceModel();
                startLoading(false);
            }else{
                restartLoader();
            }

        }
        // Each path ends by queueing the next periodic reload.
        scheduleTimeout();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.philips.GoSure.MyApplication.format_finish");
        Activity activity = getActivity();
        if (activity != null) {
            // Skipped when no activity is attached; in that case the unregister in onDestroy
            // throws and is caught.
            activity.registerReceiver(receiver, intentFilter);
        }
    }
    private boolean editMode;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.philips.GoSure.MyApplication.format_finish".equals(intent.getAction())) {
                setNeedRefresh(true);
            }
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        startLoading(false);
        created = true;
        deviceType = DeviceConfig.getInstance().getDeviceModel();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onInactive();
            // a list left for another tab leaves edit mode, as the photo screen does when hidden
            onDataChanged(false);
        } else {
            onActive();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onInactive();
    }

    @Override
    public void onResume() {
        super.onResume();
        RefreshCallback refreshCallback = null;
        boolean ready = false;
        if (listener != null && (refreshCallback = listener.get()) != null) {
            ready = refreshCallback.isReady();
        }
        // The first resume after onCreateView only queues the timeout, since onCreateView already
        // started loading. Later resumes reactivate only when the fragment is visible, the
        // callback is ready and the device is connected.
        if (created) {
            created = false;
            scheduleTimeout();
        } else if (!isHidden() && ready
                && DeviceConfig.getInstance().getConnectionState() == DeviceConfig.ConnectionState.CONNECTED) {
            onActive();
        }
    }
}
