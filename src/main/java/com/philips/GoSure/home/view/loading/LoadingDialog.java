/*
 * Shows one full-screen loading dialog with a message at a time. The dialog is kept in a static
 * field so any caller can dismiss it later.
 */
package com.philips.GoSure.home.view.loading;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.GoSure.R;

public class LoadingDialog {

    private static Dialog dialog;

    public static void dismissLoading()
    {
        // Does nothing when no dialog has been shown yet or when it is already closed.
        if(dialog!=null && dialog.isShowing())
        {
            dialog.cancel();
        }
    }

    public static void showLoading(final Activity activity, String text, boolean cancelable)
    {
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_dialog,null);
        TextView tvText = (TextView) view.findViewById(R.id.id_tv_loading_dialog_text);

        tvText.setText(text);
        // Closes any previous dialog before replacing the stored one, so dismissLoading
        // reaches the latest dialog.
        dismissLoading();
        dialog = new Dialog(activity, R.style.loading_dialog_style);
        // cancelable decides whether the back key may close the dialog.
        dialog.setCancelable(cancelable);
        // MATCH_PARENT params make the layout fill the dialog window.
        dialog.setContentView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }
}
