/*
 * Hosts the login flow by swapping two screens in R.id.contentFrame through the static
 * showFragment: a phone-entry screen (PhoneFragment, position 0) and a code-login screen
 * (PhoneLoginFragment, position 1). The fragments also call showFragment. onCreate must run first,
 * because it fills the static fragmentManager and both fragment fields that showFragment and the
 * back handling use; onDestroy clears them. Third-party logins go through UMShareAPI: doOauthLogin
 * sends results to authListener. onActivityResult forwards every result to UMShareAPI before it
 * handles request code 99 from the Weibo button.
 */
package com.philips.GoSure.login.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.philips.GoSure.R;
import com.philips.GoSure.login.fragment.PhoneFragment;
import com.philips.GoSure.login.fragment.PhoneLoginFragment;
import com.philips.GoSure.ui.base.BaseActivity;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;
import java.util.Map;

/**
 * 登录Activity
 */
public class LoginActivity extends BaseActivity {

    /**
     * These are static so that showFragment can reach them without an instance. initFragments sets
     * them and onDestroy clears them.
     */
    private static PhoneFragment phoneFragment;
    private static PhoneLoginFragment loginFragment;
    /**
     * Holds the time of the last back press that showed the exit toast. Its starting value of 0
     * means the first press always shows it.
     */
    private long lastBackPressTime = 0L;

    public static FragmentManager fragmentManager;
    public UMShareAPI shareApi = null;

    private final int defaultPage = 0;

    /**
     * Scans every installed package for the exact name "com.tencent.mm". A null list or no match
     * gives false. authListener uses it to explain a failed WEIXIN login.
     */
    public static boolean isWeixinInstalled(Context context){
        boolean weixinExist = false;

        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        if (installedPackages != null){
            for (int i = 0; i < installedPackages.size(); i++){
                String currPackName = installedPackages.get(i).packageName;
                if (currPackName.equals("com.tencent.mm")){
                    weixinExist = true;
                    break;
                }
            }
        }
        return weixinExist;
    }

    /**
     * Runs the same scan as isWeixinInstalled for "com.tencent.mobileqq", and returns as soon as
     * it finds a match.
     */
    public static boolean isQqInstalled(Context context){
        boolean qqExist = false;

        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        if (installedPackages != null){
            for (int i = 0; i < installedPackages.size(); i++){
                String currPackName = installedPackages.get(i).packageName;
                if (currPackName.equals("com.tencent.mobileqq")){
                    qqExist = true;
                    return qqExist;
                }
            }
        }
        return qqExist;
    }

    /**
     * Receives the results of doOauthLogin. On completion it always switches to the phone-entry
     * screen, whether or not data arrived. On error it shows a toast only when the platform is
     * WEIXIN or QQ and that app is missing; other errors are only logged. Cancel does nothing.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {

            if (data != null){
                Log.d("auth callbacl","getting data");
            }

            LoginActivity.showFragment(0);
        }
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

            Log.e("ghb",platform.toString());


            // platform.toString() gives the enum constant name, so "WEIXIN" and "QQ" match
            // SHARE_MEDIA.WEIXIN and SHARE_MEDIA.QQ.
            if (platform.toString().equals("WEIXIN") && (!isWeixinInstalled(LoginActivity.this))){
                Toast.makeText(LoginActivity.this, R.string.string_wx_unavailable, Toast.LENGTH_LONG).show();
            }else if (platform.toString().equals("QQ") && (!isQqInstalled(LoginActivity.this))){
                Toast.makeText(LoginActivity.this, R.string.string_qq_unavailable, Toast.LENGTH_LONG).show();
            }

        }
        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        }
    };
    /**
     * Position 0 shows the phone fragment and position 1 the login fragment; any other value does
     * nothing. It works only between onCreate and onDestroy, since it uses the static fields those
     * methods set and clear. replace keeps a single fragment in the frame and adds nothing to the
     * back stack.
     */
    public static void showFragment(int position) {
        switch (position){
            case 0:
                fragmentManager.beginTransaction().replace(R.id.contentFrame, phoneFragment).commit();
                break;

            case 1:
                fragmentManager.beginTransaction().replace(R.id.contentFrame, loginFragment).commit();
                break;
        }
    }

    @Override
    public void onLoadData() {
    }

    @Override
    public void onViewReady() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run before any call to doOauthLogin or logoutWeixin, since both use shareApi.
        shareApi = UMShareAPI.get(this);
        fragmentManager = getSupportFragmentManager();
        initData();
        // The fragments have to exist before readPageType calls showFragment.
        initFragments();
        readPageType();
    }

    /**
     * Drops the stored WEIXIN authorization, with no listener. PhoneLoginFragment calls it right
     * before a WEIXIN OAuth attempt.
     */
    public void logoutWeixin(){
        shareApi.deleteOauth(this, SHARE_MEDIA.WEIXIN, null);
    }
    public void doOauthLogin(SHARE_MEDIA platform){
        shareApi.doOauthVerify(this, platform, authListener);
    }

    private void readPageType(){
        getIntent().getIntExtra("pageType", defaultPage);

        // The screen always starts on the login fragment.
        showFragment(1);
    }

    private void initData(){

    }

    private void initFragments(){
        loginFragment = (PhoneLoginFragment) Fragment.instantiate(this,
                PhoneLoginFragment.class.getName());

        phoneFragment = new PhoneFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // On the phone screen, back returns to the login screen instead of leaving.
            if (phoneFragment.isResumed()) {
                showFragment(1);
                return false;
            } else {
                // Leaving takes two presses within 2000 ms. A press at 10000 ms shows the toast. A
                // second press at 11500 ms (gap 1500) finishes, while one at 12500 ms (gap 2500)
                // shows the toast again and resets the time.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(LoginActivity.this, R.string.application_exit, Toast.LENGTH_SHORT)
                            .show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    finish();
                }
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Follows the same screen rule as onKeyDown, but here leaving is immediate and animated,
        // with no double press.
        if (phoneFragment.isResumed()) {
            showFragment(1);
        } else {
            finishWithAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the statics only if they still belong to this instance, so a later LoginActivity
        // that has already replaced them keeps its own.
        if (fragmentManager == getSupportFragmentManager()) {
            fragmentManager = null;
            phoneFragment = null;
            loginFragment = null;
        }
        super.onDestroy();
    }

    private void finishWithAnimation() {
        finish();
        // Called after finish so the custom back animations replace the default exit transition.
        overridePendingTransition(R.animator.login_back_in_animator, R.animator.login_back_out_animator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded first so UMShareAPI can finish its OAuth flows for any request code.
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);

        // 99 is the request code PhoneLoginFragment uses to start WBShareActivity. A RESULT_OK
        // shows the phone screen; any other result shows the login screen.
        if (requestCode == 99){
            if (resultCode == RESULT_OK){
                showFragment(0);
            }else{
                showFragment(1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:{
                // If request is cancelled, the result arrays are empty.
                int permissionState = 0;

                if (grantResults != null && grantResults.length > 0){
                    for (int i = 0; i < grantResults.length; i++){
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
                                if (permissionState == -1){
                                    permissionState = -1;
                                }else{
                                    permissionState = 1;
                                }
                            }else{
                                permissionState = -1;
                            }

                        }
                    }
                }

                break;
            }

            default:
                // Request codes other than 0 go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
