/*
 * Wires an inflated input dialog layout into an InputDialog. bind looks up the left button, the
 * right button and the text field by id in the source, stores them in the target's fields, and
 * sends clicks on both buttons to the target's onClick through a debouncing listener. unbind
 * clears the same three fields. bind must run before the target reads those fields.
 */
package com.philips.GoSure.setting.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.philips.GoSure.R;

public class InputDialog$$ViewBinder<T extends InputDialog> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names the field and method that need this view, for the error
        // reported when the id is not found.
        view = (View) finder.findRequiredView(source, R.id.btn_left, "field 'mBtnCancel' and method 'onClick'");
        target.mBtnCancel = (Button) finder.castView(view, R.id.btn_left, "field 'mBtnCancel'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.btn_right, "field 'mBtnConfirm' and method 'onClick'");
        target.mBtnConfirm = (Button) finder.castView(view, R.id.btn_right, "field 'mBtnConfirm'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        target.mEtInput = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.et_dialog_input, "field 'mEtInput'"), R.id.et_dialog_input, "field 'mEtInput'");
    }

    @Override
    public void unbind(T target) {
        // Clearing the references means the dialog no longer holds on to its views after
        // unbinding.
        target.mBtnCancel = null;
        target.mBtnConfirm = null;
        target.mEtInput = null;
    }
}
