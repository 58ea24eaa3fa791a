/*
 * Shows the privacy policy as a single drawable, scaled with FIT_CENTER so it fits inside the view
 * and keeps its aspect ratio.
 */
package com.philips.GoSure.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.philips.GoSure.R;
import com.philips.GoSure.ui.base.BaseActivity;

import java.io.InputStream;

public class PrivacyActivity extends BaseActivity {

    InputStream stream = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ImageView content = (ImageView) findViewById(R.id.content);
        content.setImageDrawable(getResources().getDrawable(R.drawable.privacy));
        content.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
