/*
 * Reads a raw resource into a string in 4 KB chunks. A read failure surfaces as an unchecked
 * exception, so filter constructors that call fetch throw instead of getting partial shader text.
 */
package com.melsatra.android.gpuimage.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShaderLoader {

    /**
     * Reads a raw resource as UTF-8 text.
     */
    public static String fetch(Context context, int resId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = context.getResources().openRawResource(resId)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Wrapping keeps fetch usable inside super() calls without a throws clause; the stream
            // is closed on both paths by try-with-resources.
            throw new RuntimeException("cannot read shader " + resId, e);
        }
    }
}
