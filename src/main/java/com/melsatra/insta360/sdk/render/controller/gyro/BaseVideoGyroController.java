/*
 * Base for controllers that move holders from streamed reading strings. While enabled, with
 * holders set and a matching flag, onUpdate passes its first parameter to the subclass's update.
 * Disabling resets every holder to identity. The class keeps the base vector and an optional
 * getter used when no string arrives. It also keeps a flag that asks update to re-capture the base
 * from the next reading.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import com.melsatra.insta360.sdk.render.controller.PanoramaController;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * 角度操作基类
 */
public abstract class BaseVideoGyroController extends PanoramaController {
    protected Vector3 baseVector = new Vector3(0f, -1f, 0f);
    protected OnVideoGyroGetter gyroGetter;
    /**
     * Set by setBaseVectorReset. The subclasses' update clears it after rebuilding baseVector from
     * the next reading that has at least three parts.
     */
    protected boolean needsBaseReset = false;

    public BaseVideoGyroController() {
        super();
        // hasFlag in onUpdate compares the incoming flag against this value.
        flags = 2;
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        super.setEnabled(enabled);
        if (this.enabled && !old) {
            // 开启
        } else if (!this.enabled && old) // 关闭
            reset();


    }

    private void applyOrientation(Quaternion quaternion) {
        ATransformable3D[] holders = getHolders();
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                if (holder != null) {
                    holder.setOrientation(quaternion);
                }
            }
        }
    }


    @Override
    public void reset() {
        applyOrientation(new Quaternion());
    }

    @Override
    public void destroy() {
        super.destroy();
        gyroGetter = null;
        baseVector = null;
    }

    @Override
    public void onUpdate(int flag, Object... params) {
        if (enabled && getHolders() != null && hasFlag(flag)) {
            // params[0] must be a String or null. Any other type throws ClassCastException, and an
            // empty params array throws ArrayIndexOutOfBoundsException.
            String result = (String) params[0];
            update(result);
        }
    }

    public abstract void update(String gyro);
    
    /**
     * The default returns null. Both subclasses here override it.
     */
    public Quaternion accelerationToQuaternion(Vector3 baseVector, Quaternion baseOrientation
            , String[] gyro, float slerpFactor)
    {
        return null;
    }

    public OnVideoGyroGetter getVideoGyroGetter() {
        return gyroGetter;
    }

    public void setVideoGyroGetter(OnVideoGyroGetter getter) {
        gyroGetter = getter;
    }

    public void setBaseVector(Vector3 base) {
        baseVector = base;
    }

    public void setBaseVectorReset() {
        needsBaseReset = true;
    }



}
