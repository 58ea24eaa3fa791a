/*
 * Rotates a 3D object about a fixed axis by a total angle over an interval. Each step applies only
 * the change since the previous step, so rotations applied to the object by other code in between
 * are kept.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * 旋转动画指定旋转轴、开始角度、角度改变量
 */

public class FrameRotateAnimation extends FrameAnimation {

	protected final Vector3 axisVector;
	protected double startAngle;
	protected double angleChange;
	protected double currentAngle;
	protected double lastAngle;

	protected final Quaternion rotation;

	private transient ATransformable3D transformable3D;

	public FrameRotateAnimation(Vector3.Axis axis, double angleChange,
								double intervalStart, double intervalEnd) {
		this(axis, 0, angleChange, intervalStart, intervalEnd);
	}

	public FrameRotateAnimation(Vector3.Axis axis, double startAngle,
								double angleChange, double intervalStart, double intervalEnd) {
		this(Vector3.getAxisVector(axis), startAngle, angleChange, intervalStart,
				intervalEnd);
	}

	/**
	 * Leaves startAngle, angleChange and lastAngle at 0.
	 */
	protected FrameRotateAnimation(Vector3 axisVector, double intervalStart,
								double intervalEnd) {
		super(intervalStart, intervalEnd);
		this.axisVector = axisVector;
		this.rotation = new Quaternion();
	}

	public FrameRotateAnimation(Vector3 axisVector, double angleChange,
								double intervalStart, double intervalEnd) {
		this(axisVector, 0, angleChange, intervalStart, intervalEnd);
	}

	public FrameRotateAnimation(Vector3 axisVector, double startAngle,
								double angleChange, double intervalStart, double intervalEnd) {
		this(axisVector, intervalStart, intervalEnd);
		this.startAngle = startAngle;
		this.angleChange = angleChange;
		// lastAngle starts at startAngle, so a first step at progress 0 rotates by nothing.
		this.lastAngle = this.startAngle;
	}

	@Override
	public void applyTransformation(double interpolatedTime) {
		currentAngle = startAngle + angleChange * interpolatedTime;
		// Incremental step: with startAngle 0 and angleChange 90, progress 0.5 then 1.0 applies 45
		// and then another 45, each multiplied with the object's orientation with this rotation on
		// the left.
		rotation.fromAngleAxis(axisVector, currentAngle - lastAngle);
		if (transformable3D != null) {
			rotation.multiply(transformable3D.getOrientation());
			transformable3D.setOrientation(rotation);
		}
		// Updated even without a target object, so one attached later continues from the current
		// angle instead of replaying the whole change.
		lastAngle = currentAngle;
	}

	@Override
	public void initAnimation() {

	}

	public void setTransformable3D(ATransformable3D transformable3D) {
		this.transformable3D = transformable3D;
	}

}
