package com.philips.GoSure.home.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Full-screen hint picture shown over a screen on first use; a tap anywhere closes it.
 */
public class HintDialog extends Dialog {

    public HintDialog(Context context, int imageResId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        image.setImageResource(imageResId);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(image);
    }
}
