/*
 * Shows the code-based login screen at position 1 of LoginActivity. The user enters a phone number
 * and requests a code through aa.a; a null error starts a 60-second countdown that locks the send
 * button. The user then logs in with the number and a six-character code, and a null error saves
 * the number as the username, opens WifiListActivity and finishes the host. The login button is
 * re-checked from both inputs on every change, and the Weibo, WEIXIN and QQ buttons hand off to
 * LoginActivity's OAuth methods. initView must run before any click, since it fills the views,
 * loginActivity and countDownTimer.
 */
package com.philips.GoSure.login.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.aa;
import com.a.a.ab;
import com.a.a.av;
import com.a.a.f;
import com.a.a.m;
import com.philips.GoSure.MyApplication;
import com.philips.GoSure.R;
import com.philips.GoSure.WBShareActivity;
import com.philips.GoSure.common.support.PrefsUtils;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.login.activity.LoginActivity;
import com.philips.GoSure.login.view.PhoneEditText;
import com.philips.GoSure.ui.base.BaseFragment;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 登录界面Fragment
 */
public class PhoneLoginFragment extends BaseFragment<Object> implements View.OnClickListener {
    private RelativeLayout bottomLayout, keyboardLayout;
    private LoginActivity loginActivity;
    private PhoneEditText phoneNumEdt;
    private EditText checkNumEdt;
    private TextView sendCodeBtn, loginBtn;
    private TextView weiboLoginBtn;
    private TextView weixinLoginBtn;
    private LinearLayout qqLoginBtn;

    private int screenHeight = 0;
    private int thirdScreenHeight = 0;
    private int checkNumLength;

