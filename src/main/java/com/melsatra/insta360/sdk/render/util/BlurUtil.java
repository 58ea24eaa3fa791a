/*
 * Blurs a copy of the bitmap with RenderScript's intrinsic Gaussian blur and leaves the input
 * bitmap unchanged.
 */
package com.melsatra.insta360.sdk.render.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Gaussian blur through RenderScript. The radius is clamped to RenderScript's range (1..25).
 * Returns a new bitmap.
 */
public class BlurUtil {

    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        // The copy is mutable and ARGB_8888, which matches the U8_4 element the script works on
        // and lets the blurred pixels be copied back into it.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        RenderScript rs = RenderScript.create(context);
        Allocation in = Allocation.createFromBitmap(rs, result);
        Allocation out = Allocation.createTyped(rs, in.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // For example, a radius of 40 becomes 25 and a radius of 0 becomes 1.
        script.setRadius(Math.max(1, Math.min(25, radius)));
        script.setInput(in);
        script.forEach(out);
        out.copyTo(result);
        // Frees the RenderScript context, which is created anew for each call.
        rs.destroy();
        return result;
    }
}
