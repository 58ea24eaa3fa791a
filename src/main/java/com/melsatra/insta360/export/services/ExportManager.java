/*
 * Submits export jobs to ExportService through start-service intents and relays the service's
 * broadcasts back to callers as EventBus events and OnExportListener callbacks. Each enqueued
 * request is kept in mRequestMap under its generated id. A watchdog (this object's run, posted on
 * mHandler) is rescheduled whenever a broadcast arrives for tracked work. If no finish, error,
 * cancel, progress or running broadcast arrives before the timeout, every tracked request is
 * reported as error 998 and dropped. register must be called before any broadcast is seen, and
 * unregister detaches the receiver.
 */
package com.melsatra.insta360.export.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ExportManager implements Runnable {
    private static final String TAG = "ExportManager";

    private Context mContext;
    private ExportReceiver myReceiver;
    private IntentFilter mIntentFilter;
    /**
     * Synchronized list so listeners can be added or removed from other threads; callers iterate
     * over a copy, so a listener may remove itself inside its callback.
     */
    private List<OnExportListener> mExportListeners = Collections.synchronizedList(new ArrayList<OnExportListener>());
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the manager; watchdog runs and listener callbacks execute on that thread.
     */
    private Handler mHandler = new Handler() ;

    /**
     * Requests still awaiting a terminal broadcast, keyed by id and guarded by locking on the map
     * itself. LinkedHashMap keeps enqueue order, so timeout errors are reported in that order.
     */
    private Map<String, IRequest> mRequestMap = new LinkedHashMap<String, IRequest>() ;

    public void addOnExportListener(OnExportListener listener) {
        mExportListeners.add(listener);
    }

    public void removeExportListener(OnExportListener listener) {
        mExportListeners.remove(listener);
    }

    /**
     * Only prepares the filter and receiver; nothing is received until register is called.
     */
    public ExportManager(Context context) {
        Log.i(TAG, "INIT receiver");
        mContext = context;
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ExportService.ACTION_ERROR);
        mIntentFilter.addAction(ExportService.ACTION_FINISH);
        mIntentFilter.addAction(ExportService.ACTION_PROGRESS);
        mIntentFilter.addAction(ExportService.ACTION_CANCEL);
        mIntentFilter.addAction(ExportService.ACTION_RUNNING);
        myReceiver = new ExportReceiver();

    }

    /**
     * Generates the id and attaches AR metadata and extra data read from the input before the
     * request is serialized into the intent, because the service only sees that serialized copy.
     * The request is tracked after the service is started, and each newly tracked request arms a
     * 5000 ms watchdog.
     */
    public synchronized String enqueue(Request request) {
        Intent intent = new Intent(mContext, ExportService.class);
        request.generateId();

        ISource source = SourceFactory.create(request.getInput());
        request.updateMetadata(ARMetadataRetriever.getInstance().getARMetadata(request.getInput(), source.getType()));
        request.updateExtraData(ExtraDataOperator.getInstace().getData(request.getInput()));

        intent.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_REQUEST);
        intent.putExtra(ExportService.KEY_REQUEST, request);
        mContext.startService(intent);
        com.melsatra.nativeutils.Log.i(TAG, "task add id:" + request.getId());
        addRequestId(request);
        return request.getId();
    }

    /**
     * Same flow as the Request overload but tagged TYPE_TEMPLATE_REQUEST; only template requests
     * have their output file deleted when the watchdog fires.
     */
    public synchronized String enqueue(TemplateRequest request) {
        Intent intent = new Intent(mContext, ExportService.class);
        request.generateId();

        ISource source = SourceFactory.create(request.getInput());
        request.updateMetadata(ARMetadataRetriever.getInstance().getARMetadata(request.getInput(), source.getType()));
        request.updateExtraData(ExtraDataOperator.getInstace().getData(request.getInput()));

        intent.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_TEMPLATE_REQUEST);
        intent.putExtra(ExportService.KEY_TEMPLATE_REQUEST, request);
        mContext.startService(intent);
        com.melsatra.nativeutils.Log.i(TAG, "task add id:" + request.getId());
        addRequestId(request);
        return request.getId();
    }

    /**
     * Only asks the service to cancel; tracking ends when the service answers with a cancel, error
     * or finish broadcast, or when the watchdog fires.
     */
    public synchronized void cancel(String requestID){
        com.melsatra.nativeutils.Log.i(TAG, "task request cancel id:" + requestID);
        Intent intent = new Intent(mContext, ExportService.class);
        intent.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_CANCEL);
        intent.putExtra(ExportService.KEY_ID, requestID);
        mContext.startService(intent);
    }

    public synchronized void cancelAll(){
        com.melsatra.nativeutils.Log.i(TAG, "task request cancelAll ");
        Intent intent = new Intent(mContext, ExportService.class);
        intent.putExtra(ExportService.KEY_TYPE, ExportService.TYPE_CANCEL_ALL);
        mContext.startService(intent);
    }


    /**
     * Without registration, finish and progress broadcasts are lost and each tracked request ends
     * as error 998 once the watchdog fires.
     */
    public void register(){
        Log.i(TAG, "register");
        mContext.registerReceiver(myReceiver, mIntentFilter);
    }

    public void unregister(){
        Log.i(TAG, "unregister");
        mContext.unregisterReceiver(myReceiver);
    }

    /**
     * Replaces every registered listener with this one, unlike addOnExportListener.
     */
    public void setOnExportListener(OnExportListener listener){
        mExportListeners.clear();
        mExportListeners.add(listener);
    }

    /**
     * Watchdog body, run on mHandler's thread when no broadcast rescheduled it in time. Each
     * tracked request gets its template output deleted, an ErrorEvent with code 998 and a direct
     * onError(id, 998), and the map is emptied, so late broadcasts for those ids are ignored by
     * isTracked.
     */
    @Override
    public void run() {
        Log.i(TAG, "time out running .................");

        synchronized (mRequestMap) {
            if (mRequestMap.size() > 0) {
                Map<String, IRequest> timedOut = new LinkedHashMap<String, IRequest>(mRequestMap);
                // Cleared before the loop, so a request enqueued from a callback stays tracked.
                mRequestMap.clear();
                Iterator iterator = timedOut.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    IRequest request = (IRequest) entry.getValue();
                    String id = (String) entry.getKey();

                    deleteFile(request);
                    com.melsatra.nativeutils.Log.e(TAG, "check export service was killed id:" + id + " error:998");
                    EventBus.getDefault().post(new ErrorEvent(id, 998));
                    if (mExportListeners != null) {
                        for (OnExportListener listener : new ArrayList<OnExportListener>(mExportListeners)) {
                            listener.onError(id, 998);
                        }
                    }
                }
            }
        }

    }

    /**
     * Common base holding the request id for every event posted to EventBus.
     */
    static class Event{
        private String mId;

        public Event(String id){
            this.mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static class CompleteEvent extends Event{
        public CompleteEvent(String id) {
            super(id);
        }
    }

    /**
     * The code comes from the KEY_ERROR extra, 0 when absent, or is 998 from the watchdog.
     */
    public static class ErrorEvent extends Event{
        private int mError;

        public ErrorEvent(String id, int error) {
            super(id);
            this.mError = error;
        }

        public int getError() {
            return mError;
        }
    }

    /**
     * Keeps the raw float; listeners receive it truncated to int.
     */
    public static class ProgressEvent extends Event{
        private float mProgress;

        public ProgressEvent(String id, float progress) {
            super(id);
            this.mProgress = progress;
        }

        public float getProgress() {
            return mProgress;
        }
    }

    public static class CancelEvent extends Event{
        public CancelEvent(String id) {
            super(id);
        }
    }

    /**
     * Cancels any pending watchdog and reposts it only while requests are tracked, so each
     * broadcast pushes the deadline back and resolving the last request removes it. Example:
     * progress every second keeps resetting a 2000 ms timer so it never fires; if broadcasts stop,
     * it fires 2000 ms after the last one.
     */
    private synchronized void serviceChecker(int timeout){
        mHandler.removeCallbacks(this);
        synchronized (mRequestMap) {
            if (mRequestMap.size() > 0) {
               mHandler.postDelayed(this, timeout);
            }
        }
    }

    /**
     * A duplicate id is ignored and does not reset the watchdog.
     */
    private void addRequestId(IRequest request){
        synchronized (mRequestMap) {
            if(!mRequestMap.containsKey(request.getId())) {
                mRequestMap.put(request.getId(), request);
                serviceChecker(5000);
            }
        }
    }

    private void removeRequestId(String requestId){
        synchronized (mRequestMap) {
            mRequestMap.remove(requestId);
        }
    }

    /**
     * Filters broadcasts down to requests this manager tracks, dropping ids it never enqueued or
     * has already resolved.
     */
    private boolean isTracked(String requestId){
        synchronized (mRequestMap) {
            return mRequestMap.containsKey(requestId);
        }
    }

    /**
     * Only template requests have an output removed; outputs of plain Request objects are left in
     * place.
     */
    private void deleteFile(IRequest request){
        if (request != null && request instanceof TemplateRequest) {
            File file = new File(((TemplateRequest)request).getOutput());
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Each event for a tracked id re-arms the watchdog with 2000 ms. EventBus posts happen
     * immediately, while listener callbacks are posted to mHandler.
     */
    public class ExportReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(ExportService.ACTION_FINISH)) {
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                if (isTracked(id)) {
                    com.melsatra.nativeutils.Log.i(TAG, "task finish id:" + id);
                    removeRequestId(id);
                    // Reschedules with the shorter 2000 ms timeout, or clears the watchdog if this
                    // was the last tracked request.
                    serviceChecker(2000);

                    EventBus.getDefault().post(new CompleteEvent(id));
                    if (mExportListeners != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (OnExportListener listener : new ArrayList<OnExportListener>(mExportListeners)) {
                                    listener.onComplete(id);
                                }
                            }
                        });
                    }
                }
            }else if(action.equals(ExportService.ACTION_ERROR)){
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                if (isTracked(id)) {
                    final int errorCode = intent.getIntExtra(ExportService.KEY_ERROR, 0);
                    com.melsatra.nativeutils.Log.i(TAG, "task error id:" + id + " error:" + errorCode);

                    removeRequestId(id);
                    serviceChecker(2000);

                    EventBus.getDefault().post(new ErrorEvent(id, errorCode));

                    if (mExportListeners != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (OnExportListener listener : new ArrayList<OnExportListener>(mExportListeners)) {
                                    listener.onError(id, errorCode);
                                }
                            }
                        });
                    }
                }
            } else if (action.equals(ExportService.ACTION_CANCEL)) {
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                if (isTracked(id)) {
                    com.melsatra.nativeutils.Log.i(TAG, "CANCEL TASK!!!! id:" + id);

                    removeRequestId(id);
                    serviceChecker(2000);

                    EventBus.getDefault().post(new ExportManager.CancelEvent(id));
                    if (mExportListeners != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (OnExportListener listener : new ArrayList<OnExportListener>(mExportListeners)) {
                                    listener.onCancel(id);
                                }
                            }
                        });
                    }
                }
            } else if(action.equals(ExportService.ACTION_PROGRESS)) {
                final String id = intent.getStringExtra(ExportService.KEY_ID);
                if (isTracked(id)) {
                    final float progress = intent.getFloatExtra(ExportService.KEY_PROGRESS, 0);

                    Log.i(TAG, "task running id:" + id + " progress:" + progress);
                    // Progress keeps the request tracked and only pushes the deadline back.
                    serviceChecker(2000);

                    EventBus.getDefault().post(new ProgressEvent(id, progress));
                    if (mExportListeners != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (OnExportListener listener : new ArrayList<OnExportListener>(mExportListeners)) {
                                    // The cast truncates, so a progress of 42.9 reaches listeners
                                    // as 42 while ProgressEvent keeps 42.9.
                                    listener.onProgress(id, (int) progress);
                                }
                            }
                        });
                    }
                }
            }else if (action.equals(ExportService.ACTION_RUNNING)){
                // Heartbeat from the service; it carries no id and re-arms the watchdog for all
                // tracked requests.
                serviceChecker(2000);
            }else{
                // Any other action is only logged.
                Log.e(TAG, intent.getAction());
            }
        }
    }
}
