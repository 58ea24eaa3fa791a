/*
 * Runs export tasks in the background, fed by start-service intents whose KEY_TYPE selects submit,
 * template submit, cancel or cancel-all. Tasks live in mTaskMaps under their request id and run on
 * a sequential single-thread executor or, for separate requests, a two-thread pool. A checker
 * thread started with a request broadcasts ACTION_RUNNING as a heartbeat while tasks remain. Back
 * on the main thread, it then either restarts for newly queued tasks or stops foreground mode and
 * the service. Uncaught exceptions in any thread of the process are logged and end the process.
 */
package com.melsatra.insta360.export.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.insta360.exporter.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExportService extends Service implements Runnable, Thread.UncaughtExceptionHandler {

    static final String TAG = "ExportService";


    /**
     * Intent extra keys and broadcast actions shared with ExportManager, which builds the intents
     * and filters on these actions.
     */
    static final String KEY_ID = "id";
    static final String KEY_TYPE = "type";
    static final String KEY_REQUEST = "request";
    static final String KEY_TEMPLATE_REQUEST = "template_request";
    static final String KEY_ERROR = "error";
    static final String KEY_PROGRESS = "progress";


    static final String ACTION_FINISH = "com.melsatra.insta360.export.FINISH";
    static final String ACTION_ERROR = "com.melsatra.insta360.export.ERROR";
    static final String ACTION_PROGRESS = "com.melsatra.insta360.export.PROGRESS";
    static final String ACTION_RUNNING = "com.melsatra.insta360.export.RUNNING";
    static final String ACTION_CANCEL = "com.melsatra.insta360.export.CANCEL";


    /**
     * Values of KEY_TYPE; a missing type reads as 0 and matches no case.
     */
    static final int TYPE_REQUEST = 1002;
    static final int TYPE_CANCEL = 1003;
    static final int TYPE_CANCEL_ALL = 1004;
    static final int TYPE_TEMPLATE_REQUEST = 1005;

    protected Thread.UncaughtExceptionHandler mLastDefaultHandler;

    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();  //顺序线程池
    private ExecutorService mMultiThreadExecutor = Executors.newFixedThreadPool(2);     //多线程池

    /**
     * Tasks still known to the service, keyed by request id. The map itself is handed to each
     * task, and the checker loop runs only while it is non-empty.
     */
    private ConcurrentHashMap<String, ITask> mTaskMaps = new ConcurrentHashMap<String, ITask>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleRequest(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleRequest(Intent intent) {
        int type = intent.getIntExtra(KEY_TYPE, 0);
        Log.d(TAG, "onStartCommand type:" + type);
        switch (type) {
            case TYPE_REQUEST:
                Request request = (Request) intent.getSerializableExtra(KEY_REQUEST);
                if (request != null) {
                    ExportTask task = new ExportTask(this, mTaskMaps, request);
                    mTaskMaps.put(request.getId(), task);
                    if(request.isSeparate()){
                        mMultiThreadExecutor.execute(task);
                    }else {
                        mSingleThreadExecutor.execute(task);
                    }
                }
                // Called even when the request failed to deserialize; the null check inside then
                // skips starting the checker.
                startTaskChecker(request);
                break;

            case TYPE_TEMPLATE_REQUEST:
                TemplateRequest templateRequest = (TemplateRequest) intent.getSerializableExtra(KEY_TEMPLATE_REQUEST);
                if (templateRequest != null) {
                    TemplateTask task = new TemplateTask(this, mTaskMaps, templateRequest);
                    mTaskMaps.put(templateRequest.getId(), task);
                    // Template tasks always run on the sequential executor, never the pool.
                    mSingleThreadExecutor.execute(task);
                }
                startTaskChecker(templateRequest);
                break;

            case TYPE_CANCEL:
                String idCancel = intent.getStringExtra(KEY_ID);
                // An empty or unknown id cancels nothing, yet the checker is still started so the
                // service can stop if no tasks remain.
                ITask cancelTask = TextUtils.isEmpty(idCancel) ? null : mTaskMaps.get(idCancel);
                if(cancelTask != null) {
                    cancelTask.cancel();
                }
                startTaskChecker();
                break;

            case TYPE_CANCEL_ALL:
                Iterator iterator = mTaskMaps.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ITask task = (ITask) entry.getValue();

                    if(task != null) {
                        task.cancel();
                    }
                }

                startTaskChecker();
                break;

        }
    }

    /**
     * Counts checker iterations to space out heartbeats.
     */
    private int mTimeCounter = 0;
    private Thread mTaskChecker;
    private Handler mUIHandler;

    private void sendRunning(){
        Intent intent = new Intent();
        intent.setAction(ACTION_RUNNING);
        // Restricting the broadcast to this package keeps the heartbeat inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Uses the request's title and content, falling back to the app label and a string resource
     * when they are null. The process id serves as the notification id.
     */
    private void showNotification(IRequest request) {
        if (request.isForegroundTask()) {
            String title = request.notificationTitle() == null ? getApplicationName() : request.notificationTitle();
            String content = request.notificationContent() == null ? getString(R.string.libs_export_content) : request.notificationContent();
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(title).setContentText(content).setSmallIcon(R.raw.black).build();
            this.startForeground(android.os.Process.myPid(), notification);
        }
    }

    private void startTaskChecker() {
        if (mUIHandler != null && mTaskChecker == null) {
            mTaskChecker = new Thread(this);
            mTaskChecker.start();
        }
    }

    /**
     * Starts the checker and shows the notification only when no checker is running, so a request
     * queued during an active run leaves the current notification unchanged. mUIHandler is null
     * before onCreate and after onDestroy.
     */
    private void startTaskChecker(IRequest request) {
        if (mUIHandler != null && request != null && mTaskChecker == null) {
            mTaskChecker = new Thread(this);
            mTaskChecker.start();
            showNotification(request);
        }
    }

    // 在 UI 线程
    private void stopTaskChecker() {
        // Clearing mTaskChecker on the main thread orders it with startTaskChecker, which also
        // runs there from onStartCommand. A task added after the loop ended is picked up by the
        // restart here instead of the service stopping.
        if (mUIHandler != null) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTaskChecker = null;
                    if (!mTaskMaps.isEmpty()) {
                        startTaskChecker();
                        return;
                    }
                    ExportService.this.stopForeground(true);
                    ExportService.this.stopSelf();
                }
            });
        }
    }

    @Override
    public void run() {
        // Sends one ACTION_RUNNING every fourth 240 ms sleep (counter 0, 4, 8...), so about every
        // 960 ms, well within the 2000 ms and 5000 ms timeouts the manager waits for.
        while (mTaskMaps.size() > 0) {
            try {
                if(mTimeCounter++ % 4 == 0 ) {
                    sendRunning();
                }
                Thread.sleep(240);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        stopTaskChecker();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mUIHandler = new Handler();
        com.melsatra.nativeutils.Log.d(TAG, "onCreate");

        handleUncaughtException();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets already-submitted tasks finish but refuses new ones; clearing the map
        // makes a running checker loop exit.
        mSingleThreadExecutor.shutdown();
        mMultiThreadExecutor.shutdown();
        mTaskMaps.clear();
        mTaskChecker = null;
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            mUIHandler = null;
        }
        com.melsatra.nativeutils.Log.d(TAG, "onDestroy");
    }

    /**
     * Replaces the process-wide default handler, keeping the previous one in mLastDefaultHandler.
     */
    protected void handleUncaughtException() {
        mLastDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        ex.printStackTrace(pw);
        String err = sw.toString();
        err += " Thread:" + thread.getName();
        com.melsatra.nativeutils.Log.e("xym", "exception :" + err);
        System.exit(0);
    }

    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

}
