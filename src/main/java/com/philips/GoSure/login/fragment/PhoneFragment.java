/*
 * Shows the phone-number entry screen at position 0 of LoginActivity. ButterKnife binds the three
 * views in onCreateView and unbinds them in onDestroyView. bindListeners wires the clicks and
 * keeps the commit button enabled only while the number is valid. Commit saves the number as the
 * username, opens WifiListActivity and finishes the host activity; back switches to the login
 * fragment.
 */
package com.philips.GoSure.login.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.philips.GoSure.R;
import com.philips.GoSure.common.support.PrefsUtils;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.login.activity.LoginActivity;
import com.philips.GoSure.login.view.PhoneEditText;
import com.philips.GoSure.ui.base.BaseFragment;

public class PhoneFragment extends BaseFragment implements View.OnClickListener {

    @Bind(R.id.tv_back)
    TextView tvBack;
    @Bind(R.id.phone_num_b_edt)
    PhoneEditText phoneNumBEdt;
    @Bind(R.id.tv_commit)
    TextView tvCommit;

    /**
     * Uses the bound fields, so it must run after ButterKnife.bind.
     */
    private void bindListeners() {
        tvBack.setOnClickListener(this);
        tvCommit.setOnClickListener(this);

        phoneNumBEdt.setInputListener(new PhoneEditText.PhoneInputListener() {
            @Override
            public void onPhoneTextChanged(String text) {
                updateCommitButton();
            }
        });
    }

    /**
     * Runs on every change to the phone text, so the button's enabled state follows isPhoneValid.
     */
    private void updateCommitButton() {
        if (phoneNumBEdt.isPhoneValid()) {
            tvCommit.setEnabled(true);
        } else {
            tvCommit.setEnabled(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_blank;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                LoginActivity.showFragment(1);
                break;

            case R.id.tv_commit:
                // The username is saved before the activity finishes, so it is already stored when
                // WifiListActivity starts.
                PrefsUtils.saveUsername(getActivity(), phoneNumBEdt.getText().toString());
                startActivity(new Intent(getActivity(), WifiListActivity.class));
                getActivity().finish();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the number whenever the fragment pauses, including when showFragment replaces it,
        // so the field starts empty the next time it is shown.
        phoneNumBEdt.setText("");
    }
}
