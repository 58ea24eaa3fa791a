/*
 * A borderless confirmation dialog with one button. The constructors store the title resource and
 * the layout choice, then initView inflates the layout, sets the title, binds the button through
 * Butter Knife and makes the window transparent and undimmed. A click on text_confirm runs
 * onClick, which calls the listener and then dismisses the dialog. setConfirmText and
 * setContentWidth adjust the built views afterwards.
 */
package com.philips.GoSure.home.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.philips.GoSure.R;

public class ConfirmDialog  extends Dialog {

    private Context context;
    private View contentView;
    TextView TitleView;
    TextView ConfirmTextView;
    private ConfirmDialog.ConfirmListener listener;

    int titleResId;

    private LinearLayout rootLayout;

    private boolean useSecondLayout = false;

    @Bind(R.id.text_confirm)
    TextView mBtnConfirm;

    /**
     * Each step is wrapped on its own, so an exception from the listener is printed and the dialog
     * still dismisses. This includes the NullPointerException thrown when the listener is null.
     */
    @OnClick(R.id.text_confirm)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_confirm:
                try {
                    listener.onConfirm();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public ConfirmDialog(Context context, ConfirmDialog.ConfirmListener listener, int title) {
        super(context, R.style.progress_dialog_style);
        this.context = context;
        // titleResId, and useSecondLayout in the other constructor, are set before initView
        // because initView reads them.
        this.titleResId = title;
        initView();
        this.listener = listener;
    }

    /**
     * isAddHeigh true inflates custom_confirm_dialog2 instead of custom_confirm_dialog.
     */
    public ConfirmDialog(Context context, ConfirmDialog.ConfirmListener listener, boolean isAddHeigh,int title) {
        super(context, R.style.progress_dialog_style);
        this.context = context;
        this.useSecondLayout = isAddHeigh;
        this.titleResId = title;
        initView();
        this.listener = listener;
    }

    private void initView() {
        if(useSecondLayout) {
            contentView = LayoutInflater.from(context).inflate(R.layout.custom_confirm_dialog2, null);
        }
        else {
            contentView = LayoutInflater.from(context).inflate(R.layout.custom_confirm_dialog, null);
        }
        // The cast requires the layout's root element to be a LinearLayout.
        rootLayout = (LinearLayout)contentView;

        TitleView = (TextView) contentView.findViewById(R.id.tv_dialog_title);

        TitleView.setText(titleResId);

        // ConfirmTextView and the bound mBtnConfirm both hold the same text_confirm view.
        ConfirmTextView = (TextView) contentView.findViewById(R.id.text_confirm);

        ButterKnife.bind(this, rootLayout);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // A dim amount of 0 leaves the screen behind the dialog undarkened.
        lp.dimAmount = 0;
        dialogWindow.setAttributes(lp);
        setContentView(rootLayout);


    }

    public void setConfirmText(int resId)
    {
        ConfirmTextView.setText(resId);
    }

    public void setContentWidth(int width)
    {
        // Changes the width in place on the existing layout params of the view with id content.
        // The width is a pixel count or a LayoutParams constant such as MATCH_PARENT.
        View contentView = rootLayout.findViewById(R.id.content);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.width = width;
    }

}
