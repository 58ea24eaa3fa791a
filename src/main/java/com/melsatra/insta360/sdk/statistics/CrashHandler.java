/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the handler
 * it replaced. On a crash it writes the stack trace and thread name to a timestamped file in a
 * hidden directory on external storage. It then passes the exception to the first earlier handler
 * that is not a CrashHandler. listCrashLogs exposes the saved files for upload.
 */
package com.melsatra.insta360.sdk.statistics;

import android.os.Environment;

import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class CrashHandler implements Thread.UncaughtExceptionHandler{
    /**
     * Directory where crash logs are stored.
     */
    public static final String crashLogDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + ".crash" + File.separator + ".Insta360";

    /**
     * Handler that was installed before this one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;

    public CrashHandler() {
        // The previous handler must be read before this one replaces it, or the chain would point
        // back at this instance.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private String saveCrashLog(String log) {
        StringBuffer sb = new StringBuffer();
        sb.append(log);
        long timestamp = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        // A name combines the formatted local time with the millisecond timestamp, as
        // crash-yyyy-MM-dd-HH-mm-ss-<millis>.log, so two crashes in the same second still get
        // different files.
        String fileName = "crash-" + time + "-" + timestamp + ".log";

        // When external storage is not mounted, nothing is written and null is returned; an
        // IOException also leads to null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File dir = new File(crashLogDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(sb.toString().getBytes());
                } finally {
                    fos.close();
                }
                return fileName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static File[] listCrashLogs() {
        File dir = new File(crashLogDir);
        // Returns null when the directory does not exist, and listFiles itself may also return
        // null.
        return (dir != null && dir.exists()) ? dir.listFiles() : null;
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringBuffer log = new StringBuffer();
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);

        log.append(writer.toString());
        log.append("Thread:" + thread.getName());
        String fileName = saveCrashLog(log.toString());
        Insta360Log.i("devlog", "exception file:" + fileName);

        // Pass the crash on to the previous handler.
        Thread.UncaughtExceptionHandler next = defaultHandler;
        // Skips every chained CrashHandler, so each crash is written once, by the installed
        // handler only.
        while (next instanceof CrashHandler) {
            next = ((CrashHandler) next).getDefaultHandler();
        }
        next.uncaughtException(thread, ex);
    }
}
