/*
 * Ties HomeActivity's layout views to its fields and sends their clicks to its single onClick
 * method. bind looks up each view by ID in source through the Finder, casts it to the field's type
 * and stores it on the target. Each clickable view also gets a debounced listener that forwards
 * the clicked view to target.onClick, which tells the views apart by ID. unbind clears the same
 * fields, so bind has to run before any field is used.
 */
package com.philips.GoSure.home.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.philips.GoSure.R;

public class HomeActivity$$ViewBinder<T extends HomeActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws instead of returning null when an ID is absent from source, and the
   * quoted text names the field or method in that error, so a layout missing any of these IDs
   * fails here rather than later with a null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rg_main_home_bottom, "field 'mBottomHome'");
    target.mBottomHome = finder.castView(view, R.id.rg_main_home_bottom, "field 'mBottomHome'");
    view = finder.findRequiredView(source, R.id.rb_main_bottom_video, "field 'mBottomVideo' and method 'onClick'");
    target.mBottomVideo = finder.castView(view, R.id.rb_main_bottom_video, "field 'mBottomVideo'");
    // The debouncing listener drops a click that arrives before the main thread has re-enabled
    // clicks after the previous one, so a fast double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rb_main_bottom_pice, "field 'mBottomPice' and method 'onClick'");
    target.mBottomPice = finder.castView(view, R.id.rb_main_bottom_pice, "field 'mBottomPice'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rg_main_edit_bottom, "field 'mBottomEdit'");
    target.mBottomEdit = finder.castView(view, R.id.rg_main_edit_bottom, "field 'mBottomEdit'");
    view = finder.findRequiredView(source, R.id.rb_main_bottom_load, "field 'mBottomLoad' and method 'onClick'");
    target.mBottomLoad = finder.castView(view, R.id.rb_main_bottom_load, "field 'mBottomLoad'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.rb_main_bottom_delete, "field 'mBottomDelete' and method 'onClick'");
    target.mBottomDelete = finder.castView(view, R.id.rb_main_bottom_delete, "field 'mBottomDelete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_title, "field 'mTvToolbarTitle'");
    target.mTvToolbarTitle = finder.castView(view, R.id.toolbar_title, "field 'mTvToolbarTitle'");
    view = finder.findRequiredView(source, R.id.toolbar_right_edit, "field 'mCbToolbarRight' and method 'onClick'");
    target.mCbToolbarRight = finder.castView(view, R.id.toolbar_right_edit, "field 'mCbToolbarRight'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawer'");
    target.mDrawer = finder.castView(view, R.id.drawer_layout, "field 'mDrawer'");
    view = finder.findRequiredView(source, R.id.ll_bottom_home, "field 'mBottomLayout'");
    target.mBottomLayout = finder.castView(view, R.id.ll_bottom_home, "field 'mBottomLayout'");
    view = finder.findRequiredView(source, R.id.cdl_home, "field 'mHomeLayout'");
    target.mHomeLayout = finder.castView(view, R.id.cdl_home, "field 'mHomeLayout'");
    view = finder.findRequiredView(source, R.id.tv_drawer_setting, "field 'mSettingText' and method 'onClick'");
    target.mSettingText = finder.castView(view, R.id.tv_drawer_setting, "field 'mSettingText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_drawer_help, "field 'mHelpText' and method 'onClick'");
    target.mHelpText = finder.castView(view, R.id.tv_drawer_help, "field 'mHelpText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // The last three drawer entries get a listener but no field, so the activity keeps no
    // reference to them and unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.tv_drawer_home, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_drawer_about, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_drawer_banma, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  /**
   * Nulls the fourteen fields assigned in bind; the click listeners stay on the views, so a click
   * after unbind still reaches target.onClick.
   */
  @Override public void unbind(T target) {
    target.mBottomHome = null;
    target.mBottomVideo = null;
    target.mBottomPice = null;
    target.mBottomEdit = null;
    target.mBottomLoad = null;
    target.mBottomDelete = null;
    target.mToolbar = null;
    target.mTvToolbarTitle = null;
    target.mCbToolbarRight = null;
    target.mDrawer = null;
    target.mBottomLayout = null;
    target.mHomeLayout = null;
    target.mSettingText = null;
    target.mHelpText = null;
  }
}
