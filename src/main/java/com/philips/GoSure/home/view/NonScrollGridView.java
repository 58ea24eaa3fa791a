/*
 * A GridView that, when its height is WRAP_CONTENT, grows to show all its rows instead of
 * scrolling within a limited height. Other heights are measured unchanged.
 */
package com.philips.GoSure.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class NonScrollGridView extends GridView {


    public NonScrollGridView(Context context) {
        super(context);
    }

    public NonScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NonScrollGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, because its top two
        // bits hold the mode. AT_MOST with this size lets GridView report the full height of its
        // rows.
        heightMeasureSpec = (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)?
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST)
                :heightMeasureSpec;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
