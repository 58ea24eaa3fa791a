/*
 * Sends usage statistics over HTTP: recorded events, viewed sources with their durations, and
 * crash logs saved by CrashHandler. Public record methods post messages to a Handler on the thread
 * that built the reporter. handleMessage turns each message into an asynchronous OkHttp form POST
 * carrying the package name, app version and SDK version. A static enabled flag, shared by all
 * instances, gates both posting and handling; Version.setStatisticsEnabled switches it, and listed
 * packages turn it off.
 */
package com.melsatra.insta360.sdk.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class StatisticsReporter {
    /**
     * Keeps one CrashHandler per thread id, although each handler replaces the process-wide
     * default rather than one thread's handler.
     */
    private HashMap<Long, CrashHandler> crashHandlers = null;
    private Handler handler = null;
    private static final String[] disabledPackages = {
        "com.melsatra.insta360.stereo",
        "com.insta360.explore",
        "com.melsatra.insta360nano",
        "com.melsatra.insta360air"
    };
    private Context context = null;
    private NetworkState networkState = null;
    private String appVersion = null;
    /**
     * This flag is static, so a value set by one instance or by setEnabled applies to every
     * instance and to later constructions.
     */
    private static boolean enabled = true;

    public StatisticsReporter(Context context) {
        try {
            String packageName = context.getPackageName();
            // A listed package turns statistics off for the whole process, and only setEnabled
            // turns them back on.
            if (Arrays.asList(disabledPackages).contains(packageName)) {
                enabled = false;
            }
            this.context    = context;
            crashHandlers   = new HashMap<Long, CrashHandler>();
            // This runs after the package check, so for listed packages the network services are
            // never initialised.
            networkState    = new NetworkState(context, enabled);
            // The no-argument Handler binds to the constructing thread's Looper and throws on a
            // thread that has none. The catch then leaves handler null, and every record method
            // does nothing.
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // enabled is checked again when a message is delivered, so messages queued
                    // before setEnabled(false) are dropped.
                    if(enabled == false)    return;
                    switch (msg.what) {
                        case Const.MSG_UPLOAD_LOGS:
                            String action = (String)msg.obj;
                            uploadAction(action);
                            break;
                        case Const.MSG_UPLOAD_CRASH_LOGS:
                            File[] crashLogs = (File[])msg.obj;
                            // Each file goes out in its own request.
                            if (crashLogs != null && crashLogs.length > 0) {
                                for (int i = 0; i < crashLogs.length; ++i) {
                                    uploadCrashFile(crashLogs[i]);
                                }
                            }
                            break;
                        case Const.MSG_UPLOAD_VIEW_RECORD:
                            String url = (String)msg.obj;
                            // The duration arrives in arg1, already cut down to an int by
                            // recordSource.
                            int duration = msg.arg1;
                            uploadViewRecord(url, duration);
                            break;
                    }
                }
            };
        } catch(Throwable t) {
        }
    }

    /**
     * Adding the .ing suffix marks a file as in flight, so a later listing skips it instead of
     * uploading it twice.
     */
    private synchronized void uploadCrashFile(File file) {
        try{
            if (file != null && file.exists() && networkState != null && networkState.isNetworkAvailable()) {
                if (file.getAbsolutePath().toLowerCase().endsWith(".ing")) {
                    return;
                }
                File tempLogFile = new File(file.getAbsolutePath() + ".ing");
                // If the rename fails, the file is uploaded under its original name, and a later
                // failure leaves it as it is.
                if (!file.renameTo(tempLogFile)) {
                    tempLogFile = file;
                }
                final File logFile = tempLogFile;
                // The file is read after the rename, so the content comes from the .ing file.
                String error_content = readFile(logFile);
                RequestBody params = new FormBody.Builder()
                    .add("app_name", getAppPackage())
                    .add("app_version", getAppVersion())
                    .add("sdk_version", getSdkVersion())
                    .add("error_content", error_content)
                    .build();
                String url = Const.HTTP_API_BASE + Const.API_LOG_EXCEPTION;
                // The callback runs later on an OkHttp thread, after this synchronized method has
                // returned.
                post2(url, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if(logFile.getAbsolutePath().toLowerCase().endsWith(".ing")){
                            // Stripping .ing from the original path gives the original name, and
                            // the in-flight file is renamed back to it.
                            File logSource = new File(file.getAbsolutePath().replace(".ing",""));
                            logFile.renameTo(logSource);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // The body is closed whatever the status, which releases the connection.
                        if(response != null && response.body() != null){
                            response.body().close();
                        }
                        // Only a successful response deletes the log; any other status restores
                        // the original name so a later upload can retry.
                        if(response != null && response.isSuccessful()){
                            if(logFile != null && logFile.exists()){
                                logFile.delete();
                            }
                        } else if(logFile.getAbsolutePath().toLowerCase().endsWith(".ing")){
                            logFile.renameTo(file);
                        }
                    }
                });
            }
        } catch(Throwable t) {
            // If the rename succeeded but building or sending the request then threw, the file is
            // restored to its original name.
            if (file != null) {
                File ingFile = new File(file.getAbsolutePath() + ".ing");
                if (ingFile.exists() && !file.exists()) {
                    ingFile.renameTo(file);
                }
            }
        }
    }

    private void uploadViewRecord(String url, int duration) {
        try{
            if (networkState != null && networkState.isNetworkAvailable()) {
                RequestBody params = new FormBody.Builder()
                    .add("app_name", getAppPackage())
                    .add("app_version", getAppVersion())
                    .add("sdk_version", getSdkVersion())
                    .add("url", url)
                    .add("duration", String.valueOf(duration))
                    .build();
                // The url parameter is reused for the endpoint only after its value has been added
                // to the form.
                url = Const.HTTP_API_BASE + Const.API_LOG_VIEWING;
                post2(url, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if(response != null && response.body() != null){
                            response.body().close();
                        }
                    }
                });
            }
        } catch(Throwable t) {
        }
    }

    private void post2(String url, RequestBody postBody, Callback callback) {
        // A new OkHttpClient is built for every request; enqueue returns at once, and the callback
        // runs on OkHttp's dispatcher thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
            .url(url)
            .post(postBody)
            .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    public static void setEnabled(boolean isEnabled){
        enabled = isEnabled;
    }

    private String readFile(File file)
    {
        String res = null;
        if(file != null && file.exists()){
            res = "";
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                // The whole file is expected to fit in one read sized by available(); if an
                // exception occurs after opening, the result stays the empty string.
                int length = fin.available();
                byte[] buffer = new byte[length];
                fin.read(buffer);
                res = new String(buffer, "UTF-8");
                fin.close();
            } catch(Exception e){
                e.printStackTrace();
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return res;
    }

    private void uploadAction(String action) {
        try{
            if (networkState != null && networkState.isNetworkAvailable()) {
                RequestBody params = new FormBody.Builder()
                    .add("app_name", getAppPackage())
                    .add("app_version", getAppVersion())
                    .add("sdk_version", getSdkVersion())
                    .add("action", action)
                    .build();
                String url = Const.HTTP_API_BASE + Const.API_LOG_ACTION;
                post2(url, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response){
                        if(response != null && response.body() != null){
                            response.body().close();
                        }
                    }
                });
            }
        } catch(Throwable t) {
        }
    }

    private String getAppPackage() {
        return context.getPackageName();
    }

    private String getAppVersion() {
        // The version is cached once found; if the package lookup fails it stays null and is
        // looked up again on the next call.
        if(appVersion == null){
            PackageManager pm =context.getPackageManager();
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if(pi != null){
                appVersion = pi.versionName;
            }
        }
        return appVersion;
    }

    private String getSdkVersion() {
        return Version.getVersionName();
    }

    public void release() {
        try {
            // Clearing the map does not uninstall the CrashHandlers already registered with
            // Thread.
            if(crashHandlers != null){
                crashHandlers.clear();
                crashHandlers = null;
            }
            if(handler != null){
                // Drops any queued messages, and once handler is null every record method becomes
                // a no-op.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            context = null;
            if (networkState != null){
                networkState.release();
                networkState = null;
            }
        } catch (Throwable t) {
        }
    }

    public void recordEvent(String action) {
        if(handler != null && enabled == true){
            Message msg = Message.obtain(handler, Const.MSG_UPLOAD_LOGS, action);
            handler.sendMessage(msg);
            // Each recorded event also schedules an upload of any saved crash logs.
            uploadCrashLogs();
        } else {
            Insta360Log.i("", "statistic disabled!!!");
        }
    }

    public void recordSource(String url, long time) {
        if(handler != null && enabled == true){
            Message msg = Message.obtain(handler, Const.MSG_UPLOAD_VIEW_RECORD, url);
            // Casting the long to int keeps only its low 32 bits, so any value above
            // Integer.MAX_VALUE wraps.
            msg.arg1 = (int)time;
            handler.sendMessage(msg);
        }
    }

    public void uploadCrashLogs() {
        if(handler != null && enabled == true){
            // The directory listing is taken on the calling thread and passed to the handler as
            // the message object.
            File[] crashFiles = CrashHandler.listCrashLogs();
            if (crashFiles != null && crashFiles.length > 0) {
                Message msg = Message.obtain(handler, Const.MSG_UPLOAD_CRASH_LOGS, crashFiles);
                handler.sendMessage(msg);
            }
        }
    }

    public void attachCrashHandler() {
        if(crashHandlers != null && enabled == true){
            // Only one handler is added per calling thread: a repeat call on the same thread does
            // nothing, while another thread chains a new handler over the current default.
            if(crashHandlers.get(Thread.currentThread().getId()) == null) {
                crashHandlers.put(Thread.currentThread().getId(), new CrashHandler());
            }
        }
    }

    private static class Const {
        /**
         * Endpoint names are appended to this base, and the message codes only need to differ from
         * each other.
         */
        private static final String HTTP_API_BASE       = "http://127.0.0.1:8088/sdk/Home/Statistic/";
        private static final String API_LOG_ACTION      = "addAction";
        private static final String API_LOG_EXCEPTION   = "addError";
        private static final String API_LOG_VIEWING     = "addViewRecord";

        private static final int MSG_UPLOAD_LOGS        = 103;
        private static final int MSG_UPLOAD_CRASH_LOGS  = 102;
        private static final int MSG_UPLOAD_VIEW_RECORD = 104;
    }
}
