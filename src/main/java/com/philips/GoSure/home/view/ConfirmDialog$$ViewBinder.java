/*
 * Connects a ConfirmDialog to its content view. bind finds the view with id text_confirm, stores
 * it in the dialog's mBtnConfirm field and forwards its clicks to the dialog's onClick through a
 * debouncing listener. unbind clears that field.
 */
package com.philips.GoSure.home.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.philips.GoSure.R;

// Generated code from Butter Knife. Do not modify!
public class ConfirmDialog$$ViewBinder<T extends ConfirmDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_confirm, "field 'mBtnConfirm' and method 'onClick'");
    target.mBtnConfirm = finder.castView(view, R.id.text_confirm, "field 'mBtnConfirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.mBtnConfirm = null;
  }
}
