/*
 * An ImageView that sizes itself to a bitmap's aspect ratio: it keeps the width it is offered and
 * derives the height from it, while any non-bitmap drawable keeps the size the parent ImageView
 * measured.
 */
package com.philips.GoSure.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable d = getDrawable();
        // A null drawable fails instanceof, so an empty view also keeps the parent's measurement.
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            int ih = b.getHeight();
            int iw = b.getWidth();

            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Height is width × bitmap height / bitmap width, using float division so the ratio is
            // not truncated; for example, a 400×300 bitmap in a 1080-pixel spec gives 0.75 × 1080
            // = 810.
            int height = (int) ((((float) ih / iw)) * width);

            setMeasuredDimension(width, height);
        }

    }
}
