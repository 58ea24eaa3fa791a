/*
 * Connects a PhoneFragment to its layout. bind finds the back button, the phone field and the
 * commit button by id and casts each into the matching target field; unbind sets those fields back
 * to null. If an id is missing from the layout, findRequiredView fails with the quoted field name
 * in its message.
 */
package com.philips.GoSure.login.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.philips.GoSure.R;
import com.philips.GoSure.login.view.PhoneEditText;

public class PhoneFragment$$ViewBinder<T extends PhoneFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.tv_back, "field 'tvBack'");
        target.tvBack = finder.castView(view, R.id.tv_back, "field 'tvBack'");
        view = finder.findRequiredView(source, R.id.phone_num_b_edt, "field 'phoneNumBEdt'");
        target.phoneNumBEdt = finder.castView(view, R.id.phone_num_b_edt, "field 'phoneNumBEdt'");
        view = finder.findRequiredView(source, R.id.tv_commit, "field 'tvCommit'");
        target.tvCommit = finder.castView(view, R.id.tv_commit, "field 'tvCommit'");
    }

    @Override
    public void unbind(T target) {
        target.tvBack = null;
        target.phoneNumBEdt = null;
        target.tvCommit = null;
    }
}
