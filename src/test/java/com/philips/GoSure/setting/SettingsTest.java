/*
 * Drives the app's settings screens end to end under Robolectric. Each test builds an AppHost over
 * a temporary card folder and a camera model, reaches a screen through the home drawer, and
 * changes a setting by tapping. It then checks the value the camera holds, read through
 * NVTKitModel.qryDeviceStatus, and what the screen shows once reopened. Every helper goes through
 * the shared host field, which open or the test itself sets before any tap. Waiting is done by
 * polling: until runs the app in short turns until a supplier gives the expected string, so checks
 * on asynchronous camera replies do not race.
 */
package com.philips.GoSure.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.philips.GoSure.AppHost;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.home.activity.BanmaConnectActivity;
import com.philips.GoSure.home.activity.BanmaGuideActivity;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.setting.activity.ADASActivity;
import com.philips.GoSure.setting.activity.AdvancedActivity;
import com.philips.GoSure.setting.activity.PhotoActivity;
import com.philips.GoSure.setting.activity.RecorderActivity;
import com.philips.GoSure.setting.activity.SDcardActivity;
import com.philips.GoSure.setting.activity.SystemSetActivity;
import com.philips.GoSure.setting.activity.VideoSetActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each settings screen, the 920's and pairing, from the launcher against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh card folder for each test, whose root goes to AppHost; files written under it are
     * seen by the camera, as formatEmptiesTheCard shows by writing a clip there and expecting the
     * format to remove it.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AppHost host;

    @After
    public void tearDown() {
        // Releases the host built for this test, so each test starts from its own host and card.
        host.close();
    }

    /** Launcher, home, drawer's settings entry, then the entry's screen. */
    private <T extends Activity> T open(String model, int entry, Class<T> screen) throws IOException {
        host = new AppHost(card.getRoot(), model);
        drawer(host.home(), R.id.tv_drawer_setting);
        // The settings home is showing at this point, so reopen can tap the entry there and wait
        // for the requested screen class.
        return reopen(entry, screen);
    }

    /** The home screen's drawer opened and one of its entries tapped. */
    private void drawer(HomeActivity home, int entry) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        tap(home.findViewById(entry));
    }

    private <T extends Activity> T reopen(int entry, Class<T> screen) {
        // Used both right after the drawer and after host.back(); the tests reopen a screen this
        // way to check that a value chosen earlier is read back from the camera.
        host.waitFor(SettingHomeActivity.class).findViewById(entry).performClick();
        return host.waitFor(screen);
    }

    /** A row's list dialog, and one of its items chosen. */
    private void pick(Activity screen, int row, int item) {
        tap(screen.findViewById(row));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list sits either in a platform AlertDialog or in the app's own dialog with
        // ls_dialog, and both are handled; items count from 0, so pick(..., 2) chooses the third
        // entry.
        shadowOf(dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : (ListView) dialog.findViewById(R.id.ls_dialog)).performItemClick(item);
    }

    /** A tap, and the app's turn (its click listeners take one tap per turn). */
    private void tap(View view) {
        view.performClick();
        host.run(50);
    }

    /** The input dialog, once the tap has opened it. */
    private Dialog inputDialog() {
        // Polled because the dialog appears only once the app has handled the tap.
        host.until(() -> shownInput() != null);
        return shownInput();
    }

    private static Dialog shownInput() {
        Dialog input = null;
        // Keeps the last dialog that is still showing and has an et_dialog_input field; dismissed
        // dialogs and other dialogs are skipped, and null comes back when none matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.et_dialog_input) != null) input = d;
        }
        return input;
    }

    private static Supplier<String> camera(String cmd) {
        // Queried afresh on each get, so until sees values the app sends to the camera later.
        return () -> NVTKitModel.qryDeviceStatus().get(cmd);
    }

    private static Supplier<String> text(Activity screen, int id) {
        // Reads the text at each get rather than once, for the same reason.
        return () -> ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The title of the dialog shown last, if it has one. */
    private static Supplier<String> dialogTitle() {
        return () -> {
            // A latest dialog without tv_dialog_title gives null here rather than failing on the
            // cast or the text.
            TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title);
            return title == null ? null : title.getText().toString();
        };
    }

    /** Runs the app until the screen shows no dialog (its loading dialog is gone). */
    private void loaded(Activity screen) {
        // Expressed as the string "false" so it fits until. A dialog's context wraps the activity,
        // so its base context is compared with this screen, and showing dialogs of other screens
        // do not count.
        until("false", () -> String.valueOf(ShadowDialog.getShownDialogs().stream().anyMatch(dialog ->
                dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen)));
    }

    /** Runs the app until the value is the one expected (at most about 10 s). */
    private void until(String expected, Supplier<String> actual) {
        // Up to 400 rounds, each giving the app a turn and then sleeping 20 ms so that work on
        // other threads, such as camera replies, can land.
        for (int i = 0; i < 400 && !expected.equals(actual.get()); i++) {
            host.run(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // If the rounds run out, this reports the last value seen against the expected one.
        assertEquals(expected, actual.get());
    }

    @Test
    public void lcdAutoOffIsReadBack() throws Exception {
        RecorderActivity recorder = open("ADR730i", R.id.tv_setting_recorder, RecorderActivity.class);
        until("Never", text(recorder, R.id.tv_lcd_auto_off));
        // Choosing index 2 must reach the camera as "2" under 8012; after back and reopen, the
        // screen shows it as "1 minute", so the value makes the round trip.
        pick(recorder, R.id.rl_lcd_auto_off, 2);
        until("2", camera("8012"));
        host.back();
        until("1 minute", text(reopen(R.id.tv_setting_recorder, RecorderActivity.class), R.id.tv_lcd_auto_off));
    }

    @Test
    public void wifiNameOfWrongLengthIsRefusedAndANewPasswordForgetsTheNetwork() throws Exception {
        RecorderActivity recorder = open("ADR730i", R.id.tv_setting_recorder, RecorderActivity.class);
        // The field starts with a fixed prefix (see InputDialogTest), so appending AB leaves the
        // name two characters short and the right button disabled; the left button closes the
        // dialog, and the ssid checked below stays the camera's default.
        tap(recorder.findViewById(R.id.rl_recorder_ssid));
        Dialog input = inputDialog();
        ((EditText) input.findViewById(R.id.et_dialog_input)).append("AB");
        assertFalse(input.findViewById(R.id.btn_right).isEnabled());
        tap(input.findViewById(R.id.btn_left));

        // An eight-character password is accepted, and confirming it moves the app to
        // WifiListActivity.
        tap(recorder.findViewById(R.id.rl_recorder_pwd));
        input = inputDialog();
        ((EditText) input.findViewById(R.id.et_dialog_input)).append("87654321");
        tap(input.findViewById(R.id.btn_right));
        host.waitFor(WifiListActivity.class);
        assertEquals("87654321", NVTKitModel.qrySSID().get("passphrase"));
        assertEquals("DASHCAM_ADR730i", NVTKitModel.qrySSID().get("ssid"));
        // The saved SSID is cleared, and no network configured on the phone still names the
        // camera's SSID.
        assertNull(DeviceConfig.getInstance().getSsid(host.current()));
        WifiManager wifi = (WifiManager) host.current().getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            assertFalse(network.SSID.contains(host.ssid));
        }
    }

    @Test
    public void videoSettingsAreSentAndReadBack() throws Exception {
        VideoSetActivity video = open("ADR820", R.id.tv_setting_video, VideoSetActivity.class);
        // Starts at 3 minutes; index 2 goes out as "2" under 2003 and reads back as 5 minutes on
        // reopening.
        until("3 minutes", text(video, R.id.tv_video_time_length));
        pick(video, R.id.rl_video_time_length, 2);
        // The WDR toggle on this screen sets 2004 to "1".
        tap(video.findViewById(R.id.tb_photo_wdr));
        until("2", camera("2003"));
        until("1", camera("2004"));
        // the toggles shown from the camera's values sent nothing back
        assertEquals("1", camera("2007").get());
        assertEquals("1", camera("2012").get());
        host.back();
        until("5 minutes", text(reopen(R.id.tv_setting_video, VideoSetActivity.class), R.id.tv_video_time_length));
    }

    @Test
    public void photoSizeAndWdrAreSentAndSizeReadBack() throws Exception {
        PhotoActivity photo = open("ADR820", R.id.tv_setting_pice, PhotoActivity.class);
        // The rows are used only after the screen's loading dialog has closed, that is, after its
        // values have come from the camera.
        loaded(photo);
        pick(photo, R.id.rl_photo_size, 2);
        tap(photo.findViewById(R.id.tb_photo_wdr));
        // Index 2 goes out as "2" under 1002 and reads back as 5M.
        until("2", camera("1002"));
        until("1", camera("2004"));
        host.back();
        until("5M", text(reopen(R.id.tv_setting_pice, PhotoActivity.class), R.id.tv_photo_size));
    }

    @Test
    public void autoTestCodesDriveTheToggleAndTheSize() throws Exception {
        PhotoActivity photo = open("ADR820", R.id.tv_setting_pice, PhotoActivity.class);
        until("12M", text(photo, R.id.tv_photo_size));
        // Codes posted to NVTKitModel in the form number&value act on the open screen: after these
        // two, 2004 and 1002 are both "1" and the size label changes from 12M to 8M.
        NVTKitModel.post("140&1");
        NVTKitModel.post("130&1");
        until("1", camera("2004"));
        until("1", camera("1002"));
        until("8M", text(photo, R.id.tv_photo_size));
    }

    @Test
    public void formatEmptiesTheCard() throws Exception {
        File clip = new File(card.getRoot(), "ADR820/NORMAL/clip.MP4");
        SDcardActivity sd = open("ADR820", R.id.tv_setting_sdcard, SDcardActivity.class);
        // Written only after open, once ADR820/NORMAL exists, because Files.write creates no
        // parent folders (compare the mkdirs in settingsOf920AndFormatRereadsTheCapacity).
        Files.write(clip.toPath(), new byte[100]);
        until(sd.getString(R.string.sd_insert), text(sd, R.id.tv_sd_input));
        tap(sd.findViewById(R.id.tv_sd_format));
        // text_confirm belongs to the confirmation dialog that the format tap opened.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm));
        until(sd.getString(R.string.string_format_succeed), dialogTitle());
        assertFalse(clip.exists());
        // The format must also be announced by an app broadcast with this action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.philips.GoSure.MyApplication.format_finish".equals(sent.getAction())));
    }

    @Test
    public void autoPowerOffIsReadBack() throws Exception {
        AdvancedActivity advanced = open("ADR820", R.id.tv_setting_advanced, AdvancedActivity.class);
        until("OFF", text(advanced, R.id.tv_advanced_close));
        // Index 2 goes out as "2" under 3007 and reads back as "3 min".
        pick(advanced, R.id.rl_advanced_close, 2);
        until("2", camera("3007"));
        host.back();
        until("3 min", text(reopen(R.id.tv_setting_advanced, AdvancedActivity.class), R.id.tv_advanced_close));
    }

    @Test
    public void hotspotModeAndBack() throws Exception {
        AdvancedActivity advanced = open("ADR820", R.id.tv_setting_advanced, AdvancedActivity.class);
        // The phone's own hotspot settings, which the app must pass to the camera as name:key
        // under 3032.
        WifiConfiguration phone = new WifiConfiguration();
        phone.SSID = "Phone";
        phone.preSharedKey = "abcdefgh";
        ((WifiManager) advanced.getSystemService(Context.WIFI_SERVICE)).setWifiApConfiguration(phone);
        // The camera's loopback address, which hotspot mode must keep in Util.device_ip and in the
        // ip preferences.
        String address = "127.0.0.1:" + host.camera.getPort();

        // The first tap switches to hotspot mode; the label then offers set_wifi, the way back.
        tap(advanced.findViewById(R.id.rl_hotspot));
        until(advanced.getString(R.string.set_wifi), text(advanced, R.id.tv_hotspot));
        assertEquals("Phone:abcdefgh", camera("3032").get());
        assertEquals("1", camera("3033").get());
        assertEquals(address, Util.device_ip);
        assertEquals(address, advanced.getSharedPreferences("ip", 0).getString("device_ip", null));

        // The second tap returns to the camera's Wi-Fi: 3033 goes to "0", the phone's AP is
        // disabled, device_ip falls back to Util.CAMERA_IP, and the system Wi-Fi settings are
        // opened outside the app.
        tap(advanced.findViewById(R.id.rl_hotspot));
        until(advanced.getString(R.string.set_hotspot), text(advanced, R.id.tv_hotspot));
        assertEquals("0", camera("3033").get());
        assertEquals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED, NVTKitModel.getWifiApState());
        assertEquals(Util.CAMERA_IP, Util.device_ip);
        assertTrue(host.outside.stream().anyMatch(sent -> Settings.ACTION_WIFI_SETTINGS.equals(sent.getAction())));
        // The address saved in preferences survives the switch back, so restoreDeviceIp brings
        // device_ip back to it.
        DeviceConfig.restoreDeviceIp(advanced);
        assertEquals(address, Util.device_ip);
    }

    @Test
    public void hotspotOf920BackWithoutTheCameraOpensTheWifiList() throws Exception {
        host = new AppHost(card.getRoot(), "ADR920");
        drawer(host.home(), R.id.tv_drawer_setting);
        SettingHome920Activity settings = host.waitFor(SettingHome920Activity.class);
        // The phone's AP is marked on and the camera server is stopped, so the app cannot reach
        // the camera after the tap.
        NVTKitModel.setWifiApEnabled(null, true);
        host.camera.stop();
        tap(settings.findViewById(R.id.rl_hotspot));
        // Runs the app at phone pace so that its waits for the camera can run out before
        // WifiListActivity is expected.
        host.runAtPhonePace(12000);
        host.waitFor(WifiListActivity.class);
    }

    @Test
    public void firmwareVersionIsShownAndResetRestoresTheCamera() throws Exception {
        SystemSetActivity system = open("ADR820", R.id.tv_setting_system, SystemSetActivity.class);
        until("ADR820.V1.0", text(system, R.id.tv_sys_versions));
        host.back();
        // Photo size is set to "2" directly; after restore and the move to the Wi-Fi list, 1002 is
        // back to "0".
        NVTKitModel.setPhotoSize("2");
        tap(host.waitFor(SettingHomeActivity.class).findViewById(R.id.tv_setting_restore));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm));
        host.waitFor(WifiListActivity.class);
        assertEquals("0", camera("1002").get());
    }

    @Test
    public void headlightWarningIsReadBack() throws Exception {
        ADASActivity adas = open("ADR730i", R.id.tv_setting_adas, ADASActivity.class);
        loaded(adas);
        // The first tap sends "1" under 8013; the reopened screen must show the warning as on,
        // which the second tap proves by sending "0".
        tap(adas.findViewById(R.id.tb_adas_header_light_warn));
        until("1", camera("8013"));
        host.back();
        adas = reopen(R.id.tv_setting_adas, ADASActivity.class);
        loaded(adas);
        // shown as on, so a tap turns it off
        tap(adas.findViewById(R.id.tb_adas_header_light_warn));
        until("0", camera("8013"));
    }

    @Test
    public void settingsOf920AndFormatRereadsTheCapacity() throws Exception {
        new File(card.getRoot(), "ADR920/PHOTO").mkdirs();
        // A photo of 3 << 20 bytes, written before the host starts; the camera gives space in
        // whole MB by shifting bytes right by 20, so the photo figure reads 3M.
        Files.write(new File(card.getRoot(), "ADR920/PHOTO/big.JPG").toPath(), new byte[3 << 20]);
        host = new AppHost(card.getRoot(), "ADR920");
        drawer(host.home(), R.id.tv_drawer_setting);
        SettingHome920Activity settings = host.waitFor(SettingHome920Activity.class);
        until(settings.getString(R.string.string_photo) + "3M", text(settings, R.id.tv_sd_photo));
        // On the 920 the version carries VR after the model name.
        until("ADR920VR.V1.0", text(settings, R.id.tv_sys_versions));
        // Index 9 of the EV list goes out as "9" under 2005 and reads back as +1.0 after
        // reopening.
        pick(settings, R.id.rl_photo_ev, 9);
        tap(settings.findViewById(R.id.tb_video_record));
        // The date row sends today's date as yyyy-MM-dd under 3006.
        tap(settings.findViewById(R.id.rl_sys_date));
        until("9", camera("2005"));
        until("0", camera("2007"));
        until(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), camera("3006"));

        tap(settings.findViewById(R.id.tv_sd_format));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm));
        until(settings.getString(R.string.string_format_succeed), dialogTitle());
        // Confirming the success dialog makes the screen read the card again, so the photo figure
        // drops from 3M to 0M.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm));
        until(settings.getString(R.string.string_photo) + "0M", text(settings, R.id.tv_sd_photo));

        host.back();
        // Leaving and coming back through the drawer builds the 920 settings screen anew, so +1.0
        // has to come from the camera.
        drawer(host.waitFor(HomeActivity.class), R.id.tv_drawer_setting);
        until("+1.0", text(host.waitFor(SettingHome920Activity.class), R.id.tv_photo_ev));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void pairingSendsTheCarNetworkAndTurnsOnAutoRecord() throws Exception {
        host = new AppHost(card.getRoot(), "ADR730i");
        drawer(host.home(), R.id.tv_drawer_banma);
        tap(host.waitFor(BanmaGuideActivity.class).findViewById(R.id.match));
        BanmaConnectActivity connect = host.waitFor(BanmaConnectActivity.class);
        // Switched off before pairing, so the "1" checked under 2012 afterwards is not left over
        // from before.
        NVTKitModel.setMovieRecOnConnect(false);
        ((EditText) connect.findViewById(R.id.ssid)).setText("Car");
        ((EditText) connect.findViewById(R.id.password)).setText("pw123");
        ((EditText) connect.findViewById(R.id.code)).setText("8888");
        tap(connect.findViewById(R.id.set));
        host.waitFor(WifiListActivity.class);
        // The car network's name, password and code reach the camera joined by colons under 8002.
        assertEquals("Car:pw123:8888", camera("8002").get());
        assertEquals("1", camera("2012").get());
    }
}
