package com.philips.GoSure.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.philips.GoSure.helper.DeviceConnector;
import com.philips.GoSure.helper.DialogHelper;

/**
 * Base of the Wi-Fi screens: view, listener and data hooks run after onCreate, and a progress
 * dialog that may be driven from any thread.
 */
public class BaseActivity2 extends Activity {

    protected DeviceConnector deviceConnector = DeviceConnector.getInstance();
    /**
     * Time of the last counted back press, for the double-press exit.
     */
    protected long lastBackPressTime;
    private Dialog progressDialog;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog(false);
        super.onDestroy();
    }

    public void initViews() {
    }

    public void initListeners() {
    }

    public void initData() {
    }

    public void showProgressDialog(final boolean show, final boolean cancelable,
                                   final DialogInterface.OnCancelListener cancelListener) {
        if (!show) {
            dismissProgressDialog(false);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((progressDialog == null || !progressDialog.isShowing()) && !isFinishing()) {
                    progressDialog = DialogHelper.createCancelableLoadingDialog(BaseActivity2.this, cancelable);
                    progressDialog.setOnCancelListener(cancelListener);
                }
            }
        });
    }

    /**
     * cancel closes it as a user cancel would, running the cancel listener; otherwise it is only
     * dismissed.
     */
    public void dismissProgressDialog(final boolean cancel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (cancel) {
                        progressDialog.cancel();
                    } else {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            }
        });
    }
}
