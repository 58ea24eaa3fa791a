/*
 * Tracks whether the fragment is shown, and shows or dismisses one loading dialog on the UI
 * thread. A flag guards creation, so repeated requests to start loading open only one dialog until
 * loading is turned off.
 */
package com.philips.GoSure.home.fragment.download;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.philips.GoSure.helper.DialogHelper;

public abstract class LoadingFragment extends Fragment {
    /**
     * True from view creation on; it then follows hide and show events and subclass calls to
     * setVisible.
     */
    private boolean visible = false;
    private Dialog loadingDialog;
    private boolean loading = false;
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }
    /**
     * The work is posted to the UI thread. With no attached activity the request is dropped and
     * the loading flag stays unchanged.
     */
    protected void setLoading(final boolean loading) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (loading) {
                        // Calling setLoading(true) twice creates one dialog, because the second
                        // call finds the flag already true.
                        if (!LoadingFragment.this.loading) {
                            if (getActivity() != null) {
                                try {
                                    loadingDialog = DialogHelper.createLoadingDialog(
                                             getActivity());
                                } catch (Exception e) {
                                }
                            }
                            // Set even if creating the dialog threw, so a later false still resets
                            // the flag.
                            LoadingFragment.this.loading = true;
                        }
                    } else {
                        LoadingFragment.this.loading = false;
                        // Dismisses the last dialog created; any exception from dismissing is
                        // ignored.
                        if (loadingDialog != null) {
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        }
    }

    protected boolean isVisibleToUser() {
        return visible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        visible = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        visible = !hidden;
        super.onHiddenChanged(hidden);
    }
}
