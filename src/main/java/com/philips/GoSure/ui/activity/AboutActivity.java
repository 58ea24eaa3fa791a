/*
 * Shows the app version name in a text view and opens PrivacyActivity when the privacy text is
 * tapped.
 */
package com.philips.GoSure.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.philips.GoSure.R;
import com.philips.GoSure.common.support.AppUtils;
import com.philips.GoSure.ui.base.BaseActivity;

/**
 *  about info
 */
public class AboutActivity extends BaseActivity {
    private TextView versionView;
    private TextView privacyView;

    /**
     * The label is the version string resource followed by the version name. Any exception leaves
     * the layout's text unchanged.
     */
    private void showVersion() {
        try {
            String version = AppUtils.getVersionName(this);
            versionView.setText(getString(R.string.string_version) + version);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_adr);
        // The views are looked up after setContentView, because before that the lookups would find
        // nothing.
        versionView = (TextView) findViewById(R.id.version);
        privacyView = (TextView) findViewById(R.id.privacy);
        showVersion();
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, PrivacyActivity.class);
                AboutActivity.this.startActivity(intent);

            }

        });
    }

}
