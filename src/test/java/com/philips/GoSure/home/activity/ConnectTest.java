package com.philips.GoSure.home.activity;

import com.philips.GoSure.AppHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void savedNetworkResumesToHome() throws Exception {
        host = new AppHost(card.getRoot(), "ADR730i");
        host.home();
        assertEquals("DEVICE_730I", com.philips.GoSure.DeviceConfig.getInstance().getDeviceType(host.current()));
    }

    @Test
    public void noSavedNetworkOpensTheList() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        host.start().waitFor(WifiListActivity.class);
    }
}
