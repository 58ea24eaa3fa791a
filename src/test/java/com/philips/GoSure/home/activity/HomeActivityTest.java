/*
 * Tests HomeActivity after AppHost brings it up against a local camera server for a given model.
 * It covers the phone time sent to the camera, the one-time hint and the double-back exit, moving
 * the camera onto the phone's hotspot, and the drawer entries with the screens they open. Those
 * screens differ by model and, for the 730i, by a Chinese locale. The helpers read shown dialogs
 * and drawable resource ids through Robolectric shadows, so tests can check which image a screen
 * displays. Each test assigns host through home(), and tearDown closes it.
 */
package com.philips.GoSure.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ntk.nvtkit.NVTKitModel;
import com.philips.GoSure.AppHost;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.home.view.HintDialog;
import com.philips.GoSure.setting.SettingHome920Activity;
import com.philips.GoSure.setting.SettingHomeActivity;
import com.philips.GoSure.ui.activity.AboutActivity;
import com.philips.GoSure.ui.activity.HelpActivity;
import com.philips.GoSure.ui.activity.ImageActivity;
import com.philips.GoSure.ui.activity.PrivacyActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The home screen's own jobs and its drawer, from the launcher against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    /** The phone's own hotspot is off (WifiManager.WIFI_AP_STATE_DISABLED). */
    @Implements(WifiManager.class)
    public static class ShadowHotspotOff extends ShadowWifiManager {
        @Implementation
        protected int getWifiApState() {
            return 11;
        }
    }

    private HomeActivity home(String model) throws Exception {
        host = new AppHost(card.getRoot(), model);
        HomeActivity home = host.home();
        // Settling runs the work home does on start, so later assertions see its hint dialog and
        // the commands it sent.
        host.settle();
        return home;
    }

    /** Taps a drawer entry, the drawer open as the user opens it, and follows the screen it opens. */
    private <T extends Activity> T drawer(HomeActivity home, int entry, Class<T> screen) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation before the click, and settle lets the entry's
        // action run before waitFor looks for the screen.
        home.findViewById(entry).performClick();
        host.settle();
        return host.waitFor(screen);
    }

    private static int image(ImageView view) {
        // Tests compare the resource id the drawable was created from against R.drawable
        // constants, with no need to compare bitmaps.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static List<HintDialog> hints() {
        List<HintDialog> hints = new ArrayList<>();
        // Every shown dialog is scanned, not just the latest, so the count proves a single hint
        // even if other dialogs followed it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof HintDialog) {
                hints.add((HintDialog) dialog);
            }
        }
        return hints;
    }

    private static int image(HintDialog hint) {
        // The hint's image is taken as the first child of its content view.
        return image((ImageView) ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void phoneTimeIsSentToTheCamera() throws Exception {
        home("ADR820");
        // The test treats status 3006 as the date and 8001 as the time the camera holds. Parsing
        // both back with a 60 s tolerance allows the run to cross a minute boundary.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), NVTKitModel.qryDeviceStatus().get("3006"));
        long sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(NVTKitModel.qryDeviceStatus().get("3006") + " "
                + NVTKitModel.qryDeviceStatus().get("8001")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);
    }

    @Test
    public void hintShowsOnceAndTwoBacksExit() throws Exception {
        HomeActivity home = home("ADR820");
        assertEquals(1, hints().size());
        assertEquals(R.drawable.video_820_b, image(hints().get(0)));

        host.back();
        assertEquals(home.getString(R.string.application_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The first back only toasts and home stays open; the second finishes it.
        host.back();
        assertTrue(home.isFinishing());

        host.start().waitFor(HomeActivity.class);
        host.settle();
        // Starting again from the launcher must not add a second hint: the count of hint dialogs
        // stays at one.
        assertEquals(1, hints().size());
    }

    /** The phone's hotspot is off and set up; the app's preference asks to move the camera onto it. */
    private void hotspotMovesTheCameraOntoIt(String model) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The Hotspot preference set to true and a configured access point are set up before home
        // starts, while the shadow reports the hotspot as off.
        app.getSharedPreferences("Hotspot", Context.MODE_PRIVATE).edit().putBoolean("Hotspot", true).commit();
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "MyPhone";
        ap.preSharedKey = "87654321";
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiApConfiguration(ap);

        home(model);
        // Waiting for resume to be enabled marks the end of the move. Then 3032 holds the ssid and
        // key joined by a colon, 3033 reads "1", and the camera's address is saved in the ip
        // preferences.
        host.until(() -> DeviceConfig.getInstance().isResumeEnabled());
        assertEquals("MyPhone:87654321", NVTKitModel.qryDeviceStatus().get("3032"));
        assertEquals("1", NVTKitModel.qryDeviceStatus().get("3033"));
        assertEquals("127.0.0.1:" + host.camera.getPort(),
                app.getSharedPreferences("ip", Context.MODE_PRIVATE).getString("device_ip", null));
    }

    @Test
    @Config(shadows = ShadowHotspotOff.class)
    public void hotspotPreference820SendsTheHotspotThroughTheVendorCalls() throws Exception {
        // Both models must end with the same camera status and saved address, whatever calls each
        // one makes.
        hotspotMovesTheCameraOntoIt("ADR820");
    }

    @Test
    @Config(shadows = ShadowHotspotOff.class)
    public void hotspotPreference920SendsTheHotspotAsCustomCommands() throws Exception {
        hotspotMovesTheCameraOntoIt("ADR920");
    }

    @Test
    public void drawer820OpensItsManualAboutPrivacyAndSettings() throws Exception {
        HomeActivity home = home("ADR820");
        // For the 820 in the default locale the drawer's pairing entry stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.tv_drawer_banma).getVisibility());

        HelpActivity help = drawer(home, R.id.tv_drawer_help, HelpActivity.class);
        // Help hides the 920 guide for this model, and its 820 guide opens the um image.
        assertEquals(View.GONE, help.findViewById(R.id.help_920QSG).getVisibility());
        help.findViewById(R.id.help_820QSG).performClick();
        assertEquals(R.drawable.um, image((ImageView) host.waitFor(ImageActivity.class).findViewById(R.id.src_pic)));
        // Two backs leave the image and help screens and return to home.
        host.back();
        host.back();

        AboutActivity about = drawer(home, R.id.tv_drawer_about, AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.privacy).performClick();
        assertEquals(R.drawable.privacy, image((ImageView) host.waitFor(PrivacyActivity.class).findViewById(R.id.content)));
        host.back();
        host.back();

        home.findViewById(R.id.rb_main_bottom_pice).performClick();
        host.settle();
        // Switching to the picture tab hides the first fragment. The drawer's home entry must show
        // it again and check the video tab without finishing home.
        Fragment video = home.getSupportFragmentManager().getFragments().get(0);
        assertTrue(video.isHidden());
        drawer(home, R.id.tv_drawer_home, HomeActivity.class);
        assertFalse(video.isHidden());
        assertTrue(((RadioButton) home.findViewById(R.id.rb_main_bottom_video)).isChecked());
        assertFalse(home.isFinishing());

        // The 820 settings entry opens SettingHomeActivity, where the 920's opens
        // SettingHome920Activity.
        drawer(home, R.id.tv_drawer_setting, SettingHomeActivity.class);
    }

    @Test
    public void drawer920OpensItsOwnSettingsAndManual() throws Exception {
        HomeActivity home = home("ADR920");
        HelpActivity help = drawer(home, R.id.tv_drawer_help, HelpActivity.class);
        help.findViewById(R.id.help_920QSG).performClick();
        // The 920 guide opens the qsg920 image.
        assertEquals(R.drawable.qsg920, image((ImageView) host.waitFor(ImageActivity.class).findViewById(R.id.src_pic)));
        host.back();
        host.back();

        drawer(home, R.id.tv_drawer_setting, SettingHome920Activity.class);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void pairingEntry730iInChinaFromTheHintAndTheDrawer() throws Exception {
        // Under zh-rCN the 730i shows the surface view, hides the PIP button and shows the pairing
        // entry in the drawer.
        HomeActivity home = home("ADR730i");
        assertEquals(View.VISIBLE, home.findViewById(R.id.surface).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.button_pip).getVisibility());

        HintDialog hint = hints().get(0);
        assertEquals(R.drawable.video_730_b, image(hint));
        // Dismissing the hint leads to a second dialog; run(100) lets it appear, and its confirm
        // opens BanmaGuideActivity.
        hint.dismiss();
        host.run(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm).performClick();
        host.waitFor(BanmaGuideActivity.class);
        host.back();

        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_drawer_banma).getVisibility());
        drawer(home, R.id.tv_drawer_banma, BanmaGuideActivity.class);
        host.back();

        HelpActivity help = drawer(home, R.id.tv_drawer_help, HelpActivity.class);
        help.findViewById(R.id.help_730QSG).performClick();
        // The 730i guide opens the qsg_730i image.
        assertEquals(R.drawable.qsg_730i, image((ImageView) host.waitFor(ImageActivity.class).findViewById(R.id.src_pic)));
    }
}
