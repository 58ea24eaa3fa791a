/*
 * Turns raw touch events, arriving through onUpdate, into changes of holder orientation, camera
 * field of view and camera Z for a panorama view. Each event is first offered to registered touch
 * areas, hit-tested from the end of the list backward; events they do not consume go to an Android
 * GestureDetector whose callbacks come back into this class. The gestureState field links the
 * calls: onDown arms one-finger dragging and flinging, a second finger arms a choice between pinch
 * zoom and in-plane rotation, and lifting that finger springs field of view and Z back inside the
 * renderer strategy's limits. Normal drags and flings rebuild the holder orientation from Euler
 * angles, while trace mode turns the holders about single axes instead. setRenderer must be called
 * before enabled events arrive, since hit testing and the limits read the renderer.
 */
package com.melsatra.insta360.sdk.render.controller;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.melsatra.insta360.arutils.utils.ExtraDataOperator;
import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ITouchArea;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * Controller that applies touch gestures (drag, fling, pinch zoom and trace rotation) to the holders
 * and the camera.
 */
public class GestureController extends PanoramaController implements GestureDetector.OnGestureListener {

    /**
     * Fling tuning shared by every instance: these statics are public and mutable, so changing one
     * affects all controllers. SPEED_DISTANT_FACTOR turns velocity in pixels per millisecond into
     * total fling travel, and the duration values feed FlingAnimator's duration formula.
     */
    public static int SPEED_DISTANT_FACTOR = 340;
    public static int SPEED_DURATION_FACTOR = 300;
    public static int MIN_DURATION_X = 325;
    public static int MIN_DURATION_Y = 100;
    /**
     * Halves the per-pixel angle in touchRadiansPerPixel, so one pixel of drag turns by 0.0703125
     * degrees.
     */
    public static double TOUCH_SCALE_FACTOR = 1f / 2f;
    /**
     * Its field of view and Z are what zoom and spring-back change; when null, both are skipped.
     */
    public Camera mCamera;
    OnGestureChangeListener changeListener;
    /**
     * Area that claimed the current touch on ACTION_DOWN; while set, move, up and pointer events
     * go to it before the detector.
     */
    protected ITouchArea activeArea;
    /**
     * Hit testing walks this list from the last index down, so the order set by registration or by
     * sortTouchAreas decides which overlapping area wins.
     */
    protected List<ITouchArea> touchAreas = Collections.synchronizedList(new CopyOnWriteArrayList<ITouchArea>());
    protected TouchAreaSorter sorter = new TouchAreaSorter();
    private GestureDetector gestureDetector;
    /**
     * Receives every detector callback after this class's own handling, and its return value
     * becomes the detector's answer.
     */
    private GestureDetector.OnGestureListener gestureListener;
    private FlingAnimator flingAnimator;
    /**
     * Counts zoomStep calls since the last pointer-up; each call shrinks the overshoot step by
     * 1/500, and handlePointerUp resets it to 1.
     */
    private double zoomCount = 1d;
    /**
     * Finger spacing and line slope from the previous two-finger event; zoom scale and rotation
     * are measured against them, and handlePointerDown reseeds both when a second finger lands.
     */
    private double lastSpacing = 1d;
    private double lastSlope;
    /**
     * Gesture phase: 0x01 after onDown, 0x06 after a second finger lands and before zoom or
     * rotation is chosen, 0x02 zooming, 0x05 rotating about Z, 0x03 after a tap, 0x04 after a long
     * press, 0x00 idle. onScroll and onFling act only on the values they test.
     */
    private int gestureState = 0x00;
    private FovAnimator fovAnimation;
    /**
     * While true, a two-finger scroll in state 0x06 is ignored, so neither zoom nor rotation
     * starts.
     */
    private boolean editStatus = false;
    /**
     * Per-axis gates for normal drags and flings: a disabled axis has its distance or velocity set
     * to zero.
     */
    private boolean horizontalEnabled = true;
    private boolean verticalEnabled = true;
    /**
     * In trace mode one-finger drags rotate the holders about X or Y and two-finger twists about
     * Z, flings are not started, and setTraceMode switches zoom off.
     */
    private boolean traceMode = false;
    private boolean traceXEnabled = true;
    private boolean traceYEnabled = true;
    private boolean traceZEnabled = true;
    private boolean zoomEnabled = true;
    private OnTraceChangeListener traceListener;
    private Insta360PanoRenderer renderer = null;

    public GestureController(Context context, Camera camera) {
        mCamera = camera;
        gestureDetector = new GestureDetector(context, this);
        // Sets the flags value that onUpdate tests with hasFlag before it handles an event.
        flags = 0x01;
    }

