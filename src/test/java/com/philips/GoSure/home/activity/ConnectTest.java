/*
 * Drives the app through AppHost, from its launcher against a local camera server, along the ways
 * it reaches the home screen. These are resuming a saved network, already being on the camera
 * network, and choosing a scanned camera and typing its password. It also covers the failures on
 * the way: a wrong password, a camera that doesn't answer, a lost link, a powered-off camera and a
 * double back. Each test assigns host itself, and tearDown closes it. The dialog helpers read the
 * latest dialog Robolectric recorded, so they must run after the step that shows that dialog.
 */
package com.philips.GoSure.home.activity;

import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ntk.nvtkit.NVTKitModel;
import com.melsatra.insta360.sdk.render.view.PanoramaView;
import com.philips.GoSure.AppHost;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.home.model.KeyValue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    private String dialogText() {
        // The latest dialog is null until one has been shown, so callers first run the host long
        // enough for it to appear.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString();
    }

    private void confirmDialog() {
        // Tests answer the prompt they have just read by clicking the confirm button of that same
        // latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm).performClick();
    }

    /** From the launcher with no saved network, the phone on another: the list of camera networks, the password. */
    private WifiConnectActivity pickCamera(String capabilities) throws Exception {
        // The capabilities argument sets the security the scanned camera network reports.
        // joined("Home") puts the phone on a different network, so the launcher ends on the list
        // rather than at home.
        host = new AppHost(card.getRoot(), "ADR730i", capabilities);
        WifiListActivity list = host.joined("Home").start().waitFor(WifiListActivity.class);
        // Half a second lets the scan results fill the list before its rows are counted.
        host.run(500);
        ListView devices = (ListView) list.findViewById(R.id.device_list);
        assertEquals(1, devices.getAdapter().getCount());
        // Clicking the only row, position 0, opens the password screen for that camera.
        devices.performItemClick(null, 0, 0);
        return host.waitFor(WifiConnectActivity.class);
    }

    private void typePassword(WifiConnectActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void savedNetworkIsResumedFromAnotherNetworkUpToHomeWithTheCameraModel() throws Exception {
        // The saved network matches the camera's ssid and password while the phone is on Home. The
        // app therefore passes through ResumingWifiActivity before home, and the model it stores
        // comes from the camera: ADR730i gives DEVICE_730I.
        host = new AppHost(card.getRoot(), "ADR730i");
        host.saveNetwork(host.ssid, AppHost.PASSWORD).joined("Home").start();
        host.waitFor(ResumingWifiActivity.class);
        host.waitFor(HomeActivity.class);
        assertEquals("DEVICE_730I", DeviceConfig.getInstance().getDeviceType(host.current()));
    }

    /** The launcher's device check, which a phone ends before the 2 s the entry screen waits. */
    @Test
    public void alreadyOnTheCameraNetworkAFirstRunGoesHomeToTheLiveViewOfTheModelAskedOfTheCamera() throws Exception {
        host = new AppHost(card.getRoot(), "ADR920");
        // Running 1900 ms, under the 2 s the entry screen waits, matches a phone finishing the
        // device check in time. With no saved network the model is still asked of the camera:
        // ADR920 gives DEVICE_920.
        HomeActivity home = host.joined().start().runAtPhonePace(1900).waitFor(HomeActivity.class);
        host.settle();
        assertEquals("DEVICE_920", DeviceConfig.getInstance().getDeviceType(home));
        // The live view's source must be the RTSP address of the local server's host and port.
        assertEquals("rtsp://127.0.0.1:" + host.camera.getPort(), ((PanoramaView) home.findViewById(R.id.panorama_view))
                .getRenderer().getSourceManager().getCurrentSource().getData());
    }

    @Test
    public void alreadyOnTheSavedCameraNetworkGoesHomeToTheLiveViewOfTheModelSavedByAnEarlierConnect() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        // The model saved by an earlier connect is DEVICE_820; the visible PIP button is the
        // outcome this test checks for it.
        DeviceConfig.getInstance().saveDeviceType(RuntimeEnvironment.getApplication(), "DEVICE_820");
        HomeActivity home = host.saveNetwork(host.ssid, AppHost.PASSWORD).joined().start().runAtPhonePace(1900)
                .waitFor(HomeActivity.class);
        host.settle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_pip).getVisibility());
    }

    @Test
    public void listShowsTheScannedCameraWithItsSecurityAfterAskingForLocation() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820", "[WEP][ESS]");
        // With location off, the list screen first asks for it in a dialog, and confirming records
        // the location-settings intent in host.outside.
        host.setLocation(false);
        WifiListActivity list = host.start().waitFor(WifiListActivity.class);
        assertEquals(list.getString(R.string.string_location_hint), dialogText());
        confirmDialog();
        host.run(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside.get(0).getAction());
        host.setLocation(true);
        // Location on and a back return to the list, which then scans. The row holds the ssid as
        // key and WEP, taken from [WEP][ESS], as value.
        host.back();
        host.run(500);
        ListView devices = (ListView) list.findViewById(R.id.device_list);
        assertEquals(1, devices.getAdapter().getCount());
        KeyValue camera = (KeyValue) devices.getAdapter().getItem(0);
        assertEquals(host.ssid, camera.key);
        assertEquals("WEP", camera.value);
    }

    @Test
    public void rightPasswordConnectsAndSavesTheCameraModel() throws Exception {
        WifiConnectActivity screen = pickCamera("[WPA2-PSK-CCMP][ESS]");
        ((EditText) screen.findViewById(R.id.password)).setText("1234567");
        // Seven characters leave confirm disabled, one short of the eight-character password typed
        // next.
        assertFalse(screen.findViewById(R.id.confirm).isEnabled());
        typePassword(screen, AppHost.PASSWORD);
        host.waitFor(HomeActivity.class);
        assertEquals("DEVICE_730I", DeviceConfig.getInstance().getDeviceType(host.current()));
        assertEquals(host.ssid, DeviceConfig.getInstance().getSsid(host.current()));
        // The saved capability is PSK, reduced from the [WPA2-PSK-CCMP][ESS] scan entry.
        assertEquals("PSK", DeviceConfig.getInstance().getCapability(host.current()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        WifiConnectActivity screen = pickCamera("[WPA2-PSK-CCMP][ESS]");
        typePassword(screen, "87654321");
        // A wrong password still passes through ResumingWifiActivity. The 5 s run gives it time to
        // fail and show the authentication dialog, and confirming leads back to the list.
        ResumingWifiActivity resuming = host.waitFor(ResumingWifiActivity.class);
        host.run(5000);
        assertEquals(resuming.getString(R.string.string_wifi_connect_auth_fail), dialogText());
        confirmDialog();
        host.waitFor(WifiListActivity.class);
    }

    @Test
    public void cameraThatDoesNotAnswerLeadsBackToTheListKeepingTheSavedNetwork() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        // With the server stopped before start, the saved network is joined but nothing answers.
        // After 3 s the failure dialog shows, and the saved SSID is kept after the return to the
        // list.
        host.camera.stop();
        ResumingWifiActivity resuming = host.saveNetwork(host.ssid, AppHost.PASSWORD).start()
                .waitFor(ResumingWifiActivity.class);
        host.run(3000);
        assertEquals(resuming.getString(R.string.string_connect_adr_failed), dialogText());
        confirmDialog();
        host.waitFor(WifiListActivity.class);
        assertEquals(host.ssid, DeviceConfig.getInstance().getSsid(host.current()));
    }

    @Test
    public void lostLinkTakesHomeBackToTheList() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        host.home();
        host.run(500);
        NVTKitModel.post("-1001");      // a timeout the fragment's reconnect (300 ms on) gets over
        host.run(100);
        // The real 1.5 s sleep gives the reconnect, which starts 300 ms after the post, time to
        // finish before home is checked. Only stopping the server then sends the app back to the
        // list.
        Thread.sleep(1500);
        host.run(500);
        assertTrue(host.current() instanceof HomeActivity);
        host.camera.stop();
        host.waitFor(WifiListActivity.class);
    }

    @Test
    public void poweredOffCameraOpensTheConnectionErrorScreenWhichGoesHomeOnceTheCameraIsJoinedInWifiSettings() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        HomeActivity home = host.home();
        host.run(500);
        // Posting 6 makes home show the power-off toast and open ConnectErrorActivity.
        NVTKitModel.post("6");
        ConnectErrorActivity error = host.waitFor(ConnectErrorActivity.class);
        assertEquals(home.getString(R.string.string_poweroff), ShadowToast.getTextOfLatestToast());
        // Dropping wifi first means coming back from settings reaches home only because joined()
        // restored the camera network.
        host.dropWifi();
        error.findViewById(R.id.button_wifi_setting).performClick();
        host.run(100);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, host.outside.get(0).getAction());
        host.joined();
        host.back();
        host.waitFor(HomeActivity.class);
    }

    @Test
    public void doubleBackOnTheListExits() throws Exception {
        host = new AppHost(card.getRoot(), "ADR820");
        WifiListActivity list = host.start().waitFor(WifiListActivity.class);
        // The first back only shows the exit toast and keeps the list; the second closes it and
        // leaves no current activity.
        host.back();
        assertEquals(list.getString(R.string.application_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof WifiListActivity);
        host.back();
        host.run(100);
        assertNull(host.current());
    }
}
