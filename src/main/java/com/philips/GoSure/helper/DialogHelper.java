/*
 * Builds and immediately shows the app's loading dialogs. The two loading methods inflate
 * dialog_loading, tint its spinner with colorPrimary and pass the view to showDialog. showDialog
 * wraps any view in a full-size Dialog themed progress_dialog_style on a transparent window. The
 * three view-based methods return null and show nothing when the context is null.
 */
package com.philips.GoSure.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.philips.GoSure.R;
import com.philips.GoSure.home.dialog.DownloadProgressDialog;

public class DialogHelper {
    /**
     * 得到自定义的progressDialog
     * @param context
     */
    public static Dialog createLoadingDialog(Context context) {
        Dialog loadingDialog = null;
        if(context != null){
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
            int color = context.getResources().getColor(R.color.colorPrimary);
            // SRC_IN keeps the spinner's shape and replaces its colour with the primary colour.
            progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            loadingDialog = showDialog(context, view, false);
        }

        return loadingDialog;
    }

    /**
     * Identical to createLoadingDialog except that whether the dialog can be cancelled follows
     * isCancelable instead of always being false.
     */
    public static Dialog createCancelableLoadingDialog(Context context, boolean isCancelable){
        Dialog loadingDialog = null;
        if(context != null){
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
            int color = context.getResources().getColor(R.color.colorPrimary);
            progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            loadingDialog = showDialog(context, view, isCancelable);
        }

        return loadingDialog;
    }

    /**
     * The dialog is already showing when returned, so the caller owns dismissing it. The view's
     * background is replaced by dialog_background and the window background is made transparent,
     * so only the view's own background is drawn.
     */
    public static Dialog showDialog(Context context, View view, boolean isCancelable) {
        Dialog loadingDialog = null;
        if(context != null){
            LayoutInflater inflater = LayoutInflater.from(context);
            view.setBackgroundResource(R.drawable.dialog_background);
            loadingDialog = new Dialog(context, R.style.progress_dialog_style);
            loadingDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingDialog.setCancelable(isCancelable);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.show();
        }
        return loadingDialog;
    }

    /**
     * Unlike the other methods, this neither checks the context nor shows the dialog; it only
     * constructs a DownloadProgressDialog with the given text.
     */
    public static DownloadProgressDialog createDialog(Context context, String content){
        return new DownloadProgressDialog(context, content);
    }
}
