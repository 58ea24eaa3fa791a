/*
 * Shows a swipeable guide with one page per guideImages entry, then moves on to home or login.
 * onCreate reads pageType from the intent. initViews creates the page list and an adapter that
 * shares it. addGuidePages fills that list and only then attaches the adapter, so the pager sees
 * every page. Only the last page shows the view that calls navigateNext.
 */
package com.philips.GoSure.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philips.GoSure.R;
import com.philips.GoSure.common.support.ActivityNavigator;
import com.philips.GoSure.ui.adapter.ViewPagerAdapter;

import java.util.ArrayList;

public class GuideActivity extends FragmentActivity {
    /**
     * The array length sets the page count, and each entry is one page's background.
     */
    private static final int guideImages[] = new int[]{
            R.drawable.nav_back, R.drawable.nav_back, R.drawable.nav_back};
    private ArrayList<View> guideViews;
    private ViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    private int pageType;
    private void initViews() {
        guideViews = new ArrayList<View>();
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        // The adapter keeps this same list, which addGuidePages fills later.
        pagerAdapter = new ViewPagerAdapter(guideViews);
    }


    private void addGuidePages() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        for (int i = 0; i < guideImages.length; i++) {
            View view = View.inflate(this, R.layout.activity_guide_item, null);
            ImageView iv = (ImageView) view.findViewById(R.id.iv);
            TextView to_login_view = (TextView) view.findViewById(R.id.to_login_view);
            iv.setBackgroundResource(guideImages[i]);
            // With three entries, only index 2 gets the visible, clickable view.
            if (i == guideImages.length - 1) {
                to_login_view.setVisibility(View.VISIBLE);
                to_login_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigateNext();
                    }
                });
            } else {
                to_login_view.setVisibility(View.GONE);
            }
            guideViews.add(view);
        }
        viewPager.setAdapter(pagerAdapter);
    }

    private void navigateNext() {
        // pageType 1 opens home and 2 opens login; any other value just finishes the guide.
        if (pageType==1) {
            ActivityNavigator.openHome(this);
        } else if (pageType==2){
            ActivityNavigator.openLogin(this);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Defaults to 1, the home route, when the extra is missing.
        pageType=getIntent().getIntExtra("pageType",1);
        initViews();
        addGuidePages();
    }
}
