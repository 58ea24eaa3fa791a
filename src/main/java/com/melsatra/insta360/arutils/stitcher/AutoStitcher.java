/*
 * Runs a native stitching executable from the app's native library directory as a child process
 * and reports its parsed output to a callback. A Builder collects the lens type, version, optional
 * offset and image paths, and build() wraps it. start() queues a job on one static single-thread
 * executor, so jobs from every instance run one after another. Each job builds the command line,
 * runProcess captures the merged output and exit code, and the parse helpers pull tagged values
 * out of that text. The running Process sits in a field shared by runProcess and cancel().
 */
package com.melsatra.insta360.arutils.stitcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.insta360.arutils.vo.LENSTYPE;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoStitcher {
    public static final String TAG = "AutoStitcher";
    /**
     * Static, so it is shared by all AutoStitcher instances, and a second start() waits until the
     * earlier job has finished.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Builder builder;
    /**
     * Set while a child runs and cleared in runProcess's finally block, so cancel() after
     * completion does nothing.
     */
    private Process process;

    public interface Callback {
        void onResult(String result, double matcherTime, float resultScore);

        void onError(String error);
    }

    private AutoStitcher(Builder b) {
        builder = b;
    }

    private String getNativeLibraryDir(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.nativeLibraryDir;
    }

    private static String readStream(InputStream is) {
        // The \\A delimiter matches only at the start of input, so the whole stream comes back as
        // one token, and an empty stream yields "".
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Each find() overwrites result, so the last match wins when the tag appears more than once,
     * and the result is null when the tag is absent. For example
     * "<resultOffset>a</resultOffset><resultOffset>b</resultOffset>" gives "b".
     */
    private String parseResultOffset(String data) {
        Pattern pattern = Pattern.compile("<resultOffset>(.*?)</resultOffset>");
        Matcher matcher = pattern.matcher(data);
        String result = null;
        while (matcher.find()) {
            result = matcher.group();
        }
        return result != null ? result.replace("<resultOffset>", "").replace("</resultOffset>", "") : result;
    }

    /**
     * Uses the same last-match rule as parseResultOffset and returns null when there is no error
     * tag, which start() treats as success.
     */
    private String parseError(String data) {
        Pattern pattern = Pattern.compile("<error>(.*?)</error>");
        Matcher matcher = pattern.matcher(data);
        String result = null;
        while (matcher.find()) {
            result = matcher.group();
        }
        return result != null ? result.replace("<error>", "").replace("</error>", "") : result;
    }

    /**
     * A missing tag gives 0, and non-numeric text between the tags makes parseDouble throw
     * NumberFormatException.
     */
    private double parseMatcherTime(String data) {
        Pattern pattern = Pattern.compile("<matcherTime>(.*?)</matcherTime>");
        Matcher matcher = pattern.matcher(data);
        String result = null;
        while (matcher.find()) {
            result = matcher.group();
        }
        return result != null ? Double.parseDouble(result.replace("<matcherTime>", "").replace("</matcherTime>", "")) : 0;
    }

    /**
     * Uses the same scheme as parseMatcherTime and returns 0 when the tag is absent.
     */
    private float parseResultScore(String data) {
        Pattern pattern = Pattern.compile("<resultScore>(.*?)</resultScore>");
        Matcher matcher = pattern.matcher(data);
        String result = null;
        while (matcher.find()) {
            result = matcher.group();
        }
        return result != null ? Float.parseFloat(result.replace("<resultScore>", "").replace("</resultScore>", "")) : 0;
    }

    /**
     * Synchronized on this instance, so one AutoStitcher cannot run two children at once. The full
     * output is returned only when the exit code is 0; any other code throws, and that output is
     * then only logged.
     */
    private synchronized String runProcess(String nativeDirPath, String[] cmds) throws Exception {
        InputStream in = null;
        String result = null;

        try {
            // Merging stderr into stdout lets one read drain both streams and lets tags printed on
            // either stream be parsed.
            ProcessBuilder pb = new ProcessBuilder().command(cmds).redirectErrorStream(true);
            Map<String, String> env = pb.environment();
            // Points the dynamic loader at the native library directory, so the executable can
            // load shared libraries stored there.
            env.put("LD_LIBRARY_PATH", nativeDirPath);
            process = pb.start();
            // The output is read to its end before waiting, so a child that writes more than the
            // pipe holds is never left blocked.
            in = process.getInputStream();
            result = readStream(in);
            int ret = process.waitFor();

            Log.i(TAG, "process output: \n" + result);
            Log.i(TAG, "process return value: " + ret);
            if (ret != 0) {
                Log.e(TAG, "auto stitch failed: " + ret);
                throw new Exception("process return value: " + ret);
            }
        } catch (Exception e) {
            Log.e(TAG, "IOException failed to start autoSticher.so: " + e);
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (process != null) {
                    process.destroy();
                    process = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Killing the child ends its output stream, so the blocked readStream call in runProcess
     * returns and that job carries on to its finally block.
     */
    public void cancel() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    public void start(Context context, final Callback callback) {
        executor.execute(new Runnable()
        {
            public void run() {
                String ret = null;
                String output = null;
                double mactherTime = 0;
                float score = 0;
                String error = null;
                String nativeDirPath = getNativeLibraryDir(context);
                // The file named libAS.so in the native library directory is started as a process,
                // not loaded into this one.
                String aPath = nativeDirPath + "/libAS.so";
                Log.i(TAG, "start libAS.so: " + aPath);
                try {
                    // buildArgs runs inside the try, so its RuntimeException for a missing lens
                    // type is caught here. That exception has no message, so error stays null and
                    // the callback gets onResult(null, 0, 0).
                    output = runProcess(nativeDirPath, builder.buildArgs(aPath));
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                }

                // output is set only when runProcess returns, which needs exit code 0. In that
                // case error is replaced by the parsed error tag, so a run with no error tag
                // reaches onResult even when ret is null.
                if (!TextUtils.isEmpty(output)) {
                    ret = parseResultOffset(output);
                    mactherTime = parseMatcherTime(output);
                    score = parseResultScore(output);
                    error = parseError(output);
                }

                if (callback != null) {
                    // A null or empty error means success, and a non-empty error tag wins over any
                    // result tags.
                    if (TextUtils.isEmpty(error)) {
                        callback.onResult(ret, mactherTime, score);
                    } else {
                        callback.onError(error);
                    }
                }
            }
        });
    }

    public static class Builder {
        private List<String> images = new ArrayList<>();
        /**
         * Default value passed after -v unless setVersion changes it.
         */
        private int version = 4;
        private String offset;
        private LENSTYPE lensType;

        public void setVersion(int version) {
            this.version = version;
        }

        public Builder setLensType(LENSTYPE type) {
            this.lensType = type;
            return this;
        }

        public Builder addImage(String path) {
            images.add(path);
            return this;
        }

        public Builder setOffset(String offset) {
            this.offset = offset;
            return this;
        }

        public AutoStitcher build() {
            return new AutoStitcher(this);
        }

        /**
         * Produces, for example, [aPath, -t, <type>, -v, 4, -offset, x, -i, 2, p1, p2]. The image
         * count comes before the paths, and -offset and -i are left out when unset or empty.
         */
        private String[] buildArgs(String aPath) {
            List<String> cmds = new ArrayList<>();
            cmds.add(aPath);
            if (this.lensType == null) {
                throw new RuntimeException();
            }
            cmds.add("-t");
            cmds.add(lensType.getType() + "");
            cmds.add("-v");
            cmds.add(version + "");
            if (!TextUtils.isEmpty(this.offset)) {
                cmds.add("-offset");
                cmds.add(offset);
            }
            if (images.size() > 0) {
                cmds.add("-i");
                cmds.add(images.size() + "");
                for (String path : images) {
                    cmds.add(path);
                }
            }

            for (String cmd: cmds) {
                Log.i(TAG, cmd);
            }

            return cmds.toArray(new String[0]);
        }
    }
}
