/*
 * Moves a camera and a 3D object from one AnimationState to another over the interval between the
 * two states' times. initAnimation builds child animations for field of view, camera distance and
 * rotation, using axis angles or a quaternion depending on whether the target state has an
 * orientation. applyTransformation steps them together and writes the results to the object and
 * camera. Camera and object are transient and dereferenced without null checks, so they have to be
 * supplied by constructor or setter before the first in-range update.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import android.util.Log;

import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Quaternion;

/**
 * frameAnimation--->属性渐变fov、zDistance、左右旋转/上下旋转
 */

public class FramePropertySwitchAnimation extends FrameAnimation {

	private FramePropertyAnimation fovAnimation;
	private FramePropertyAnimation zDistanceAnimation;
	private FramePropertyAnimation xAxisAnimation;
	private FramePropertyAnimation yAxisAnimation;
	private FrameQuaternionAnimation orientationAnimation;

	private transient ATransformable3D transformable3D;
	private transient Camera camera;

	private AnimationState toState;
	private AnimationState fromState;


	public FramePropertySwitchAnimation(AnimationState startState, AnimationState endState) {
		// The times are compared against Animator progress, which is clamped to [0, 1], so any
		// part of this range outside that is never reached.
		super(startState.getTime(), endState.getTime());
		this.toState = endState;
		this.fromState = startState;
		Log.i("yyyy", toString());
	}

	public FramePropertySwitchAnimation(ATransformable3D transformableObject, Camera camera, AnimationState startState, AnimationState endState) {
		super(startState.getTime(), endState.getTime());
		this.transformable3D = transformableObject;
		this.camera = camera;
		this.toState = endState;
		this.fromState = startState;
	}

	@Override
	public void applyTransformation(double interpolatedTime) {
		fovAnimation.applyTransformation(interpolatedTime);
		zDistanceAnimation.applyTransformation(interpolatedTime);

		if (orientationAnimation == null) {
			xAxisAnimation.applyTransformation(interpolatedTime);
			yAxisAnimation.applyTransformation(interpolatedTime);
			// The axis angles are treated as degrees and converted to radians here; the third
			// angle passed is always 0.
			Quaternion quaternion = QuaternionUtils.angleQuaternion(Math.toRadians(xAxisAnimation.getCurrentValue()), Math.toRadians(yAxisAnimation.getCurrentValue()), 0);
			transformable3D.setOrientation(quaternion);
		} else {
			orientationAnimation.applyTransformation(interpolatedTime);
			transformable3D.setOrientation( orientationAnimation.getCurrentQuaternion());
		}

		camera.setFieldOfView(fovAnimation.getCurrentValue());
		camera.setZ(zDistanceAnimation.getCurrentValue());
	}

	@Override
	public void initAnimation() {

		// Only the target state is checked: when toState has an orientation, the quaternion path
		// is taken and fromState's orientation is the starting rotation.
		if (toState.getOrientation() == null) {
			// Target goes first because FramePropertyAnimation yields its second argument at 0 and
			// its first at 1, so progress 0 reproduces fromState and 1 reaches toState.
			fovAnimation = new FramePropertyAnimation(toState.getFov(),
					fromState.getFov());
			zDistanceAnimation = new FramePropertyAnimation(
					toState.getZDistance(), fromState.getZDistance());
			xAxisAnimation = new FramePropertyAnimation(
					toState.getXAxisAngle(), fromState.getXAxisAngle());
			yAxisAnimation = new FramePropertyAnimation(
					toState.getYAxisAngle(), fromState.getYAxisAngle());
		} else {
			fovAnimation = new FramePropertyAnimation(toState.getFov(),
					fromState.getFov());
			zDistanceAnimation = new FramePropertyAnimation(
					toState.getZDistance(), fromState.getZDistance());
			orientationAnimation = new FrameQuaternionAnimation(
					toState.getOrientation(), fromState.getOrientation());
		}
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public void setTransformable3D(ATransformable3D transformable3D) {
		this.transformable3D = transformable3D;
	}

	@Override
	public String toString() {
		return "FramePropertySwitchAnimation{" +
				"mToAnimationState=" + toState +
				", mFromAnimationState=" + fromState +
				'}';
	}
}
