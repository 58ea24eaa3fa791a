/*
 * Checks that DeviceConfig keeps its saved values beyond its singleton object. The network,
 * capability and model saved through one instance must read back from a fresh instance built after
 * the static field is cleared. Saving a null SSID must then read back as null.
 */
package com.philips.GoSure;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

    @Test
    public void savedNetworkAndModelOutliveTheInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceConfig config = DeviceConfig.getInstance();
        config.saveSsid(context, "PHILIPS_ADR920");
        config.savePassword(context, "12345678");
        config.saveCapability(context, "PSK");
        config.setDeviceModel(DeviceConfig.DeviceModel.DEVICE_920);
        config.saveDeviceType(context, DeviceConfig.DeviceModel.DEVICE_920.name());

        // as after the process restarts
        Field instance = DeviceConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DeviceConfig restarted = DeviceConfig.getInstance();

        // Without this check a failed reset would let the assertions pass from the old object's
        // fields.
        assertNotSame(config, restarted);
        assertEquals("PHILIPS_ADR920", restarted.getSsid(context));
        assertEquals("12345678", restarted.getPassword(context));
        assertEquals("PSK", restarted.getCapability(context));
        assertEquals(DeviceConfig.DeviceModel.DEVICE_920, restarted.getDeviceModel());

        // Saving null must clear the stored SSID rather than leave the earlier value in place.
        restarted.saveSsid(context, null);
        assertNull(restarted.getSsid(context));
    }
}