    /**
     * Animates the camera's field of view and distance back into the bounds of the render effect strategy.
     */
    private void animateToBounds() {
        // Clamps field of view and camera Z separately into the strategy's [min, max] for the
        // current screen type; for example a field of view of 130 with a max of 120 targets 120,
        // while a value already in range targets itself.
        IRenderEffectStrategy glEffectStrategy = renderer.getRenderEffectStrategy();
        int screenType = renderer.getRenderScreen().getScreenType();
        if (mCamera != null) {
            double dstFov;
            double dstDistance;

            double minFov = glEffectStrategy.getMinFov(screenType);
            double maxFov = glEffectStrategy.getMaxFov(screenType);
            double curFov = mCamera.getFieldOfView();
            if (curFov > maxFov) {
                dstFov = maxFov;
            } else if (curFov < minFov) {
                dstFov = minFov;
            } else {
                dstFov = curFov;
            }

            double minDistance = glEffectStrategy.getMinCameraDistance(screenType);
            double maxDistance = glEffectStrategy.getMaxCameraDistance(screenType);
            double curDistance = mCamera.getZ();
            if (curDistance > maxDistance) {
                dstDistance = maxDistance;
            } else if (curDistance < minDistance) {
                dstDistance = minDistance;
            } else {
                dstDistance = curDistance;
            }

            Log.i("xym", "dstFov:" + dstFov + " dstDistance:" + dstDistance);

            // Animates only when at least one value is out of range; an earlier spring-back is
            // cancelled first so two animators do not write the camera together.
            if (dstFov != curFov || dstDistance != curDistance) {
                if (fovAnimation != null) {
                    fovAnimation.cancel();
                    fovAnimation = null;
                }

                fovAnimation = new FovAnimator(dstFov, dstDistance);
                fovAnimation.start();
            }
        }
    }

    /**
     * Routes the motion event to the handler for its action.
     *
     * @param event
     *            The {@link MotionEvent}
     */
    private void dispatchTouch(MotionEvent event) {
        // Masking strips the pointer index bits, so a second finger's down or up is recognised
        // whatever index it has.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            default:
                // These are all handled by handleSingleTouch
                handleSingleTouch(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // ... but this isn't
                handlePointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // ... or this
                handlePointerUp(event);
                break;
        }
    }

