/*
 * Connects the eight settings entries in SettingHomeActivity's layout to its onClick method. When
 * bind runs, it looks up each view by id and attaches a debouncing click listener that forwards
 * the tapped view to target.onClick. The activity then tells the entries apart by view id. The
 * binder keeps no references to the views, so unbind has nothing to release.
 */
package com.philips.GoSure.setting;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.philips.GoSure.R;

public class SettingHomeActivity$$ViewBinder<T extends SettingHomeActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The single view variable is reused for each lookup, since nothing needs to be kept after the
   * listener is attached.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that includes this description if the id is not in the
    // layout. Each entry must exist in the inflated view.
    view = finder.findRequiredView(source, R.id.tv_setting_recorder, "method 'onClick'");
    // DebouncingOnClickListener ignores rapid repeat taps, so a double tap does not open the same
    // screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_setting_video, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_setting_pice, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_setting_sdcard, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_setting_advanced, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_setting_system, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_setting_adas, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_setting_restore, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Empty because bind stores no fields on the target.
   */
  @Override public void unbind(T target) {
  }
}
