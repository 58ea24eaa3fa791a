package com.philips.GoSure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command (README "Start"): the app from its launcher on the host, printing each screen it
 * reaches with its visible texts (and a dialog it shows), until one stays for 10 s. Options (system properties):
 * start.network=SSID:password, a saved network; start.model=ADR820|ADR730i|ADR920, the camera;
 * start.screen=.ui.activity.LoadingActivity, an exported screen opened by its class name in place of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File media = Files.createTempDirectory("camera").toFile();
        AppHost host = new AppHost(media, System.getProperty("start.model", "ADR820"));
        String network = System.getProperty("start.network", "");
        if (!network.isEmpty()) {
            String[] saved = network.split(":", 2);
            host.saveNetwork(saved[0], saved.length > 1 ? saved[1] : "");
        }
        System.out.println("camera " + host.ssid + " (password " + AppHost.PASSWORD + ") on 127.0.0.1:"
                + host.camera.getPort() + ", saved network: " + (network.isEmpty() ? "none" : network));
        String screen = System.getProperty("start.screen", "");
        if (screen.isEmpty()) {
            host.start();
        } else { // as the system starts a screen by its class name (am start): only an exported one
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent().setClassName(app, screen.startsWith(".") ? app.getPackageName() + screen : screen);
            if (!app.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported) {
                throw new IllegalArgumentException(screen + " is not exported: the system can't start it");
            }
            host.open(intent);
        }
        Activity shown = null;
        String printed = null;
        for (int still = 0; still < 20 && host.current() != null; still++) {
            host.run(500);
            if (host.current() != shown) {
                shown = host.current();
                still = 0;
            }
            StringBuilder texts = new StringBuilder("screen " + shown.getClass().getSimpleName() + ":");
            collect(shown.getWindow().getDecorView(), texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                texts.append(" dialog:");
                collect(dialog.getWindow().getDecorView(), texts);
            }
            if (!texts.toString().equals(printed)) {
                printed = texts.toString();
                System.out.println(printed);
            }
        }
        host.close();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
