// Stand-in for the com.zcw togglebutton library, which no registry serves: an on/off switch view
// with only the members the settings screens call. A tap flips it; toggleOn()/toggleOff() set it;
// each of the three tells the OnToggleChanged listener.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private boolean on;
    private OnToggleChanged listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // a disabled view gets no clicks, so setEnabled(false) also stops taps
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (on) toggleOff(); else toggleOn();
            }
        });
    }

    public void setOnToggleChanged(OnToggleChanged l) {
        listener = l;
    }

    public void toggleOn() {
        set(true);
    }

    public void toggleOff() {
        set(false);
    }

    private void set(boolean state) {
        on = state;
        invalidate();
        if (listener != null) listener.onToggle(state);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2;
        paint.setColor(!isEnabled() ? Color.LTGRAY : on ? Color.rgb(76, 175, 80) : Color.GRAY);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(on ? w - r : r, r, r - 3, paint);
    }
}
