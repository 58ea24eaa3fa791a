package com.philips.GoSure.ui.base;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.philips.GoSure.helper.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. After onCreate it runs the setup hooks, asks once per process for the
 * permissions Wi-Fi scanning and saving files need (request code 0), then runs startSplashFlow.
 * The loading calls show one loading dialog and may come from any thread.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static boolean permissionsAsked = false;
    private Dialog loadingDialog;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onSetupViews();
        onLoadData();
        onViewReady();
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty() || permissionsAsked) {
            startSplashFlow();
        } else {
            permissionsAsked = true;
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            startSplashFlow();
        }
    }

    @Override
    protected void onDestroy() {
        cancelPendingMessages();
        showLoading(false);
        super.onDestroy();
    }

    public void onSetupViews() {
    }

    public void onLoadData() {
    }

    public void onViewReady() {
    }

    /**
     * The entry screen's navigation; runs once the permissions are answered.
     */
    public void startSplashFlow() {
    }

    /**
     * Drops work the screen has queued; runs when it is destroyed.
     */
    public void cancelPendingMessages() {
    }

    public void showLoading(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    // One dialog at a time, and none on a screen that is closing.
                    if ((loadingDialog == null || !loadingDialog.isShowing()) && !isFinishing()) {
                        loadingDialog = DialogHelper.createLoadingDialog(BaseActivity.this);
                    }
                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    public void showProgressDialog(boolean show) {
        showLoading(show);
    }

    public void setLoading(boolean loading) {
        showLoading(loading);
    }

    public void setBusy(boolean busy) {
        showLoading(busy);
    }

    public void setLoadingState(boolean loading) {
        showLoading(loading);
    }

    public void showProgress(boolean show) {
        showLoading(show);
    }
}
