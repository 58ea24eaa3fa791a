/*
 * Mirrors log messages to the regular log and, while fileLogEnabled is set, appends them as
 * timestamped lines to one file per day under a hidden folder on external storage. logError,
 * logInfo and logDebug each format a line and hand it to writeToFile. writeToFile first wipes the
 * whole log folder once it reaches 1 MB, then recreates the folder if needed and appends. The
 * remaining static helpers measure, create and delete paths, reporting success as a boolean.
 */
package com.melsatra.insta360.sdk.render.util;

import android.os.Environment;

import com.melsatra.insta360.arutils.utils.Insta360Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

public class FileLogger {
    /**
     * Off by default; while false, the log methods only write to the regular log and never touch
     * the file system.
     */
    public static boolean fileLogEnabled = false;

    /**
     * Ends with a separator so a date can be appended directly to form a file path.
     */
    public static String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator
            +".Insta360SDKLog" +  File.separator;


    /**
     * Today's file path is logDirectory followed by the current date in yyyy-MM-dd form, with no
     * extension; each call also logs that date as an error entry.
     */
    private static String getTodayLogPath(){
        java.text.SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd");
        String time = format
                .format(new java.sql.Date(System.currentTimeMillis()));
        Insta360Log.e("msg",time);
        return logDirectory + time;
    }

    /**
     * Produces "timestamp  level  tag  msg" with two-space separators and a CRLF ending, so each
     * call adds exactly one line to the file.
     */
    private static String formatLogLine(String level,String tag,String msg) {
        java.text.SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String time = format
                .format(new java.sql.Date(System.currentTimeMillis()))
                + "  ";
        return time + level + "  " + tag + "  " + msg + "\r\n";
    }

    public static void writeToFile(String msg) {
        String path = FileLogger.getTodayLogPath();
        // Cleanup runs before the directory check so a folder wiped for size is recreated by
        // ensureDirectory straight after, since the parent of today's path is logDirectory itself.
        clearCacheIfFull();
        if (FileLogger.ensureDirectory(path)) {
            BufferedWriter bw = null;
            try {
                // Opened in append mode so each day's file accumulates lines; the writer is closed
                // in finally even when write throws.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                        path, true)));
                bw.write(msg);
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Reached when the parent folder neither existed nor could be created; the message is
            // dropped.
            Insta360Log
                    .e("SDKLog","save crash info: create crash file dir error !");
        }
    }

    public static void logError(String tag, String msg) {
        Insta360Log.e(tag,msg);
        // Formatting and file output happen only while file logging is on; the regular log call
        // above always runs.
        if (FileLogger.fileLogEnabled) {
            msg = formatLogLine("error",tag,msg);
            FileLogger.writeToFile(msg);
        }
    }

    private static void clearCacheIfFull() {
        String path = logDirectory;
        if (path != null) {
            long cacheSize = FileLogger.getFolderSize(path);
            // Once the folder's total size reaches 1,048,576 bytes, every day's file is deleted
            // along with the folder itself, not just the oldest.
            long maxSize = 1 * 1024 * 1024;
            if (cacheSize >= maxSize) {
                boolean clear = FileLogger.deleteRecursively(path);
                Insta360Log.d("SDKLog",
                        "the cache size is rearch max size, we will clear it"
                                + ", clear: " + clear);
            }
        }
    }

    public static void logInfo(String tag, String msg) {
        Insta360Log.i(tag,msg);
        if (FileLogger.fileLogEnabled) {
            msg = formatLogLine("info",tag,msg);
            FileLogger.writeToFile(msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        Insta360Log.d(tag,msg);
        if (FileLogger.fileLogEnabled) {
            msg = formatLogLine("debug",tag,msg);
            FileLogger.writeToFile(msg);
        }
    }

    /**
     * Creates the parent directory of the given path if it is missing.
     */
    public static final boolean ensureDirectory(String filePath) {
        // Returns false when the path has no '/', when creation fails or when a SecurityException
        // is raised; any existing path counts as success.
        boolean isSucceed = false;
        String dirPath = getParentPath(filePath);
        if (dirPath != null) {
            File file = new File(dirPath);
            try {
                if (file.exists() || file.mkdirs()) {
                    isSucceed = true;
                } else {
                    Insta360Log
                            .d("SDKLog", "create folder " + dirPath
                                    + " failed");
                    isSucceed = false;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }

        return isSucceed;
    }

    /**
     * Sums file lengths recursively; a plain file gives its own length, while a missing path or an
     * unlistable folder adds 0.
     */
    public static final long getFolderSize(String path) {
        long size = 0;
        if (path != null) {
            File file = new File(path);
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {

                        if (children[i].isDirectory()) {
                            size += getFolderSize(children[i]
                                    .getAbsolutePath());
                        } else {
                            size += children[i].length();
                        }
                    }
                }

            } else {
                size = file.length();
            }
        }

        return size;
    }

    /**
     * Only '/' counts as a separator: for "a/b/" the parent is "a/b", and a path without '/'
     * yields null.
     */
    public static final String getParentPath(String path) {
        String parent = null;
        if (path != null) {
            try {
                int pos = path.lastIndexOf("/");
                if (pos > -1) {
                    parent = path.substring(0, pos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parent;
    }

    /**
     * Picks file or directory deletion by what exists at the path; a missing path returns false.
     */
    public static final boolean deleteRecursively(String path) {
        boolean isSucceed = false;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                if (file.isFile()) {
                    isSucceed = deleteFile(path);
                } else {
                    isSucceed = deleteDirectory(path);
                }
            }
        }

        return isSucceed;
    }

    public static final boolean deleteDirectory(String dirPath) {
        boolean isSucceed = false;
        if (dirPath != null) {
            File file = new File(dirPath);
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] list = file.listFiles();
                    boolean allSucceed = true;
                    // Non-short-circuit &= keeps deleting the remaining children after one fails.
                    // The single & below still calls file.delete(), which returns false for a
                    // folder left non-empty.
                    for (int i = 0, len = list.length; i < len; i++) {
                        if (list[i].isDirectory()) {
                            allSucceed &= deleteDirectory(list[i]
                                    .getAbsolutePath());
                        } else {
                            allSucceed &= deleteFile(list[i].getAbsolutePath());
                        }
                    }
                    try {
                        isSucceed = allSucceed & file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isSucceed;
    }

    /**
     * Directories are refused, so this returns false for them even when they exist.
     */
    public static final boolean deleteFile(String filePath) {
        boolean isSucceed = false;
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                try {
                    isSucceed = file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isSucceed;
    }
}
