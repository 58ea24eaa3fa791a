package com.philips.GoSure;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.philips.GoSure.helper.AdrWifiManager;
import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.request.RequestSendHandler;

import butterknife.internal.DebouncingOnClickListener;

import org.rajawali3d.util.Capabilities;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import camera.CameraServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host: runs the app from its launcher against the camera stand-in on loopback, and plays the
 * phone's Wi-Fi in Robolectric's shadows: the scan finds the camera's network (and a home network),
 * which the phone joins when the app enables it with the right key; its state goes out as the
 * sticky NETWORK_STATE_CHANGED broadcast. It follows the screens the app starts, on Robolectric's
 * clock, with the camera and the app's worker threads running alongside in real time.
 */
public class AppHost {
    public static final String PASSWORD = "12345678";

    public final CameraServer camera;
    public final String ssid;
    public final String capabilities;
    /** Intents the app started for other apps (system settings). */
    public final List<Intent> outside = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowWifiManager wifi;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Pair<Integer, Boolean> enabled;
    private int joined = -1;
    private int refused = -1;
    private long nextTry;
    private boolean away;
    /** Screens started for a result, which goes to the screen below as they finish. */
    private final List<Activity> forResult = new ArrayList<>();

    /** A camera of the model ("ADR820", "ADR730i", "ADR920") behind a WPA2 network. */
    public AppHost(File media, String model) throws IOException {
        this(media, model, "[WPA2-PSK-CCMP][ESS]");
    }

