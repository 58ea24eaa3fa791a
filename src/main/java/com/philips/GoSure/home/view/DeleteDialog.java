/*
 * A two-button delete confirmation dialog. initView inflates custom_delete_dialog, makes the
 * window transparent and undimmed, and attaches one click listener to both buttons. Confirm calls
 * the DeleteListener and then dismisses; cancel only dismisses. The setters change the title and
 * button texts and return the dialog, so calls can be chained before show.
 */
package com.philips.GoSure.home.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.philips.GoSure.R;

public class DeleteDialog extends Dialog {

    private TextView confirmView;
    private TextView cancelView;
    private View contentView;

    private Context context;
    private DeleteListener listener;

    public interface DeleteListener {
        void onConfirm();
    }

    public DeleteDialog(Context context, DeleteListener listener) {
        super(context, R.style.progress_dialog_style);
        this.context = context;
        initView();
        // The listener is stored after initView. This works because the click handler reads the
        // field only when a button is clicked.
        this.listener = listener;
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_delete_dialog, null);
        confirmView = (TextView) view.findViewById(R.id.text_confirm);
        cancelView = (TextView) view.findViewById(R.id.text_cancel);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        lp.dimAmount = 0;
        dialogWindow.setAttributes(lp);
        // Wrap-content params make the dialog only as large as the layout needs.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View.OnClickListener dialogOnClickListener = new View.OnClickListener() {
            @Override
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
        };
        confirmView.setOnClickListener(dialogOnClickListener);
        cancelView.setOnClickListener(dialogOnClickListener);

        // Kept so that setTitle can find the title view later.
        contentView = view;
    }

    public DeleteDialog setTitle(String title) {
        ((TextView) contentView.findViewById(R.id.tv_dialog_title)).setText(title);
        return this;
    }

    public DeleteDialog setConfirmText(String text) {
        confirmView.setText(text);
        return this;
    }

    public DeleteDialog setCancelText(String text) {
        cancelView.setText(text);
        return this;
    }
}
