/*
 * Shows one help image chosen by a name key from the intent extras. onCreate reads "name", keeping
 * "help_820QSG" when there are no extras at all. It then switches on the key to set a drawable on
 * the ClipImageView. The keys are the ones HelpActivity sends, and both FAQ keys show the same
 * drawable.
 */
package com.philips.GoSure.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.philips.GoSure.ClipImageView;
import com.philips.GoSure.R;
import com.philips.GoSure.ui.base.BaseActivity;

public class ImageActivity extends BaseActivity {
    private String imageName = "help_820QSG";
    private Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ClipImageView src_pic = (ClipImageView) findViewById(R.id.src_pic);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            imageName = bundle.getString("name");
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
        // The string switch compares by equals, so the case labels must match the sender's keys
        // character for character.
        switch (imageName) {
            case "help_820QSG":
                src_pic.setImageDrawable(getResources().getDrawable(R.drawable.um));
                break;
            case "help_820help":
                src_pic.setImageDrawable(getResources().getDrawable(R.drawable.help820));
                break;
            case "help_820FAQS":
                src_pic.setImageDrawable(getResources().getDrawable(R.drawable.faq));
                break;
            case "help_920QSG":
                src_pic.setImageDrawable(getResources().getDrawable(R.drawable.qsg920));
                break;
            case "help_920help":
                src_pic.setImageDrawable(getResources().getDrawable(R.drawable.help920));
                break;
            case "help_920FAQS":
                src_pic.setImageDrawable(getResources().getDrawable(R.drawable.faq));
                break;
            case "help_730QSG":
                src_pic.setImageDrawable(getResources().getDrawable(R.drawable.qsg_730i));
                break;
            // An unknown key leaves the view with no image.
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling runs only when a bitmap is held, and an exception here is ignored so teardown
        // continues.
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
            }
        }
    }
}