    /**
     * @param orientation
     *            A new {@link Quaternion} to apply to the holders
     */
    private void applyOrientation(Quaternion orientation) {
        // Every non-null holder gets the same orientation, and changeListener fires once per
        // holder updated rather than once per call.
        ATransformable3D[] holders = getHolders();
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                if (holder != null) {
                    holder.setOrientation(orientation);
                    if (changeListener != null) changeListener.onChange();
                }
            }
        }
    }

    private static boolean nearlyEqual(double a, double b) {
        // The 1e-6 tolerance absorbs rounding when Euler angles are compared after conversion.
        if (Math.abs(a - b) < 1e-6) return true;
        return false;
    }

    /**
     * @param distanceX
     *            The distance on the x axis that was scrolled since the last
     *            touch event
     * @param distanceY
     *            The distance on the y axis that was scrolled since the last
     *            touch event
     */
    private double[] computeAngles(float distanceX, float distanceY, double yaw, double pitch) {
        // Returns radians as {result from the yaw argument, result from the pitch argument}, or
        // null without a holder orientation or renderer. Horizontal distance is added to pitch and
        // vertical distance to yaw at touchRadiansPerPixel; for example a 100-pixel vertical move
        // adds about 7.03 degrees. Only the yaw result is clamped, to the strategy's
        // getMinDegreeX..getMaxDegreeX range in degrees.
        double[] ret = new double[2];
        Quaternion currentOrientation = getHolderQuaternion();
        if (currentOrientation == null || renderer == null) {
            return null;
        }
        IRenderEffectStrategy glEffectStrategy = renderer.getRenderEffectStrategy();

        double targetXR = pitch + (distanceX * touchRadiansPerPixel());
        double targetYR = yaw + (distanceY * touchRadiansPerPixel());

        double targetXD = Math.toDegrees(targetYR);

        if (targetXD < glEffectStrategy.getMinDegreeX()) {
            targetYR = Math.toRadians(glEffectStrategy.getMinDegreeX());
        } else if (targetXD > glEffectStrategy.getMaxDegreeX()) {
            targetYR = Math.toRadians(glEffectStrategy.getMaxDegreeX());
        }

        ret[0] = targetYR;
        ret[1] = targetXR;

        return ret;
    }

    private double touchRadiansPerPixel()  {
        // About 0.001227 radians per pixel at the default TOUCH_SCALE_FACTOR.
        return Math.toRadians(0.140625) * TOUCH_SCALE_FACTOR;
    }

    /**
     * Zoom step used once the field of view or distance has passed its bounds; it shrinks with each call.
     */
    private double zoomStep(double betweenValue, double scale) {
        double ret = 0;

        if (betweenValue <= 0) {
            return ret;
        }

        // Past a bound the step no longer follows the fingers: it is 30% of the range times
        // (|scale - 1| - zoomCount/500), floored at 0 and negated for scale above 1. With a range
        // of 60 and scale 0.95, the first call (zoomCount 1) gives 18 * 0.048 = 0.864, and the
        // step reaches 0 around the 25th call, so overshoot meets growing resistance.
        double orderBetween = betweenValue * 0.3f;

        double zoomCountScale = zoomCount / 500d;

        double srcScale = Math.abs(scale - 1) - zoomCountScale;
        srcScale = srcScale > 0 ? srcScale : 0;

        // Incremented on every call, including both the field-of-view and the distance call inside
        // one applyZoom, so both share one decay.
        zoomCount += 1d;

        if(scale > 1) {
            srcScale *= -1;
        }

        Log.i("xym", "betweenValue:" + betweenValue + " srcScale:" + srcScale);

        ret = orderBetween * srcScale;

        return ret;
    }

    /**
     * Handles the {@link MotionEvent#ACTION_POINTER_UP} event
     *
     * @param event
     */
    private void handlePointerUp(MotionEvent event) {

        // If the active area handled the release it is dropped; otherwise the overshoot counter
        // resets and any field of view or Z past its bounds springs back.
        if (activeArea != null && activeArea.onAreaMultiTouched(event)) {
            activeArea = null;
        } else {
            zoomCount = 1d;
            animateToBounds();
        }

        // Back to idle, so a remaining finger's scroll and a later fling do nothing until the next
        // onDown sets 0x01.
        gestureState = 0x00;
    }

    /**
     * Handles the {@link MotionEvent#ACTION_POINTER_DOWN} event
     *
     * @param event
     *            A multitouch {@link MotionEvent}
     */
    private void handlePointerDown(MotionEvent event) {

        // Only exactly two pointers start a pinch; the state becomes 0x06 even when the active
        // area takes the event.
        if (event.getPointerCount() == 2) {
            gestureState = 0x06;
            if (activeArea != null && activeArea.onAreaMultiTouched(event)) {
                return;
            } else {
                // Baselines taken here make the first onScroll compare against where the fingers
                // landed rather than against an earlier pinch.
                lastSpacing = spacing(event);
                lastSlope = caculateSlope(event);
            }
        } else {
            Log.e("xym", "multitouch unhandle!!");
        }
    }

    public static float caculateSlope(MotionEvent event) {
        final float x1 = event.getX(0);
        final float y1 = event.getY(0);
        final float x2 = event.getX(1);
        final float y2 = event.getY(1);

        // Slope of the line from pointer 0 to pointer 1; with equal x values float division gives
        // an infinity, which atan maps to plus or minus 90 degrees.
        return (y2 - y1)/(x2 - x1);
    }

    /**
     * Handles a standard {@link MotionEvent} that is not {@link MotionEvent#ACTION_POINTER_DOWN} or
     * {@link MotionEvent#ACTION_POINTER_UP}
     *
     * @param event
     *            {@link} A regular {@link MotionEvent}, not a multi touch one
     */
    private void handleSingleTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The viewport starts at 0,0 and uses the renderer's default size; the same array goes to
        // screenPointTo3D and to every area call.
        int[] viewport = new int[]{0, 0, renderer.getDefaultViewportWidth(), renderer.getDefaultViewportHeight()};

        Stack<Vector3> clickPoint = renderer.getRenderModel().screenPointTo3D(x, y, viewport);

        // Touch area codes: 1 means the area consumed the event, 2 means it is also passed to the gesture detector
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            List<ITouchArea> currentTouchAreas = touchAreas;

            // Hit testing runs only when screenPointTo3D yields exactly two points, and the second
            // one is passed to contains.
            if(clickPoint != null && clickPoint.size() == 2 && currentTouchAreas != null) {
                int size = currentTouchAreas.size();
                // Walks from the end so later entries win. Code 1 claims the touch and hides the
                // down event from the detector; code 2 claims it and still feeds the detector, so
                // one drag can both move the area and pan; any other code lets the next area try.
                for (int i = size - 1; i >= 0; i--) {
                    ITouchArea touchArea = currentTouchAreas.get(i);

                    boolean contain = touchArea.contains(viewport, x, y, clickPoint.size() == 2 ? clickPoint.get(1) : null);

                    if (contain) {
                        int code = touchArea.onAreaTouched(event, renderer.getRenderModel(), viewport);
                        if (code == 1) {
                            activeArea = touchArea;
                            return;
                        } else if (code == 2) {
                            activeArea = touchArea;
                            gestureDetector.onTouchEvent(event);
                            return;
                        }
                    }
                }
            }

            // Reached only when no area claimed the press: every area is unselected before the
            // detector sees the down event.
            for (int i = currentTouchAreas.size() - 1; i >= 0; i--) {
                ITouchArea touchArea = currentTouchAreas.get(i);
                Log.i("aaaaaaa", "setUnselected");
                touchArea.setUnselected();
            }

            gestureDetector.onTouchEvent(event);
        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            // With two fingers the area gets a multi-touch call and the detector sees the move
            // only if that returns false; with one finger only code 1 keeps the move from the
            // detector.
            if (activeArea != null) {
                if (event.getPointerCount() == 2) {
                    if (!activeArea.onAreaMultiTouched(event)) {
                        gestureDetector.onTouchEvent(event);
                    }
                } else {
                    int code = activeArea.onAreaTouched(event, renderer.getRenderModel(), viewport);
                    if (code != 1) {
                        gestureDetector.onTouchEvent(event);
                    }
                }
            } else {
                gestureDetector.onTouchEvent(event);
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Code 1 or 2 ends the area's ownership and only 2 also sends the release to the
            // detector; for any other code the area stays active and the detector never sees the
            // release.
            if (activeArea != null) {
                int code = activeArea.onAreaTouched(event, renderer.getRenderModel(), viewport);
                if (code == 1) {
                    activeArea = null;
                } else if (code == 2){
                    activeArea = null;
                    gestureDetector.onTouchEvent(event);
                }
            } else {
                gestureDetector.onTouchEvent(event);
            }
        }
    }

    /**
     * Applies the motion event to the camera's field of view and distance
     *
     * @param event
     *            A {@link MotionEvent}
     */
    private void applyZoom(MotionEvent event) {
        // Spreading fingers (scale above 1) lowers both field of view and Z by |scale - 1| times
        // the range, pinching raises them; for example a range of 60 and scale 1.1 lowers the
        // field of view by 6.
        IRenderEffectStrategy glEffectStrategy = renderer.getRenderEffectStrategy();
        int screenType = renderer.getRenderScreen().getScreenType();
        double newSpacing = spacing(event);
        double scale = newSpacing / lastSpacing;
        if (mCamera != null) {
            double minZoom = glEffectStrategy.getMinFov(screenType);
            double maxZoom = glEffectStrategy.getMaxFov(screenType);
            double zoomLimit = maxZoom - minZoom;
            double newZoom = mCamera.getFieldOfView() + getZoomScale(zoomLimit, scale);
            // Beyond a bound and still moving outward, the linear step is replaced by the decaying
            // zoomStep with fixed scales 0.95 and 1.115, so values can overshoot slightly until
            // animateToBounds pulls them back on pointer-up; moving back toward the range uses the
            // linear step.
            if (newZoom > maxZoom && scale < 1) {
                newZoom = mCamera.getFieldOfView() + zoomStep(zoomLimit, 0.95f);
            } else if (newZoom < minZoom && scale > 1) {
                newZoom = mCamera.getFieldOfView() + zoomStep(zoomLimit, 1.115f);
            }

            Log.i("xym", "minFov:" + minZoom + " maxFov:" + maxZoom + " newFov:" + newZoom);

            mCamera.setFieldOfView(newZoom);

            double minDistance = glEffectStrategy.getMinCameraDistance(screenType);
            double maxDistance = glEffectStrategy.getMaxCameraDistance(screenType);
            double distanceLimit = maxDistance - minDistance;
            double newDistance = mCamera.getZ() + getZoomScale(distanceLimit, scale);
            if (newDistance > maxDistance && scale < 1) {
                newDistance = mCamera.getZ() + zoomStep(distanceLimit, 0.95f);
            } else if (newDistance < minDistance && scale > 1) {
                newDistance = mCamera.getZ() + zoomStep(distanceLimit, 1.115f);
            }

            mCamera.setZ(newDistance);

            Log.i("xym", "minDistance:" + minDistance + " maxDistance:" + maxDistance + " newDistance:" + newDistance);

            if (changeListener != null) changeListener.onChange();
        }

        // The baseline moves on every call, so scale is the frame-to-frame ratio, not the ratio
        // since the pinch began.
        lastSpacing = newSpacing;
    }

    private void applyTraceRotation(MotionEvent event) {
        // atan keeps angles within -90..90, so when the finger line passes vertical the difference
        // jumps by about 180 degrees; changes above 120 are skipped while the baseline still
        // moves, so the next frame continues smoothly.
        double slope = caculateSlope(event);
        double srcDegrees = Math.toDegrees(Math.atan(slope));
        double lastDegrees = Math.toDegrees(Math.atan(lastSlope));

        if (Math.abs(srcDegrees - lastDegrees) <= 120 && holders != null) {
            rotate(Vector3.Axis.Z, srcDegrees - lastDegrees);
            if (traceListener != null) traceListener.onChange(Vector3.Axis.Z, srcDegrees - lastDegrees);
        }

        lastSlope = slope;

    }

    /**
     *
     * @param euler Euler, may be null
     * @return A rotation matrix for the euler param, or an identity matrix when it is null
     */
    public static Matrix4 getMatrixFromEuler(ExtraDataOperator.Data.ExtraData.Euler euler) {
        // Passes the values array to fromEuler in index order 0, 1, 2.
        if(euler == null) {
            return new Matrix4();
        }
        double[] eulerValues = euler.getValues();
        return new Quaternion().fromEuler(eulerValues[0], eulerValues[1], eulerValues[2]).toRotationMatrix();
    }

    /**
     * Parse the euler param to a {@link Quaternion}
     *
     * @param euler may be null
     * @return A {@link Quaternion} for the euler param, or an identity quaternion when it is null
     */
    public static Quaternion getQuaternionFromEuler(ExtraDataOperator.Data.ExtraData.Euler euler) {
        if (euler == null) {
            return new Quaternion();
        }

        // The stored quaternion is returned only if its own Euler angles in degrees, index 2, 0
        // and 1 of quaternion2euler, match values 0, 2 and 1 negated; this is the pairing
        // getTraceMatrixValues uses to produce such values.
        double[] srcValues = euler.getSrcValues();
        Quaternion source = new Quaternion(srcValues[0], srcValues[1], srcValues[2], srcValues[3]);
        double[] tempValues = QuaternionUtils.quaternion2euler(source.clone());

        double[] values = euler.getValues();

        if (nearlyEqual(Math.toDegrees(tempValues[2]), - values[0]) &&
                nearlyEqual(Math.toDegrees(tempValues[0]), - values[2]) &&
                nearlyEqual(Math.toDegrees(tempValues[1]), - values[1])) {
            Log.i("GestureController", "getQuaternionFromEuler src Quaternion as same as eulers !!");
            return source;
        } else {
            Log.i("GestureController", "getQuaternionFromEuler src Quaternion no as same as eulers !!");
            // Otherwise a quaternion is rebuilt from the negated values, converted to radians, in
            // the order values[0], values[2], values[1].
            return QuaternionUtils.angleQuaternion(Math.toRadians(- values[0]), Math.toRadians(- values[2]), Math.toRadians(- values[1]));
        }
    }

    /**
     * Determine the spacing between the first two fingers
     */
    public static double spacing(MotionEvent event) {
        double x = 0;
        double y = 0;
        // With fewer than two pointers the lookup throws IllegalArgumentException, the trace is
        // printed, and the result is 0.
        try {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return Math.sqrt(x * x + y * y);
    }

    @Override
    public void destroy() {
        // Events must not reach onUpdate after this, since the detector and renderer it relies on
        // are released.
        super.destroy();
        mCamera = null;
        gestureListener = null;
        flingAnimator = null;
        gestureDetector = null;
        fovAnimation = null;
        renderer = null;
    }

    public Quaternion getHolderQuaternion() {
        // Only holder 0 is read; null when that holder is missing.
        return getHolder(0) == null ? null : getHolder(0).getOrientation();
    }

    public double[] getOrientationValues() {
        // Returns {w, x, y, z}, or the identity {1, 0, 0, 0} when there is no holder.
        synchronized (this) {
            Quaternion holderQuaternion = getHolderQuaternion();
            if (holderQuaternion == null) {
                return new double[]{1, 0, 0, 0};
            }

            return new double[]{holderQuaternion.w, holderQuaternion.x, holderQuaternion.y, holderQuaternion.z};
        }
    }

    public Matrix4 getTraceMatrix() {
        // Builds a rotation matrix from the negated angles of getTraceMatrixValues, so it follows
        // holder 0's orientation.
        double[] values = getTraceMatrixValues();
        return new Quaternion().fromEuler(values[0], values[1], values[2]).toRotationMatrix();
    }

    public double[] getTraceMatrixValues() {
        synchronized (this) {
            Quaternion holderQuaternion = getHolderQuaternion();
            if (holderQuaternion == null) {
                return new double[]{0.0f, 0.0f, 0.0f};
            }

            // Returns degrees, negated and ordered as {angles[2], angles[1], angles[0]}, or {0, 0,
            // 0} without a holder.
            final double[] angles = QuaternionUtils.quaternion2euler(holderQuaternion.clone());
            double yaw = Math.toDegrees(angles[2]);
            double pitch = Math.toDegrees(angles[0]);
            double roll = Math.toDegrees(angles[1]);
            Log.i("eulers", "getRoll:" + roll);
            Log.i("eulers", "getPitch:" + pitch);
            Log.i("eulers", "getYaw:" + yaw);

            return new double[]{-yaw, - roll, -pitch};
        }
    }

    public boolean getTraceMode() {
        return traceMode;
    }

    public double getZoomScale(double betweenValue, double scale) {
        // Returns |scale - 1| times the range, negative when fingers spread (scale above 1), or 0
        // for an empty or inverted range; for example range 1.5 and scale 0.8 give +0.3.
        if (betweenValue <= 0) {
            return 0;
        }

        double srcScale = Math.abs(scale - 1);

        if(scale > 1) {
            srcScale *= -1;
        }

        Log.i("xym", "betweenValue:" + betweenValue + " srcScale:" + srcScale);

        return srcScale * betweenValue;
    }

    public boolean isHorizontalEnabled() {
        return horizontalEnabled;
    }

    public boolean isVerticalEnabled() {
        return verticalEnabled;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // A new press stops any fling so the finger takes over, and arms state 0x01. Like every
        // detector callback here, it forwards to gestureListener even when disabled and returns
        // its answer or false.
        if (enabled) {
            Insta360Log.i("GestureController", "onDown");
            gestureState = 0x01;
            if (flingAnimator != null) {
                flingAnimator.cancel();
                flingAnimator = null;
            }
        }
        return gestureListener != null ? gestureListener.onDown(event) : false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        if (enabled) {
            Insta360Log.i("GestureController", "onFling");

            // Flings start only from a one-finger drag (state 0x01) outside trace mode; after a
            // pinch, handlePointerUp has set 0x00, so lifting the last finger does not fling.
            if (gestureState == 0x01 && !traceMode) {
                if (flingAnimator != null) {
                    flingAnimator.cancel();
                    flingAnimator = null;
                }

                if(!horizontalEnabled) {
                    velocityX = 0;
                }

                if(!verticalEnabled) {
                    velocityY = 0;
                }

                Insta360Log.i("GestureController", "velocityX:" + velocityX + " velocityY:" + velocityY);

                // Velocities arrive in pixels per second and are passed on in pixels per
                // millisecond.
                flingAnimator = new FlingAnimator(velocityX / 1000, velocityY / 1000);
                flingAnimator.start();
            }

            // The state returns to idle whether or not a fling started.
            gestureState = 0x00;
        }
        return gestureListener != null ? gestureListener.onFling(e1, e2, velocityX,
                velocityY) : false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        if (enabled) {
            Insta360Log.i("GestureController", "onLongPress");
            // onScroll and onFling ignore state 0x04.
            gestureState = 0x04;
        }
        if (gestureListener != null)
            gestureListener.onLongPress(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        if (enabled && renderer != null) {
            Insta360Log.i("GestureController", "onScroll");
            // With two fingers newly down, zoom wins when zoom is on and trace mode or its Z axis
            // is off, or when the relative change in spacing beats the relative change in line
            // angle; for example spacing 200 to 220 (1.1) against 30 to 31 degrees (about 1.033)
            // picks zoom. Otherwise rotation is chosen, which only turns holders in trace mode.
            // The choice holds until a finger lifts.
            if (gestureState == 0x06 && !editStatus) {
                double newSpacing = spacing(e2);
                double scale = newSpacing / lastSpacing;

                double slope = caculateSlope(e2);
                double srcDegrees = Math.toDegrees(Math.atan(slope));
                double lastDegrees = Math.toDegrees(Math.atan(lastSlope));
                double scaleDegrees = srcDegrees / lastDegrees;

                if (zoomEnabled && (!traceMode || !traceZEnabled || Math.abs(scale - 1) > Math.abs(scaleDegrees - 1))) {
                    gestureState = 0x02;
                    applyZoom(e2);
                } else {
                    gestureState = 0x05;
                    applyTraceRotation(e2);
                }
            } else if (gestureState == 0x02) {
                applyZoom(e2);
            } else if (gestureState == 0x05) {
                applyTraceRotation(e2);
            } else if (gestureState == 0x01) {
                if (getHolderQuaternion() == null) {
                    return false;
                }

                if (traceMode) {
                    // Trace drags use three times the normal sensitivity, both values in radians;
                    // only the larger axis turns, so a 100-pixel horizontal move turns about
                    // -21.09 degrees about Y.
                    double xDegrees = distanceX * touchRadiansPerPixel() * 3;
                    double yDegrees = distanceY * touchRadiansPerPixel() * 3;

                    if (Math.abs(xDegrees) > Math.abs(yDegrees)) {
                        rotate(Vector3.Axis.Y, - Math.toDegrees(xDegrees));
                        if (traceListener != null)
                            traceListener.onChange(Vector3.Axis.Y, - Math.toDegrees(xDegrees));
                    } else {
                        rotate(Vector3.Axis.X, - Math.toDegrees(yDegrees));
                        if (traceListener != null)
                            traceListener.onChange(Vector3.Axis.X, - Math.toDegrees(yDegrees));
                    }
                } else {
                    // Normal drag: read holder 0's Euler angles, invert the scroll deltas since
                    // the detector reports previous minus current position, zero disabled axes,
                    // and rebuild the orientation from the new angles.
                    final double[] angles = QuaternionUtils.quaternion2euler(getHolderQuaternion());
                    double yaw = angles[2];
                    double pitch = angles[0];
                    double roll = angles[1];
                    distanceX = -1 * distanceX;
                    distanceY = -1 * distanceY;

                    if(!horizontalEnabled) {
                        distanceX = 0;
                    }

                    if(!verticalEnabled) {
                        distanceY = 0;
                    }

                    Log.i("ttttttttt", "11X:" + Math.toDegrees(yaw) + " y:" + Math.toDegrees(pitch) + " z:" + Math.toDegrees(roll));

                    double[] targetAngles = computeAngles(distanceX, distanceY, yaw, pitch);

                    if(targetAngles != null) {
                        // keeps the current roll
                        Quaternion orientation = QuaternionUtils.angleQuaternion(targetAngles[0], targetAngles[1], roll);

                        Log.i("ttttttttt", "22 X:" + Math.toDegrees(targetAngles[0]) + " y:" + Math.toDegrees(targetAngles[1]) + " z:" + Math.toDegrees(roll));

                        applyOrientation(orientation);
                    }
                }
            }
        }
        // In the normal-drag case the listener receives the inverted and gated deltas, not the
        // detector's originals.
        return gestureListener != null ? gestureListener.onScroll(e1, e2, distanceX,
                distanceY) : false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        if (enabled) {
            Insta360Log.i("GestureController", "onShowPress");
        }
        if (gestureListener != null)
            gestureListener.onShowPress(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (enabled) {
            Insta360Log.i("GestureController", "onSingleTapUp");
            // onScroll and onFling ignore state 0x03.
            gestureState = 0x03;
        }
        return gestureListener != null ? gestureListener.onSingleTapUp(event)
                : false;

    }

    @Override
    public void onUpdate(int flag, Object[] data) {
        // data[0] must be a MotionEvent. Enabled with holders, events take the full path through
        // touch areas and pinch handling; otherwise they go straight to the detector, so
        // gestureListener still receives its callbacks.
        if (enabled && getHolders() != null && hasFlag(flag)) {
            dispatchTouch((MotionEvent) data[0]);
        } else if(hasFlag(flag)) {
            gestureDetector.onTouchEvent((MotionEvent) data[0]);
        }
    }

    public void registerTouchArea(ITouchArea touchArea) {
        touchAreas.add(touchArea);
    }

    @Override
    public void reset() {
        // Only the fling is stopped; a spring-back already running continues.
        if (flingAnimator != null) {
            flingAnimator.cancel();
            flingAnimator = null;
        }
    }

    /**
     *
     * @param axis
     * @param degrees Angle in degrees
     */
    public void rotate(Vector3.Axis axis, double degrees) {
        // Acts only in trace mode and only for enabled axes, turning every holder by the same
        // degrees; changeListener fires in trace mode even when the axis is disabled and nothing
        // turned.
        if(holders != null && traceMode) {
            if(axis == Vector3.Axis.X && traceXEnabled) {
                for (ATransformable3D holder : holders) {
                    holder.rotate(axis, degrees);
                }
            } else if(axis == Vector3.Axis.Y && traceYEnabled) {
                for (ATransformable3D holder : holders) {
                    holder.rotate(axis, degrees);
                }
            } else if(axis == Vector3.Axis.Z && traceZEnabled) {
                for (ATransformable3D holder : holders) {
                    holder.rotate(axis, degrees);
                }
            }
            if (changeListener != null) changeListener.onChange();
        }
    }

    public void setCamera(Camera camera) {
        this.mCamera = camera;
    }

    public void setEditStatus(boolean editting) {
        editStatus = editting;
    }

    @Override
    public void setEnabled(boolean value) {
        // Cancels a fling only on the change from enabled to disabled.
        if (enabled && !value) {
            reset();
        }
        super.setEnabled(value);
    }

    public void setHorizontalEnabled(boolean enabled) {
        horizontalEnabled = enabled;
    }

    public void setOnGestureChangeListener(OnGestureChangeListener listener) {
        changeListener = listener;
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnTraceChangeListener(OnTraceChangeListener listener) {
        traceListener = listener;
    }

    public void setRenderer(Insta360PanoRenderer renderer) {
        this.renderer = renderer;
    }

    public void setTraceMode(boolean enabled) {
        // Entering trace mode turns zoom off and leaving it turns zoom on; call setZoomEnabled
        // afterwards to override.
        traceMode = enabled;
        zoomEnabled = !traceMode;
    }

    public void setTraceXEnabled(boolean enabled) {
        traceXEnabled = enabled;
    }

    public void setTraceYEnabled(boolean enabled) {
        traceYEnabled = enabled;
    }

    public void setTraceZEnabled(boolean enabled) {
        traceZEnabled = enabled;
    }

    public void setVerticalEnabled(boolean enabled) {
        verticalEnabled = enabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public void sortTouchAreas() {
        sorter.sort(touchAreas);
    }

    public boolean unregisterTouchArea(ITouchArea touchArea) {
        return touchAreas.remove(touchArea);
    }

    class TouchAreaSorter extends org.rajawali3d.f.a<ITouchArea> {
        private final Comparator<ITouchArea> comparator = new Comparator<ITouchArea>() {

            public int compareByZ(ITouchArea c1, ITouchArea c2) {
                // Orders by ascending z index, computed by subtraction.
                return c1.getZIndex() - c2.getZIndex();
            }

            @Override
            public int compare(ITouchArea lhs, ITouchArea rhs) {
                return compareByZ(lhs, rhs);
            }
        };

        public void sort(List<ITouchArea> touchAreas) {
            // Hands the list and the z-index comparator to the inherited a.
            a(touchAreas, comparator);
        }
    }

    class FlingAnimator implements ValueAnimator.AnimatorUpdateListener {
        private ValueAnimator animator;
        private double yaw;
        private double pitch;
        private double roll;
        private float velocityX;
        private float velocityY;
        private boolean running = true;

        FlingAnimator(float velocityX, float velocityY) {
            // Holder angles are captured once at construction; each frame adds a distance that
            // grows with the animated value to those start angles, so a fling travels a fixed
            // total instead of accumulating frame by frame.
            animator = ValueAnimator.ofFloat(0, 1);
            this.velocityX = velocityX;
            this.velocityY = velocityY;

            // Only the dominant direction of the fling is animated
            if(Math.abs(this.velocityX) > Math.abs(this.velocityY)) {
                // Duration is (MIN + |v * 300|) / 2 ms for the dominant axis; for example 2 px/ms
                // horizontally gives (325 + 600) / 2 = 462 ms, and the other velocity is zeroed.
                long duration = (long) ((MIN_DURATION_X + Math.abs((int) (this.velocityX * SPEED_DURATION_FACTOR))) * 0.5f);
                animator.setDuration(duration > 0 ? duration : 0);

                this.velocityY = 0;
            } else {
                long duration = (long) ((MIN_DURATION_Y + Math.abs((int) (this.velocityY * SPEED_DURATION_FACTOR))) * 0.5f);
                animator.setDuration(duration > 0 ? duration : 0);

                this.velocityX = 0;
            }

            animator.setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float t) {

                    // Cubic ease-out, (t - 1)^3 + 1: fast at first, slowing to a stop at 1.
                    t -= 1.0f;
                    return t * t * t + 1.0f;
                }
            });
            Quaternion currentOrientation = getHolderQuaternion();
            // Without a holder orientation no listener is attached, so the animation runs without
            // effect.
            if(currentOrientation != null) {
                final double[] angles = QuaternionUtils.quaternion2euler(currentOrientation);
                yaw = angles[2];
                pitch = angles[0];
                roll = angles[1];
                animator.addUpdateListener(this);
            }
        }

        public void start() {
            animator.start();
        }

        public void cancel() {
            running = false;
            // The running flag stops further updates on any thread; the ValueAnimator itself is
            // cancelled only on the main thread, and an exception from that is ignored.
            if (animator != null && Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    animator.cancel();
                } catch (Exception e) {
                }
            }
            animator = null;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (!running) {
                return;
            }

            float value = (Float) animation.getAnimatedValue();
            if(value == 0) {
                return;
            }
            // At value 1 the horizontal travel is velocity * 340 pixels (2 px/ms gives 680 px,
            // about 47.8 degrees); vertical travel per unit velocity is half that.
            float distanceX = (velocityX * SPEED_DISTANT_FACTOR) * value;
            float distanceY = 0.5f * ((velocityY * SPEED_DISTANT_FACTOR) * value);
            double[] targetAngles = computeAngles(distanceX, distanceY, yaw, pitch);

            if(targetAngles != null) {
                // keeps the current roll
                Quaternion orientation = QuaternionUtils.angleQuaternion(targetAngles[0], targetAngles[1], roll);

                applyOrientation(orientation);
                // After the first applied frame this field is cleared, so a later cancel stops
                // updates through the running flag alone.
                animator = null;
            }

        }
    }

    class FovAnimator implements ValueAnimator.AnimatorUpdateListener {

        double startFov;
        double targetFov;
        double deltaFov;

        double startZ;
        double targetZ;
        double deltaZ;

        private ValueAnimator animator;
        private boolean running = true;

        /**
         * Records the camera's current field of view and Z, then interpolates both linearly toward
         * the targets over 250 ms with deceleration.
         */
        FovAnimator(double targetFov, double targetZ) {
            if (mCamera == null) {
                return;
            }

            this.targetFov = targetFov;
            this.targetZ = targetZ;

            animator = ValueAnimator.ofFloat(0, 1);

            startFov = mCamera.getFieldOfView();
            startZ = mCamera.getZ();

            deltaFov = this.targetFov - this.startFov;
            deltaZ = this.targetZ - this.startZ;
            if (deltaFov != 0) {
                animator.setDuration(250);
            } else {
                animator.setDuration(250);
            }
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(this);
        }

        public void start() {
            animator.start();
        }

        public void cancel() {
            running = false;
            if (animator != null && Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    animator.cancel();
                } catch (Exception e) {
                }
            }
            animator = null;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (!running) {
                return;
            }

            float value = (Float) animation.getAnimatedValue();
            // Reaching 1 clears running, but this last frame still writes the exact targets before
            // updates stop.
            if (value != 0 && value >= 1) {
                cancel();
            }

            if (value == 0) {
                return;
            }

            double newFov = startFov + (deltaFov * value);
            double newDistance = startZ + (deltaZ * value);
            if (mCamera != null) {
                mCamera.setFieldOfView(newFov);
                mCamera.setZ(newDistance);
                if (changeListener != null) changeListener.onChange();
            }

            Log.i("onAnimationUpdate", "newFov:" + newFov + " newDistance:" + newDistance);
        }
    }

    /**
     * Called after this controller changes holder orientation, field of view or camera Z.
     */
    public interface OnGestureChangeListener {
        public void onChange();
    }

    /**
     * Receives each trace rotation's axis and degrees as sent to rotate, whether or not that axis
     * is enabled.
     */
    public interface OnTraceChangeListener {
        public void onChange(Vector3.Axis axis, double degrees);
    }
}
