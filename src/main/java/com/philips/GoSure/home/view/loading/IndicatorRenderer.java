/*
 * Base for indicator drawings: subclasses animate and draw, while the target view supplies the
 * size and receives redraw requests.
 */
package com.philips.GoSure.home.view.loading;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public abstract class IndicatorRenderer {
    private View target;

    /**
     * Must be set before the size getters or invalidateView are used.
     */
    public void setTarget(View target) {
        this.target = target;
    }

    public int getViewWidth()
    {
        return target.getWidth();
    }

    public int getViewHeight()
    {
        return target.getHeight();
    }

    public void invalidateView()
    {
        target.postInvalidate();
    }

    public abstract void startAnimation();

    public abstract void stopAnimation();

    public abstract void draw(Canvas canvas, Paint paint);
}
