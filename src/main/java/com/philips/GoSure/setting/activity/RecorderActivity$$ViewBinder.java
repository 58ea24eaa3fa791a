/*
 * Connects RecorderActivity's annotated fields and click handler to its layout. bind finds each
 * required view by id in source, casts it into the matching field, and routes clicks on the three
 * rows to target.onClick. unbind sets all six fields back to null.
 */
package com.philips.GoSure.setting.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.philips.GoSure.R;

public class RecorderActivity$$ViewBinder<T extends RecorderActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The string passed with each lookup describes the field. It is used in the error ButterKnife
   * raises when a required view is missing.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_recorder_ssid, "field 'mTvSSID'");
    target.mTvSSID = finder.castView(view, R.id.tv_recorder_ssid, "field 'mTvSSID'");
    view = finder.findRequiredView(source, R.id.tv_recorder_pwd, "field 'mTvPWD'");
    target.mTvPWD = finder.castView(view, R.id.tv_recorder_pwd, "field 'mTvPWD'");
    view = finder.findRequiredView(source, R.id.tv_lcd_auto_off, "field 'mTvLCDAutoOff'");
    target.mTvLCDAutoOff = finder.castView(view, R.id.tv_lcd_auto_off, "field 'mTvLCDAutoOff'");
    view = finder.findRequiredView(source, R.id.rl_lcd_auto_off, "field 'mRlLCDAutoOff' and method 'onClick'");
    target.mRlLCDAutoOff = finder.castView(view, R.id.rl_lcd_auto_off, "field 'mRlLCDAutoOff'");
    // DebouncingOnClickListener ignores repeated clicks that arrive before the previous one has
    // been handled, so a double tap opens one dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_recorder_ssid, "field 'rlSsid' and method 'onClick'");
    target.rlSsid = finder.castView(view, R.id.rl_recorder_ssid, "field 'rlSsid'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_recorder_pwd, "field 'rlpwd' and method 'onClick'");
    target.rlpwd = finder.castView(view, R.id.rl_recorder_pwd, "field 'rlpwd'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View clickedView
      ) {
        target.onClick(clickedView);
      }
    });
  }

  /**
   * Called through ButterKnife.unbind in RecorderActivity.onDestroy, so the activity does not keep
   * its views after it is destroyed.
   */
  @Override public void unbind(T target) {
    target.mTvSSID = null;
    target.mTvPWD = null;
    target.mTvLCDAutoOff = null;
    target.mRlLCDAutoOff = null;
    target.rlSsid = null;
    target.rlpwd = null;
  }
}
