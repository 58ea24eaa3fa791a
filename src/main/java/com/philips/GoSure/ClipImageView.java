package com.philips.GoSure;

import android.content.Context;
import android.util.AttributeSet;

import com.philips.GoSure.common.view.ScaleImageView;

/**
 * Shows a help page at the full width of the screen, its height following the image.
 */
public class ClipImageView extends ScaleImageView {

    public ClipImageView(Context context) {
        super(context);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
