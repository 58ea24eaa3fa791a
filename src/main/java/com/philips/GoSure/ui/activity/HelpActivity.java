/*
 * Lists help documents for the connected device and opens ImageActivity with a name key for the
 * tapped entry. initViews hides all seven entries, then shows one quick-start entry chosen by the
 * DeviceConfig model: the 920 entry, the 730I entry, or the 820 entry for any other model. All
 * entries share itemClickListener, which maps each view id to the key that ImageActivity switches
 * on.
 */
package com.philips.GoSure.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.R;
import com.philips.GoSure.ui.base.BaseActivity;

import java.io.InputStream;

public class HelpActivity extends BaseActivity {


    private TextView helpQsg820;
    private TextView helpHelp820;
    private TextView helpFaqs820;
    private TextView helpQsg920;
    private TextView helpHelp920;
    private TextView helpFaqs920;
    private TextView helpQsg730;
    InputStream stream = null;

    private void initViews() {
        helpQsg820 = (TextView) findViewById(R.id.help_820QSG);
        helpHelp820 = (TextView) findViewById(R.id.help_820help);
        helpFaqs820 = (TextView) findViewById(R.id.help_820FAQS);
        helpQsg920 = (TextView) findViewById(R.id.help_920QSG);
        helpHelp920 = (TextView) findViewById(R.id.help_920help);
        helpFaqs920 = (TextView) findViewById(R.id.help_920FAQS);
        helpQsg730 = (TextView) findViewById(R.id.help_730QSG);
        // Everything is hidden first so only the chosen entry is shown; the help and FAQ entries
        // stay hidden for every model.
        helpQsg820.setVisibility(View.GONE);
        helpHelp820.setVisibility(View.GONE);
        helpFaqs820.setVisibility(View.GONE);
        helpQsg920.setVisibility(View.GONE);
        helpHelp920.setVisibility(View.GONE);
        helpFaqs920.setVisibility(View.GONE);
        helpQsg730.setVisibility(View.GONE);
        if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_920) {
            helpQsg920.setVisibility(View.VISIBLE);
        } else if (DeviceConfig.getInstance().getDeviceModel() == DeviceConfig.DeviceModel.DEVICE_730I) {
            helpQsg730.setVisibility(View.VISIBLE);
        } else {
            // This fallback covers every model other than 920 and 730I.
            helpQsg820.setVisibility(View.VISIBLE);
        }
        // Listeners are attached to hidden entries too, so showing one later needs no extra
        // wiring.
        helpQsg820.setOnClickListener(itemClickListener);
        helpHelp820.setOnClickListener(itemClickListener);
        helpFaqs820.setOnClickListener(itemClickListener);
        helpQsg920.setOnClickListener(itemClickListener);
        helpHelp920.setOnClickListener(itemClickListener);
        helpFaqs920.setOnClickListener(itemClickListener);
        helpQsg730.setOnClickListener(itemClickListener);
    }

    /**
     * As a field initializer, this is created when the activity is constructed, before onCreate
     * calls initViews to attach it.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            // Each key must match a case label in ImageActivity's switch exactly, or no image is
            // shown.
            switch (view.getId()) {
                case R.id.help_820QSG:
                    bundle.putString("name", "help_820QSG");
                    break;
                case R.id.help_820help:
                    bundle.putString("name", "help_820help");
                    break;
                case R.id.help_820FAQS:
                    bundle.putString("name", "help_820FAQS");
                    break;
                case R.id.help_920QSG:
                    bundle.putString("name", "help_920QSG");
                    break;
                case R.id.help_920help:
                    bundle.putString("name", "help_920help");
                    break;
                case R.id.help_920FAQS:
                    bundle.putString("name", "help_920FAQS");
                    break;
                case R.id.help_730QSG:
                    bundle.putString("name", "help_730QSG");
                    break;
                default:
                    break;
            }
            Intent intent = new Intent(HelpActivity.this, ImageActivity.class);
            intent.putExtras(bundle);
            HelpActivity.this.startActivity(intent);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_list);
        initViews();
    }
}