    /**
     * Message 110 refreshes the login button, 120 hides bottomLayout and 130 shows it; other
     * values are ignored.
     */
    Handler messageHandler = new Handler() {

        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110: {
                    updateLoginButton();
                    break;
                }

                case 120: {
                    bottomLayout.setVisibility(View.GONE);
                    break;
                }

                case 130: {
                    bottomLayout.setVisibility(View.VISIBLE);
                    break;
                }

                default:
                    break;
            }
        }

    };

    private void initViews(View view) {
        loginActivity = (LoginActivity) getActivity();

        // Gets the display height in pixels. thirdScreenHeight keeps a third of it with integer
        // division, so 1920 gives 640.
        screenHeight = loginActivity.getWindowManager().getDefaultDisplay().getHeight();
        thirdScreenHeight = screenHeight / 3;

        keyboardLayout = (RelativeLayout) view.findViewById(R.id.keyboard_rl);
        phoneNumEdt = (PhoneEditText) view.findViewById(R.id.phone_num_et);
        checkNumEdt = (EditText) view.findViewById(R.id.check_num_et);
        sendCodeBtn = (TextView) view.findViewById(R.id.send_check_num_tv);
        loginBtn = (TextView) view.findViewById(R.id.login_tv);

        weiboLoginBtn = (TextView) view.findViewById(R.id.login_weibo);
        weixinLoginBtn = (TextView) view.findViewById(R.id.login_weixin);
        qqLoginBtn = (LinearLayout) view.findViewById(R.id.login_qq);
    }

    /**
     * Passes the number and the ab object set up below to aa.a. The av callback's b method gets
     * null on success, which starts the countdown; otherwise it logs the error and its a() value.
     */
    private void sendCheckCode(String phoneNum) {
        ab buttonLayout = new ab();
        buttonLayout.a(10);
        buttonLayout.a("GoSure");
        buttonLayout.b("短信验证");
        aa.a(phoneNum, buttonLayout /*模板对象*/, new av() {
            @Override
            public void b(f exp) {
                if ( exp == null ) {
                    startCountDown();
                } else {
                    Log.e("PhoneLoginFragment", exp.toString());
                    Log.e("PhoneLoginFragment", String.valueOf(exp.a()));

                    if ( exp.a() == 0 ) {       // 网络未连接
                        // The callback can arrive after the fragment is detached, when getActivity
                        // and getResources are unusable, so the toast is skipped in that case.
                        if ( isAdded() ) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.string_check_internet), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } );
    }

    /**
     * Note the argument order: the code comes first, then the number. The callback returns early
     * once the fragment is detached. On a null result it hides the keyboard for checkNumEdt,
     * stores the number, opens WifiListActivity and finishes the login activity.
     */
    private void loginWithCode(final String phoneNum, final String code) {
        aa.a(code, phoneNum, new m() {

            @Override
            public void b(f e) {
                if ( !isAdded() ) {
                    return;
                }
                if ( e == null ) {
                    Log.e("PhoneLoginFragment", "auth is right ");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(checkNumEdt.getWindowToken(),0);

                    // 保存本次的登录手机号，下次启动直接跳转
                    PrefsUtils.saveUsername(getActivity(), phoneNum);
                    startActivity(new Intent(getActivity(), WifiListActivity.class));
                    getActivity().finish();
                } else {
                    Log.e("ghb",Integer.toString(e.a()));
                    Log.e("PhoneLoginFragment", "auth is error ");
                    // Only the error value 603 shows a toast, using the application context; every
                    // other value is only logged.
                    if ( Integer.toString(e.a()).equals("603")) {
                        Toast.makeText(MyApplication.getAppContext(), getResources().getString(R.string.string_SMSCodeError), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } );
    }

    /**
     * 判断网络是否打开
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns true only when an active network exists and reports both isConnected and the
        // state CONNECTED. A missing service or no active network gives false.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()
                    && ni.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }

        }
        return false;
    }
    private void bindListeners() {
        weiboLoginBtn.setOnClickListener(this);
        weixinLoginBtn.setOnClickListener(this);
        qqLoginBtn.setOnClickListener(this);

        loginBtn.setOnClickListener(this);
        sendCodeBtn.setOnClickListener(this);

        phoneNumEdt.setInputListener(new PhoneEditText.PhoneInputListener() {
            @Override
            public void onPhoneTextChanged(String text) {
                updateLoginButton();
            }
        });

        // The code length is stored in checkNumLength before the refresh, because
        // updateLoginButton reads that stored value rather than the field.
        checkNumEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkNumLength = s.toString().length();

                updateLoginButton();
            }
        });
    }

    /**
     * Enables the button only for a valid number and a code of exactly six characters. "12345" (5)
     * and "1234567" (7) keep it disabled, while "123456" enables it. A change to the phone number
     * reuses the last stored code length.
     */
    private void updateLoginButton(){
        if ( phoneNumEdt.isPhoneValid() && !TextUtils.isEmpty(checkNumEdt.getText().toString()) &&
                checkNumLength == 6) {
            loginBtn.setEnabled(true);
        } else {
            loginBtn.setEnabled(false);
        }
    }

    /**
     * Created by initCountDownTimer in initView; startCountDown needs it to be non-null.
     */
    private CountDownTimer countDownTimer;

    private void startCountDown() {
        // Disables the button at once so the code cannot be requested again before the first tick.
        sendCodeBtn.setClickable(false);
        sendCodeBtn.setEnabled(false);
        countDownTimer.start();
    }

    private void initCountDownTimer(){
        final String btnText = MyApplication.getInstance().getResources().getString(R.string.string_btn_send_checknum);
        // Runs for 60000 ms with a tick every 1000 ms. btnText is read once here and reused for
        // every tick.
        countDownTimer = new CountDownTimer(60 * 1000, 1000){

            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeBtn.setClickable(false);
                sendCodeBtn.setEnabled(false);
                // The cast happens before the division: with 59400 ms remaining, the button shows
                // btnText followed by "(59)".
                int timer = (int) millisUntilFinished / 1000;
                sendCodeBtn.setText(btnText + "(" + timer + ")");
            }

            @Override
            public void onFinish() {
                // Re-enables sending and replaces the countdown label with the
                // string_btn_verification_no text.
                sendCodeBtn.setClickable(true);
                sendCodeBtn.setEnabled(true);
                sendCodeBtn.setText(MyApplication.getInstance().getResources().getString(R.string.string_btn_verification_no));
            }

        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_phone_login;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        initViews(view);
        bindListeners();
        initCountDownTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops the ticks from writing to sendCodeBtn after its view is gone.
        if ( countDownTimer != null ) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
           case R.id.send_check_num_tv:         // 发送短信
                // An invalid number stops here with a toast, and no request is made.
                if ( !phoneNumEdt.isPhoneValid() ) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.string_tips_phone_error), Toast.LENGTH_LONG).show();
                    return;
                }

               sendCheckCode(phoneNumEdt.getText().toString());
                break;

            case R.id.login_tv:                 // 执行登录
                // The network is checked only before login, not before sending a code.
                if ( !isNetworkAvailable(loginActivity) ) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.string_check_internet), Toast.LENGTH_LONG).show();
                    return;
                }

                loginWithCode(phoneNumEdt.getText().toString(), checkNumEdt.getText().toString());
                break;

            case R.id.login_weibo:
                // Starts OAuth for SINA first. The static WBShareActivity fields are set before
                // the activity is launched.
                loginActivity.doOauthLogin(SHARE_MEDIA.SINA);
                WBShareActivity.shareAction = "login";
                WBShareActivity.shareParams = null;
                Intent intent = new Intent(getActivity(), WBShareActivity.class);
                // Started from the activity rather than the fragment, so request code 99 reaches
                // LoginActivity.onActivityResult unchanged.
                getActivity().startActivityForResult(intent, 99);

                break;

            case R.id.login_weixin:
                // Deletes the stored WEIXIN authorization first, so the WEIXIN OAuth that follows
                // starts without one.
                loginActivity.logoutWeixin();
                loginActivity.doOauthLogin(SHARE_MEDIA.WEIXIN);

                break;

            case R.id.login_qq:
                loginActivity.doOauthLogin(SHARE_MEDIA.QQ);

                break;

            default:
                break;
        }
    }


}
