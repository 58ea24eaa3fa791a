/*
 * Moves the camera and a 3D object from wherever they are when the animation first runs to the
 * field of view, camera distance and orientation that an IRenderEffectStrategy gives for a
 * strategy type. initAnimation reads the current values as starting points and builds three child
 * animations; applyTransformation steps them and writes the results back. Camera and object are
 * transient and dereferenced without checks, so they have to be set before the first in-range
 * update.
 */
package com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation;

import android.view.animation.DecelerateInterpolator;

import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.Camera;

public class FrameStrategySwitchAnimation extends FrameAnimation {

    private IRenderEffectStrategy renderStrategy;
    private transient ATransformable3D transformable3D;
    private transient Camera camera;
    private int strategyType;
    private FramePropertyAnimation fovAnimation;
    private FramePropertyAnimation zDistanceAnimation;
    private FrameQuaternionAnimation orientationAnimation;

    public FrameStrategySwitchAnimation(IRenderEffectStrategy strategy, int type, double intervalStart,
                                        double intervalEnd) {
        super(intervalStart, intervalEnd);
        this.renderStrategy = strategy;
        this.strategyType = type;
    }

    public FrameStrategySwitchAnimation(ATransformable3D transformableObject, Camera camera, IRenderEffectStrategy strategy, int type, double intervalStart,
                                        double intervalEnd) {
        super(intervalStart, intervalEnd);
        this.renderStrategy = strategy;
        this.strategyType = type;
        this.transformable3D = transformableObject;
        this.camera = camera;
    }

    @Override
    public void applyTransformation(double interpolatedTime) {
        fovAnimation.applyTransformation(interpolatedTime);
        zDistanceAnimation.applyTransformation(interpolatedTime);
        orientationAnimation.applyTransformation(interpolatedTime);
        camera.setFieldOfView(fovAnimation.getCurrentValue());
        camera.setZ(zDistanceAnimation.getCurrentValue());
        transformable3D.setOrientation(orientationAnimation.getCurrentQuaternion());
    }

    @Override
    public void initAnimation() {
        // Target first, current second, because FramePropertyAnimation yields its second argument
        // at 0: progress 0 leaves the camera where it was and 1 reaches the strategy's value.
        fovAnimation = new FramePropertyAnimation(
                renderStrategy.getFov(strategyType), camera.getFieldOfView());
        zDistanceAnimation = new FramePropertyAnimation(
                renderStrategy.getCameraDistance(strategyType),
                camera.getZ());
        orientationAnimation = new FrameQuaternionAnimation(
                renderStrategy
                        .changeDefaultOrientation(transformable3D.getOrientation()),
                transformable3D.getOrientation());
        // Set here rather than in the constructor; update calls initAnimation before
        // getInterpolation, so even the first step eases with this curve, and any interpolator set
        // earlier is replaced.
        setInterpolator(new DecelerateInterpolator());

    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setTransformable3D(ATransformable3D transformable3D) {
        this.transformable3D = transformable3D;
    }

}
