/*
 * Runs the firmware check from the settings screens against a host camera and a cloud record read
 * from the file named by the gosure.cloud.data system property. camera() sets the installed
 * version and puts a 5000-byte image on the card, and cloud() writes the newest version and the
 * image's URL. settings() then opens the version screen, and tapping rl_setup starts the check.
 * until() drives the app while its own threads answer.
 */
package com.philips.GoSure.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.philips.GoSure.AppHost;
import com.philips.GoSure.R;
import com.philips.GoSure.home.dialog.DownloadDialog;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.setting.activity.SystemSetActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The firmware check and update from the settings screens, in the locale that shows the check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;
    /**
     * camera() fills the array with (byte) i, so the bytes run 0..127, then -128..-1, and repeat
     * every 256; a copy that drops or shifts bytes then fails the array comparison.
     */
    private final byte[] image = new byte[5000];

    @After
    public void tearDown() {
        // System properties are process-wide, so the property is cleared to keep the next test
        // from reading this test's file.
        System.clearProperty("gosure.cloud.data");
        host.close();
    }

    /** The camera with its installed firmware, and the cloud's records: the newest firmware of its series, its file on the camera's card. */
    private void camera(String model, String series, String installed, String newest) throws Exception {
        host = new AppHost(tmp.newFolder("card"), model);
        // The version string is series + ".V" + installed, for example "ADR820.V1.9", sent to
        // Util.getDeciceIP().
        NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3012&str=" + series + ".V" + installed);
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        // The image lands on the card as <series>.bin, and the URL passed to cloud() addresses it
        // on the camera's local port.
        Files.write(tmp.newFile("card/" + series + ".bin").toPath(), image);
        cloud(series, newest, "http://127.0.0.1:" + host.camera.getPort() + "/" + series + ".bin");
    }

    private void cloud(String series, String newest, String url) throws Exception {
        File data = new File(tmp.getRoot(), "cloud.json");
        // For ADR820 and 1.10, the JSON holds an OTACheck entry with version "ADR820" and fileUrl
        // "ADR820.V1.10", and a _File entry named "ADR820.bin" with the download path. Calling
        // this again rewrites the same cloud.json.
        Files.write(data.toPath(), ("{\"OTACheck\":[{\"version\":\"" + series + "\",\"fileUrl\":\"" + series + ".V"
                + newest + "\"}],\"_File\":[{\"name\":\"" + series + ".bin\",\"path\":\"" + url + "\"}]}").getBytes("UTF-8"));
        System.setProperty("gosure.cloud.data", data.getPath());
    }

    /** Settings, from home's drawer; for the 920 its own screen, else the system screen under settings. */
    private Activity settings() throws InterruptedException {
        Activity home = host.home();
        NVTKitModel.setWifiApEnabled(null, true); // the firmware check runs only with the phone's hotspot on
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        home.findViewById(R.id.tv_drawer_setting).performClick();
        Activity screen;
        // host.ssid picks the path: an SSID containing "920" goes straight to
        // SettingHome920Activity, and any other goes through tv_setting_system to
        // SystemSetActivity.
        if (host.ssid.contains("920")) {
            screen = host.waitFor(SettingHome920Activity.class);
        } else {
            host.waitFor(SettingHomeActivity.class).findViewById(R.id.tv_setting_system).performClick();
            screen = host.waitFor(SystemSetActivity.class);
        }
        TextView version = screen.findViewById(R.id.tv_sys_versions);
        // The version text is polled until it is non-empty rather than read at once.
        until(() -> version.getText().length() > 0);
        return screen;
    }

    /** Runs the app until what its own threads do has shown (a few seconds at most). */
    private void until(BooleanSupplier answered) throws InterruptedException {
        // Runs at most 300 rounds of a 10 ms sleep plus 50 ms of app time. It returns silently at
        // the limit, leaving the caller's assertion to report the failure.
        for (int i = 0; i < 300 && !answered.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.run(50);
        }
    }

    /**
     * Here 1.10 must count as newer than 1.9, which a plain string comparison would rank below it.
     * After the tap, the image arrives on the card as FWADR820.bin, the recording started just
     * before is stopped (2016 reads "0"), and ConnectErrorActivity opens with update set to true.
     */
    @Test
    public void newerFirmwareIsDownloadedAndPostedToTheCamera() throws Exception {
        camera("ADR820", "ADR820", "1.9", "1.10");
        Activity screen = settings();
        NVTKitModel.recordStart();
        screen.findViewById(R.id.rl_setup).performClick();
        host.waitFor(ConnectErrorActivity.class);
        assertTrue(host.current().getIntent().getBooleanExtra("update", false));
        assertArrayEquals(image, Files.readAllBytes(new File(tmp.getRoot(), "card/FWADR820.bin").toPath()));
        assertEquals("0", NVTKitModel.qryDeviceStatus().get("2016"));
    }

    /**
     * Equal versions give the string_ota_new toast and leave the 920 settings screen current. Here
     * the series ADR920VR differs from the model name ADR920.
     */
    @Test
    public void firmwareNotNewerIsReported() throws Exception {
        camera("ADR920", "ADR920VR", "1.0", "1.0");
        settings().findViewById(R.id.rl_setup).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.current().getString(R.string.string_ota_new), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof SettingHome920Activity);
    }

    @Test
    public void firmwareMissingOnTheServerIsReportedAsFailed() throws Exception {
        camera("ADR820", "ADR820", "1.9", "1.10");
        // The record is rewritten to point at none.bin, which is not on the card, so the check
        // ends with the string_ota_failed toast and the dialog closed.
        cloud("ADR820", "1.10", "http://127.0.0.1:" + host.camera.getPort() + "/none.bin");
        settings().findViewById(R.id.rl_setup).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.current().getString(R.string.string_ota_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedDownloadStopsBeforeTheCamera() throws Exception {
        camera("ADR920", "ADR920VR", "1.9", "1.10");
        // Binding port 0 on loopback and then closing the socket yields a local port with nothing
        // listening on it.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        cloud("ADR920VR", "1.10", "http://127.0.0.1:" + closed.getLocalPort() + "/ADR920VR.bin");
        settings().findViewById(R.id.rl_setup).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        Dialog download = ShadowDialog.getLatestDialog();
        // After 1000 ms of app time the download dialog is still showing, the 920 screen is still
        // current and no FWADR920.bin exists on the card; cancel then dismisses the dialog.
        host.run(1000);
        assertTrue(download.isShowing());
        assertTrue(host.current() instanceof SettingHome920Activity);
        assertFalse(new File(tmp.getRoot(), "card/FWADR920.bin").exists());
        download.findViewById(R.id.cancel).performClick();
        assertFalse(download.isShowing());
    }
}
