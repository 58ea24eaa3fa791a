/*
 * A two-button notice dialog. The constructor stores the title resource, then initView inflates
 * custom_notice_dialog, sets the title, binds both buttons through Butter Knife and shows the
 * layout in a transparent, undimmed window. Confirm calls the NoticeListener and then dismisses;
 * cancel only dismisses.
 */
package com.philips.GoSure.home.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.philips.GoSure.R;

public class NoticeDialog extends Dialog {

    private Context context;
    private View contentView;
    TextView titleView;
    private NoticeDialog.NoticeListener listener;

    int titleResId;

    private LinearLayout rootLayout;

    @Bind(R.id.text_cancel)
    TextView mBtnCancel;

    @Bind(R.id.text_confirm)
    TextView mBtnConfirm;

    @OnClick({R.id.text_cancel,R.id.text_confirm})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_confirm:
                // A null listener throws here, before dismiss is reached.
                listener.onConfirm();
                dismiss();
                break;

            case R.id.text_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface NoticeListener {
        void onConfirm();
    }

    public NoticeDialog(Context context, NoticeDialog.NoticeListener listener, int title) {
        super(context, R.style.progress_dialog_style);
        this.context = context;
        // Set before initView, which reads it for the title. The listener is stored afterwards,
        // which works because onClick reads it only on a click.
        this.titleResId = title;
        initView();
        this.listener = listener;
    }

    private void initView() {

        contentView = LayoutInflater.from(context).inflate(R.layout.custom_notice_dialog, null);

        // The cast requires the layout's root element to be a LinearLayout.
        rootLayout = (LinearLayout) contentView;

        titleView = (TextView) contentView.findViewById(R.id.tv_dialog_title);

        titleView.setText(titleResId);

        // Fills mBtnCancel and mBtnConfirm and routes their clicks to onClick.
        ButterKnife.bind(this, rootLayout);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        lp.dimAmount = 0;
        dialogWindow.setAttributes(lp);
        setContentView(rootLayout);
    }

}
