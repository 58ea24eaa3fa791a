/*
 * Draws a spinner of eight dots evenly spaced on a ring, each dot pulsing in size and opacity.
 * startAnimation starts two endless animators per dot; they write into the scales and alphas
 * arrays and request a redraw. draw reads those arrays on each frame, and stopAnimation cancels
 * the animators. The host view must be set as target before starting or drawing.
 */
package com.philips.GoSure.home.view.loading;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class CircleIndicator extends IndicatorRenderer {
    /**
     * One entry per dot. At the middle of each cycle a dot's scale falls to 0.4 and its alpha to
     * 77 of 255.
     */
    float[] scales = {1, 1, 1, 1, 1, 1, 1, 1};
    int[] alphas = {255, 255, 255, 255, 255, 255, 255, 255};
    /**
     * The endless animators started last, kept so that stopAnimation can cancel them.
     */
    private final List<ValueAnimator> animators = new ArrayList<>();

    /**
     * Converts polar to screen coordinates around the centre. For example, width 100, height 100,
     * radius 40 and angle 0 give (90, 50).
     */
    Point circlePoint(int width, int height, float radius, double circle) {
        float x = (float) (width / 2 + radius * Math.cos(circle));
        float y = (float) (height / 2 + radius * Math.sin(circle));
        return new Point(x, y);
    }

    final class Point
    {
        public float x;
        public float y;

        public Point(float x,float y)
        {
            this.x = x;
            this.y = y;
        }
    }

    @Override
    public void startAnimation() {
        // Dot i starts after delays[i] ms, so the pulse travels around the ring. Only the first
        // eight of the nine entries are used.
        int[] delays = new int[]{0, 120, 240, 360, 480, 600, 720, 780, 840};

        for (int i = 0; i < 8; i++) {
            final int index = i;
            ValueAnimator anim = ValueAnimator.ofFloat(new float[]{1f, 0.4f, 1f});
            anim.setDuration(1000L);
            // A repeat count of -1 repeats forever.
            anim.setRepeatCount(-1);
            anim.setStartDelay(delays[i]);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (Float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            anim.start();
            animators.add(anim);

            ValueAnimator anim2 = ValueAnimator.ofInt(new int[]{255, 77, 255});
            anim2.setDuration(1000L);
            anim2.setRepeatCount(-1);
            anim2.setStartDelay(delays[i]);
            anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphas[index] = (Integer) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            anim2.start();
            animators.add(anim2);
        }
    }

    @Override
    public void stopAnimation() {
        for (ValueAnimator anim : animators) {
            anim.cancel();
        }
        animators.clear();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // circleWidth is the dot radius. With width and height 45 it is 4, and the ring radius is
        // 22 - 4 = 18 around (22, 22), so each dot's outer edge stays inside the view.
        float circleWidth = getViewWidth() / 10;
        for (int i = 0; i < 8; i++) {
            canvas.save();
            Point point = circlePoint(getViewWidth(), getViewHeight(), getViewWidth() / 2 - circleWidth, i * (Math.PI / 4));
            // Translating before scaling makes each dot shrink around its own centre.
            canvas.translate(point.x, point.y);
            canvas.scale(scales[i], scales[i]);
            paint.setAlpha(alphas[i]);
            canvas.drawCircle(0, 0, circleWidth, paint);
            canvas.restore();
        }
    }
}
