/*
 * Checks how FilterUtils turns the beauty and colour filter names saved in a file's extra data
 * into GPUImage filters. The helper writes both names into the ExtraDataOperator singleton under a
 * path and then asks FilterUtils for that same path, so each case uses its own path to keep its
 * entry apart from the others.
 */
package com.melsatra.android.gpuimage.extra.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageFilterGroup;
import com.melsatra.insta360.arutils.utils.ExtraDataOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The filters a file's extra data names, built with their shaders and images from the resources. */
@RunWith(RobolectricTestRunner.class)
public class FilterUtilsTest {

    /**
     * The data must be stored under the path before getFiltersByFile runs, since that call looks
     * the filters up by the same path.
     */
    private static GPUImageFilter filtersOf(String path, String befilter, String filter) {
        ExtraDataOperator.Data.ExtraData extraData = new ExtraDataOperator.Data.ExtraData();
        extraData.setBefilter(befilter);
        extraData.setFilter(filter);
        ExtraDataOperator.Data data = new ExtraDataOperator.Data();
        data.setExtraData(extraData);
        ExtraDataOperator.getInstace().updateData(path, data);
        Context context = RuntimeEnvironment.getApplication();
        return FilterUtils.getFiltersByFile(context, path);
    }

    @Test
    public void readsTheBeautyAndColourFiltersOfAFile() {
        // With both names set the result is a group whose merged list holds the beauty filter
        // first, typed 1 for "Beautify2", and then the Hudson colour filter.
        List<GPUImageFilter> filters = ((GPUImageFilterGroup) filtersOf("/a.jpg", "Beautify2", "Hudson")).getMergedFilters();
        assertEquals(2, filters.size());
        assertEquals(1, ((BeautifyTypeFilter) filters.get(0)).getType());
        assertEquals(FWHudsonFilter.class, filters.get(1).getClass());

        // A null beauty name gives the bare colour filter rather than a group, and with "none" the
        // result still maps back to "Nashville" through FilterNameUtils.
        assertEquals(FWToasterFilter.class, filtersOf("/b.jpg", null, "Toaster").getClass());
        assertEquals("Nashville", FilterNameUtils.getFilterName(filtersOf("/c.jpg", "none", "Nashville")));
        // With neither name set there is no filter at all, so null comes back rather than an empty
        // group.
        assertNull(filtersOf("/d.jpg", null, null));
    }
}
