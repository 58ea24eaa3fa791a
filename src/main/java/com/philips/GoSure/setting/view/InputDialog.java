/*
 * A dialog that collects either a recorder SSID or an 8-character password and hands the text to a
 * callback. The constructor binds the views in setupView. showInput then picks the mode from the
 * clicked row id, sets the title, length limit and starting text, and registers the dialog itself
 * as the field's text watcher. onTextChanged keeps the fixed SSID prefix and enables confirm only
 * when the text reaches full length. onClick dismisses on cancel, or passes the text and mode to
 * InputCallback.onConfirm.
 */
package com.philips.GoSure.setting.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.philips.GoSure.R;

public class InputDialog extends Dialog implements TextWatcher {

    /**
     * The SSID limit includes the 8-character prefix, so the user can type 4 more characters.
     */
    private static final int STRING_MAX_SSID_LENGTH = 12;
    private static final int STRING_MAX_PASSWORD_LENGTH = 8;
    private static final String STRING_SSID_PRE_STRING = "DASHCAM_";
    private static final int STRING_SSID_PRE_STRING_COUNT = 8;

    @Bind(R.id.btn_left)
    Button mBtnCancel;
    @Bind(R.id.btn_right)
    Button mBtnConfirm;
    @Bind(R.id.et_dialog_input)
    EditText mEtInput;

    private Context context;
    private LinearLayout contentView;
    /**
     * Tracks whether the dialog is registered as a watcher, so SSID mode does not add it twice.
     */
    private boolean watcherAdded;
    /**
     * The row id passed to showInput, handed back to the callback so the caller knows which
     * setting was entered.
     */
    private int mode;
    private InputCallback callback;
    /**
     * Selects which length rule onTextChanged applies and masks the logged text.
     */
    private boolean passwordMode;

    public InputDialog(Context context, InputCallback callback) {
        super(context, R.style.progress_dialog_style);
        this.context = context;
        this.passwordMode = passwordMode;
        setupView();
        // The callback may be null; onClick checks before calling it.
        this.callback = callback;
    }

    private void setupView() {
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_input_dialog, null);
        ButterKnife.bind(this, contentView);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // A transparent window background and zero dim leave only the inflated layout visible,
        // with nothing darkened behind it.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        lp.dimAmount = 0f;
        dialogWindow.setAttributes(lp);
        this.setContentView(contentView);
        if (this.passwordMode) {
        }
    }

    /**
     * Only the SSID and password row ids set the dialog up; any other id shows it with whatever
     * state it already had.
     */
    public void showInput(int mode) {
        this.mode = mode;
        if (mode == R.id.rl_recorder_ssid) {
            ((TextView) contentView.findViewById(R.id.tv_input_dialog_title)).setText(R.string.string_input_ssid);
            mEtInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(STRING_MAX_SSID_LENGTH)});
            mEtInput.setText(STRING_SSID_PRE_STRING);
            // Moving the cursor to the end makes typing append after the prefix.
            mEtInput.setSelection(mEtInput.length());
            if (!watcherAdded) {
                mEtInput.addTextChangedListener(this);
                watcherAdded = true;
            }
            this.passwordMode = false;
            // Confirm stays disabled until onTextChanged sees the full length.
            mBtnConfirm.setEnabled(false);
        } else if (mode == R.id.rl_recorder_pwd) {
            // The watcher is removed before clearing because passwordMode may still be false here,
            // and the SSID rule would then put the prefix back.
            mEtInput.removeTextChangedListener(this);
            mEtInput.setText("");
            this.passwordMode = true;
            ((TextView) contentView.findViewById(R.id.tv_input_dialog_title)).setText(R.string.string_input_password);
            mEtInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(STRING_MAX_PASSWORD_LENGTH)});

            if (mEtInput.getText().toString() != null) {
                mEtInput.setText("");
            }
            // Removing first and adding once ensures the dialog is registered a single time.
            mEtInput.addTextChangedListener(this);
            watcherAdded = true;
            mBtnConfirm.setEnabled(false);
        }
        show();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // keep the password out of the log
        Log.e("input", "afterTextChanged s:" + (passwordMode ? "***" : s));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        Log.e("input", "beforeTextChanged s:" + (passwordMode ? "***" : s));
        Log.e("input", "beforeTextChanged start:" + start);
        Log.e("input", "beforeTextChanged count:" + count);
        Log.e("input", "beforeTextChanged after:" + after);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.e("input", "onTextChanged s:" + (passwordMode ? "***" : s));
        Log.e("input", "onTextChanged start:" + start);
        Log.e("input", "onTextChanged before:" + before);
        Log.e("input", "onTextChanged 111count:" + count);
        Log.e("input", "mEtInput.getText():" + (passwordMode ? "***" : mEtInput.getText()));
        // A password is accepted only at exactly 8 characters, which is also the filter's maximum.
        if (this.passwordMode) {
            if (mEtInput.getText().toString().length() == 8) {
                mBtnConfirm.setEnabled(true);
            } else {
                mBtnConfirm.setEnabled(false);
            }
        } else {
            // the SSID prefix may not be edited
            if (start < STRING_SSID_PRE_STRING_COUNT) {
                mEtInput.removeTextChangedListener(this);
                mEtInput.setText(new String(STRING_SSID_PRE_STRING));
                mEtInput.setSelection(mEtInput.length());
                mEtInput.addTextChangedListener(this);
            }

            // 12 is the 8-character prefix plus 4 typed characters.
            if (mEtInput.getText().toString().length() == 12) {
                mBtnConfirm.setEnabled(true);
            } else {
                mBtnConfirm.setEnabled(false);
            }
        }
    }

    @OnClick({R.id.btn_left, R.id.btn_right})
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_left:
                dismiss();
                break;
            case R.id.btn_right:
                String input = mEtInput.getText().toString();
                // Empty input shows a toast and keeps the dialog open.
                if (!TextUtils.isEmpty(input)) {
                    if (callback != null) {
                        callback.onConfirm(input, mode);
                    }
                    dismiss();
                } else {
                    Toast.makeText(context, context.getString(R.string.string_not_null), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public interface InputCallback {
        public void onConfirm(String input, int mode);
    }
}
