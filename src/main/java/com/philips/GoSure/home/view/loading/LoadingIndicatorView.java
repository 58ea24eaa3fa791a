/*
 * A view that draws an animated loading indicator through an IndicatorRenderer chosen by the
 * indicatorType attribute and painted in indicatorColor. Construction reads the attributes and
 * builds the fill paint and the renderer, and onDraw hands the canvas to the renderer. The
 * animation starts on the first layout after attaching and stops on detaching. The view measures
 * to 45 dp unless its parent fixes or limits the size.
 */
package com.philips.GoSure.home.view.loading;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.philips.GoSure.ResourceIds;

public class LoadingIndicatorView extends View {

    int indicatorType;

    int indicatorColor;

    IndicatorRenderer renderer;

    Paint paint;

    private boolean attached;

    public LoadingIndicatorView(Context context) {
        super(context);
        init(null, 0);
    }

    public LoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr);
    }

    /**
     * Scales by screen density and truncates; at density 2.0, 45 dp gives 90 px.
     */
    private int toPx(int dp) {
        return (int) (getContext().getResources().getDisplayMetrics().density * dp);
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST takes the smaller of default and limit (default 90
     * with limit 60 gives 60), and UNSPECIFIED takes the default.
     */
    private int measureSize(int defaultSize,int size) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(size);
        int specSize = MeasureSpec.getSize(size);
        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }
        return result;
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, ResourceIds.Styleable.LoadingIndicatorView);
        // Index 0 of the styleable array is read as the indicator type and index 1 as the color.
        // When unset they default to 22 and white.
        indicatorType = typedArray.getInt(0, 22);

        indicatorColor = typedArray.getColor(1,
                Color.WHITE);

        // The TypedArray must be recycled after reading.
        typedArray.recycle();

        paint = new Paint();
        paint.setColor(indicatorColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        initRenderer();
    }

    private void initRenderer() {
        switch (indicatorType)
        {
            // Only type 22 has a renderer. Any other value leaves renderer null, so setTarget
            // below throws a NullPointerException.
            case 22:
                renderer = new CircleIndicator();
                break;
        }
        renderer.setTarget(this);
    }

    void startAnimation()
    {
        renderer.startAnimation();
    }

    void drawIndicator(Canvas canvas)
    {
        renderer.draw(canvas,paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // super.onDraw draws the background first, and the indicator is painted over it.
        drawIndicator(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Starts the animation on the first layout after the view is attached. Later layouts do
        // not restart it.
        if (!attached) {
            attached = true;
            startAnimation();
        }
    }

    /**
     * Stops the endless animation; the first layout after the view is attached again restarts it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.stopAnimation();
        attached = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 45 dp is the size used when the parent allows it.
        int defaultSize = toPx(45);
        int width = measureSize(defaultSize,widthMeasureSpec);
        int height = measureSize(defaultSize,heightMeasureSpec);
        setMeasuredDimension(width,height);
    }
}
