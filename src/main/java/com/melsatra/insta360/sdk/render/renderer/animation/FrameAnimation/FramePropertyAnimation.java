/*
 * Interpolates one double between two values and keeps the latest result for getCurrentValue.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

public class FramePropertyAnimation extends FrameAnimation {

	private double startValue;
	private double endValue;
	private double currentValue;
	private double delta;

	public FramePropertyAnimation(double startValue, double endValue) {
		super(0, 1);
		this.startValue = startValue;
		this.endValue = endValue;
		this.delta = this.startValue - this.endValue;
	}

	public FramePropertyAnimation(double startValue, double endValue, double intervalStart, double intervalEnd) {
		super(intervalStart, intervalEnd);
		this.startValue = startValue;
		this.endValue = endValue;
		this.delta = this.startValue - this.endValue;
	}

	@Override
	public void applyTransformation(double interpolatedTime) {
		// Progress 0 yields endValue and 1 yields startValue: with startValue 10 and endValue 4,
		// delta is 6, so 0.5 gives 7.
		currentValue = endValue + delta * interpolatedTime;
	}

	public double getCurrentValue() {
		return currentValue;
	}

	@Override
	public void initAnimation() {

	}
}
