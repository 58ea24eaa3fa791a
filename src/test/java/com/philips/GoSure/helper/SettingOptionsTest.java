/*
 * Reads each option list from SettingOptions with the Robolectric application context and compares
 * it with its English strings in order. The test relies on each string's position in the list
 * matching its choice's index.
 */
package com.philips.GoSure.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingOptionsTest {

    @Test
    public void optionListsHoldTheirStringsInIndexOrder() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList("Never", "1 minute", "3 minutes"), SettingOptions.getTimedOffOptions(c));
        // The 730i timed-off list differs from the general one: its second entry is 30 seconds
        // instead of 1 minute.
        assertEquals(Arrays.asList("Never", "30 seconds", "1 minute"), SettingOptions.getTimedOff730iOptions(c));
        assertEquals(Arrays.asList("1 minute", "3 minutes", "5 minutes"), SettingOptions.getVideoDurationOptions(c));
        assertEquals(Arrays.asList("Off", "Low", "High"), SettingOptions.getParkedMonitoringOptions(c));
        // Collision detection has four levels where parked monitoring has three, so the two lists
        // differ in length.
        assertEquals(Arrays.asList("Off", "Low", "Medium", "High"), SettingOptions.getCollisionDetectionOptions(c));
    }
}
