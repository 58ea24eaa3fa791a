/*
 * Base for image controllers that set one computed orientation on every non-null holder instead of
 * streaming updates. Turning enabled on applies getGyroQuaternion, and turning it off resets the
 * holders to identity. Subclasses supply only the quaternion.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import com.melsatra.insta360.sdk.render.controller.PanoramaController;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

/**
 * 角度操作基类
 */
public abstract class BaseImageGyroController extends PanoramaController {
    protected Vector3 baseVector = new Vector3(0f, -1f, 0f);

    @Override
    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        super.setEnabled(enabled);
        // Acts only when the state changes, so repeated setEnabled(true) calls do not recompute.
        if (this.enabled && !old) {
            Quaternion quaternion = getGyroQuaternion();
            applyOrientation(quaternion);
        } else if (!this.enabled && old)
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
    public void setHolders(ATransformable3D... holders) {
        super.setHolders(holders);
        // Here the old and new enabled values match, so setEnabled finds no change and applies
        // nothing. The orientation is therefore applied explicitly for the new holders.
        setEnabled(enabled);
        if (enabled) {
            applyOrientation(getGyroQuaternion());
        }
    }

    @Override
    public void reset() {
        applyOrientation(new Quaternion());
    }

    @Override
    public void destroy() {
        super.destroy();
        baseVector = null;
    }

    public abstract Quaternion getGyroQuaternion();
}
