/*
 * Builds one of five beautify filters that share the normal vertex shader. It picks the fragment
 * shader by type and keeps the type so it can be read back.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.R;
import com.melsatra.android.gpuimage.util.ShaderLoader;

public class BeautifyTypeFilter extends GPUImageFilter {

    private int type = 0;

    public BeautifyTypeFilter(Context context, int type) {
        super(ShaderLoader.fetch(context, R.raw.filter_normal_vertex_shader), ShaderLoader.fetch(context, getShaderResId(type)));
        this.type = type;
    }

    /**
     * Static because it runs inside the super(...) argument list, before the instance exists.
     * Types 0 to 3 pick the first four shaders; 4 and any other value, negatives included, pick
     * the fifth.
     */
    private static int getShaderResId(int type){
        int result;
        switch (type){
            case 0:
                result = R.raw.filter_beautify_1;
                break;
            case 1:
                result = R.raw.filter_beautify_2;
                break;
            case 2:
                result = R.raw.filter_beautify_3;
                break;
            case 3:
                result = R.raw.filter_beautify_4;
                break;
            default:
                result = R.raw.filter_beautify_5;
                break;
        }
        return result;
    }

    public int getType() {
        return type;
    }
}
