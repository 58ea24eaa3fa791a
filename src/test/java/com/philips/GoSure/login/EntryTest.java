/*
 * Follows the app from its entry points to HomeActivity on an 820 host: once through a login
 * broadcast, and once through the guide that LoadingActivity shows for a new version. setUp builds
 * a fresh host for each test and tearDown closes it.
 */
package com.philips.GoSure.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.philips.GoSure.AppHost;
import com.philips.GoSure.R;
import com.philips.GoSure.common.support.PrefsUtils;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.ui.activity.GuideActivity;
import com.philips.GoSure.ui.activity.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens around sign-in that lead home. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(tmp.getRoot(), "ADR820");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void loginBroadcastOpensHome() {
        // The app is started and run for 100 ms before the broadcast goes out; the UserName extra
        // is what ends up stored as the username.
        host.start().run(100);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("LOGIN_SUCCESS").putExtra("UserName", "13812345678"));
        host.waitFor(HomeActivity.class);
        assertEquals("13812345678", PrefsUtils.getUsername(host.current()));
    }

    @Test
    public void guideOnANewVersionThenHome() {
        host.open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        GuideActivity guide = host.waitFor(GuideActivity.class);
        // The pager jumps to page 2 without smooth scrolling. After 50 ms, its last child is taken
        // as that page, which holds to_login_view.
        host.run(600);
        ViewPager pages = guide.findViewById(R.id.guide_viewpager);
        pages.setCurrentItem(2, false);
        host.run(50);
        pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.to_login_view).performClick();
        host.waitFor(HomeActivity.class);
        // the same version again: straight home
        host.open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        host.waitFor(HomeActivity.class);
    }
}
