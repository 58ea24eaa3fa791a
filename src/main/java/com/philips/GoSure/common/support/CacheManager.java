/*
 * Reads back objects written with Java serialization into the app's private file storage, one file
 * per name. A single lazily created instance holds the Context it was first given. loadObject
 * returns null for a null or empty name, a missing file or a failed read, and it deletes a file
 * whose stored class no longer matches.
 */
package com.philips.GoSure.common.support;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class CacheManager {
    private List<String> keys;
    private Context context;
    private final String tag = "CacheManager";
    private static CacheManager instance = null;
    private final String cacheName = "photo_file_cache";

    private CacheManager(Context ctx) {
        this.context = ctx;
        this.keys = new ArrayList<>();
    }

    /**
     * The Context from the first call is kept for the instance's lifetime; contexts passed on
     * later calls are ignored.
     */
    public static CacheManager getInstance(Context ctx) {
        if (null == instance) {
            instance = new CacheManager(ctx);
        }
        return instance;
    }

    private boolean fileExists(String name) {
        // A null or empty name counts as absent, so no file lookup is attempted.
        return !TextUtils.isEmpty(name) && this.context.getFileStreamPath(name).exists();
    }

    public Object loadObject(String name) {
        if (fileExists(name)) {
            Object obj = null;
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = this.context.openFileInput(name);
                ois = new ObjectInputStream(fis);
                obj = ois.readObject();
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                // Any failure leaves obj null; only an InvalidClassException also removes the
                // file, so later calls return null without trying to read it.
                e.printStackTrace();
                // Stale cache written by an incompatible class version is discarded
                if ((e instanceof InvalidClassException)) {
                    this.context.getFileStreamPath(name).delete();
                }
            } finally {
                // Each stream is closed in its own try block, so a failure closing one still lets
                // the other be closed.
                try {
                    if (ois != null) {
                        ois.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                }
            }
            return obj;
        }
        return null;
    }
}
