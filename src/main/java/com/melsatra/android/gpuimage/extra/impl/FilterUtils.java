package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageFilterGroup;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;

import java.util.ArrayList;
import java.util.List;

public class FilterUtils {

    /**
     * The filters named in the file's extra data, the beauty filter first and then the colour
     * filter; a group when both are set, null when neither names a known filter.
     */
    public static GPUImageFilter getFiltersByFile(Context context, String path) {
        ExtraDataOperator.Data data = ExtraDataOperator.getInstace().getData(path);
        if (data == null || data.getExtraData() == null) {
            return null;
        }
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        for (String name : new String[]{data.getExtraData().getBefilter(), data.getExtraData().getFilter()}) {
            GPUImageFilter filter = FilterNameUtils.getFilterByName(context, name);
            if (filter != null) {
                filters.add(filter);
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        return filters.size() == 1 ? filters.get(0) : new GPUImageFilterGroup(filters);
    }
}
