/*
 * Drives LoginActivity, reached after start() on a joined host whose camera has been stopped,
 * under the zh-rCN locale. Fields are filled with type, and clicks go through tap, which runs the
 * app for 100 ms. Success is judged by WifiListActivity opening with the expected stored username,
 * which keeps the spaces the phone field adds.
 */
package com.philips.GoSure.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.a.a.aa;
import com.philips.GoSure.AppHost;
import com.philips.GoSure.R;
import com.philips.GoSure.WBShareActivity;
import com.philips.GoSure.common.support.PrefsUtils;
import com.philips.GoSure.home.activity.WifiListActivity;
import com.philips.GoSure.login.activity.LoginActivity;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Sign-in, where the launcher opens it: the phone on a camera's network whose camera does not
 * answer, in the locale that asks for a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SignInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(tmp.getRoot(), "ADR820");
        // The camera is stopped before start(), and joined() is applied before start() as well.
        host.camera.stop();
        login = host.joined().start().waitFor(LoginActivity.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void type(int field, String text) {
        ((EditText) host.current().findViewById(field)).setText(text);
    }

    /**
     * A fixed 100 ms run after each click is enough for toasts and view state; waiting for a new
     * screen is left to assertSignedInAs.
     */
    private void tap(int view) {
        host.current().findViewById(view).performClick();
        host.run(100);
    }

    private void assertSignedInAs(String name) {
        host.waitFor(WifiListActivity.class);
        assertEquals(name, PrefsUtils.getUsername(host.current()));
    }

    @Test
    public void smsCode() {
        // A number starting with 2 is refused with string_tips_phone_error, and a valid number
        // disables the send button. Code 654321 is rejected until the acceptCode call below
        // registers it for the number in its spaced form.
        type(R.id.phone_num_et, "2381234567");
        tap(R.id.send_check_num_tv);
        assertEquals(login.getString(R.string.string_tips_phone_error), ShadowToast.getTextOfLatestToast());
        type(R.id.phone_num_et, "13812345678");
        tap(R.id.send_check_num_tv);
        assertFalse(login.findViewById(R.id.send_check_num_tv).isEnabled());
        type(R.id.check_num_et, "654321");
        tap(R.id.login_tv);
        assertEquals(login.getString(R.string.string_SMSCodeError), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof LoginActivity);
        // the screen sends the number as it shows it
        aa.acceptCode("138 1234 5678", "654321");
        tap(R.id.login_tv);
        assertSignedInAs("138 1234 5678");
    }

    @Test
    public void phoneNumberAfterThirdPartySignIn() {
        // The share API is given an answer map with uid 42, after which the binding field takes a
        // phone number. Its commit button stays disabled for a number starting with 2 and signs in
        // with a valid one.
        UMShareAPI.get(login).setAnswer(Collections.singletonMap("uid", "42"));
        tap(R.id.login_qq);
        type(R.id.phone_num_b_edt, "2381234567");
        assertFalse(login.findViewById(R.id.tv_commit).isEnabled());
        type(R.id.phone_num_b_edt, "13912345678");
        tap(R.id.tv_commit);
        assertSignedInAs("139 1234 5678");
    }

    @Test
    public void thirdPartySignIn() {
        // The weixin button only shows the string_wx_unavailable toast. The first weibo tap leaves
        // the sign-in phone field showing; once WBShareActivity.answer is RESULT_OK, the second
        // tap shows the binding field instead.
        tap(R.id.login_weixin);
        assertEquals(login.getString(R.string.string_wx_unavailable), ShadowToast.getTextOfLatestToast());
        tap(R.id.login_weibo);
        assertTrue(login.findViewById(R.id.phone_num_et).isShown());
        WBShareActivity.answer = Activity.RESULT_OK;
        tap(R.id.login_weibo);
        assertTrue(login.findViewById(R.id.phone_num_b_edt).isShown());
    }
}