    public AppHost(File media, String model, String capabilities) throws IOException {
        // The app's singletons (and its cached camera file list) outlive Robolectric's application,
        // and so does ButterKnife's click debounce (re-enabled by a post that an earlier test's end
        // may drop); the phone's GL is ES 2 (Rajawali would ask EGL, which does not run here).
        set(DeviceConfig.class, "instance", null);
        set(AdrWifiManager.class, "instance", null);
        set(DeviceConnector.class, "instance", null);
        set(RequestSendHandler.class, "instance", null); // the request thread too: a fresh one per run
        FileListCache.setFileList(null);
        set(DebouncingOnClickListener.class, "enabled", true);
        set(Capabilities.class, "mGLESMajorVersion", 2);
        set(Capabilities.class, "sGLChecked", true);
        set(NVTKitModel.class, "apState", Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED); // the phone's hotspot off
        camera = new CameraServer(media, model);
        System.setProperty(Util.CAMERA_PROPERTY, "127.0.0.1:" + camera.getPort());
        Util.setDeciceIP("192.168.1.254");
        ssid = "PHILIPS_" + model;
        this.capabilities = capabilities;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setLocation(true);
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance(ssid, "02:11:22:33:44:55",
                capabilities, -40, 2412), ShadowScanResult.newInstance("Home", "02:66:77:88:99:00",
                "[WPA2-PSK-CCMP][ESS]", -60, 2437)));
    }

    private static void set(Class<?> c, String field, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Location services on or off (the Wi-Fi list asks for them when off). */
    public void setLocation(boolean on) {
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", on ? 3 : 0);
    }

    /** A network saved by an earlier run, with the camera network's security type. */
    public AppHost saveNetwork(String ssid, String password) {
        DeviceConfig.getInstance().saveSsid(app, ssid);
        DeviceConfig.getInstance().savePassword(app, password);
        DeviceConfig.getInstance().saveCapability(app, capabilities.contains("PSK") ? "PSK"
                : capabilities.contains("WEP") ? "WEP" : "Open");
        return this;
    }

    /** The phone is on the camera's network as the app starts. */
    public AppHost joined() {
        return joined(ssid);
    }

    /** The phone is on the network (the camera's, or another, such as "Home"), joined by the user. */
    public AppHost joined(String network) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(network);
        wifi.setConnectionInfo(info);
        networkState(true);
        return this;
    }

    /** Opens the manifest's launcher activity. */
    public AppHost start() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    /** Saved camera network, launcher, until HomeActivity shows. */
    public HomeActivity home() {
        return saveNetwork(ssid, PASSWORD).start().waitFor(HomeActivity.class);
    }

    /** The screen on top, or null once all are closed. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for ms of its clock (the camera and worker threads in real time alongside). */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /** Runs for ms of the app's clock at a phone's pace, so that its worker threads keep up with the clock as they do there. */
    public AppHost runAtPhonePace(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            step();
            Thread.sleep(48);
        }
        return this;
    }

    /** Runs until a screen of the class is on top (for at most 10 s). */
    public <T extends Activity> T waitFor(Class<T> screen) {
        for (long end = System.currentTimeMillis() + 10000; !screen.isInstance(current())
                && System.currentTimeMillis() < end; ) {
            step();
        }
        if (!screen.isInstance(current())) {
            throw new AssertionError("expected " + screen.getSimpleName() + ", on " + current());
        }
        return screen.cast(current());
    }

    /** Runs until the condition holds (for at most 10 s). */
    public void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, on " + current());
            }
        }
    }

    /** Runs until the work queued on the app's request thread (RequestThread), and what it posts, is done. */
    public void settle() {
        Looper worker = RequestSendHandler.getInstance().getLooper();
        do {
            shadowOf(worker).idle();
            run(100);
        } while (!shadowOf(worker).isIdle());
    }

    /** A back key press on the top screen, or back from another app's screen. */
    public void back() {
        if (away) {
            away = false;
            stack.get(stack.size() - 1).restart().resume();
            return;
        }
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        step();
    }

    /** The phone loses the camera's Wi-Fi. */
    public void dropWifi() {
        joined = -1;
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance());
        networkState(false);
    }

    public void close() {
        RequestSendHandler requests = RequestSendHandler.getInstance();
        boolean top = true;
        while (!stack.isEmpty()) {
            close(stack.remove(stack.size() - 1), top);
            top = false;
        }
        // the app's own quit, as HomeActivity's end makes it; the request queued last ends while
        // the app and the camera are still up
        requests.quit2();
        try {
            requests.getLooper().getThread().join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        SocketHBModel.stopSocketHB();
        camera.stop();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        playWifi();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            open(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                handBack(stack.get(i).get(), i > 0 ? stack.get(i - 1) : null);
                boolean top = i == stack.size() - 1;
                close(stack.remove(i), top);
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens a screen as the app starts it: the back stack as the intent's flags and the manifest's launch mode make it. */
    public void open(Intent intent) {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            outside.add(intent);
            if (!stack.isEmpty() && !away) {
                away = true;
                stack.get(stack.size() - 1).pause().stop();
            }
            return;
        }
        Class<? extends Activity> screen;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            screen = Class.forName(info.name).asSubclass(Activity.class);
            singleTop |= info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        int at = stack.size();
        while (at > 0 && !screen.isInstance(stack.get(at - 1).get())) {
            at--;
        }
        if (at > 0 && at < stack.size() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (boolean top = true; stack.size() > at; top = false) {
                close(stack.remove(stack.size() - 1), top);
            }
            if (singleTop) {
                stack.get(at - 1).newIntent(intent).restart().resume();
                return;
            }
            close(stack.remove(at - 1), false);
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && singleTop && screen.isInstance(top.get())) {
            top.newIntent(intent);
            return;
        }
        ShadowActivity.IntentForResult request = null; // this start's request code, past earlier starts'
        while (top != null && (request = shadowOf(top.get()).getNextStartedActivityForResult()) != null
                && request.intent != intent) {
        }
        if (top != null) {
            top.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).create();
        if (request != null && request.requestCode >= 0) {
            forResult.add(c.get());
        }
        if (c.get().isFinishing()) { // finished in onCreate: destroyed at once, as Android does
            handBack(c.get(), top);
            c.destroy();
            if (top != null) {
                top.resume();
            }
            return;
        }
        stack.add(c.start().postCreate(null).resume().visible());
        if (top != null) {
            top.stop();
        }
    }

    /** A finished screen's result, when it was started for one. */
    private void handBack(Activity done, ActivityController<? extends Activity> to) {
        if (forResult.remove(done) && to != null) {
            shadowOf(to.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    private static void close(ActivityController<? extends Activity> c, boolean resumed) {
        if (resumed) {
            c.pause().stop();
        }
        try {
            c.destroy();
        } catch (LinkageError e) {
            // the 360 view's renderer asks EGL for its context on detach; GL does not run here
        }
    }

    /**
     * Joins the camera network when the app enables it with the right key; with a wrong key the
     * supplicant tries again each second, reporting an authentication error, while it stays saved.
     * A joined network that the app removes is left.
     */
    private void playWifi() {
        if (joined != -1 && wifi.getWifiConfiguration(joined) == null) {
            dropWifi();
        }
        if (refused != -1 && wifi.getWifiConfiguration(refused) != null && SystemClock.uptimeMillis() >= nextTry) {
            nextTry = SystemClock.uptimeMillis() + 1000;
            Intent error = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            error.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
            app.sendBroadcast(error);
        }
        Pair<Integer, Boolean> last = wifi.getLastEnabledNetwork();
        if (last == null || last == enabled) {
            return;
        }
        enabled = last;
        WifiConfiguration c = wifi.getWifiConfiguration(last.first);
        if (c == null || !("\"" + ssid + "\"").equals(c.SSID)) {
            return;
        }
        String key = "\"" + PASSWORD + "\"";
        if (capabilities.contains("PSK") ? !key.equals(c.preSharedKey)
                : capabilities.contains("WEP") && !key.equals(c.wepKeys[0])) {
            refused = last.first;
            return;
        }
        joined = last.first;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(joined);
        wifi.setConnectionInfo(info);
        networkState(true);
    }

    private void networkState(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connected ? info : null);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }
}
