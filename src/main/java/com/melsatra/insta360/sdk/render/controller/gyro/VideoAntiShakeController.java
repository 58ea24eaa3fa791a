/*
 * Applies per-frame stabilization matrices to render holders. While enabled, each matching
 * onUpdate calls the getter's onUpdate. In the URL constructor, that getter reads the current
 * frame's originalPts from the playing player and asks a GyroStabilizerDecoder for a matrix. It
 * then passes the matrix to applyGyroMatrix. Planar models receive it as a UV post-matrix,
 * transposed with some entries sign-flipped. Other holders get an orientation rebuilt from its
 * Euler angles with the second angle negated, and then the optional callback runs.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.os.Bundle;
import android.util.Log;

import com.melsatra.arplayer.GyroStabilizerDecoder;
import com.melsatra.insta360.sdk.render.controller.PanoramaController;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class VideoAntiShakeController extends PanoramaController {

    private MCallback callback;
    protected com.melsatra.insta360.sdk.render.controller.gyro.OnGyroDecodeGetter gyroDecodeGetter;
    private GyroStabilizerDecoder gyroStabilizerDecoder;

    /**
     * Leaves gyroStabilizerDecoder null, so the supplied getter does all the work.
     */
    public VideoAntiShakeController(com.melsatra.insta360.sdk.render.controller.gyro.OnGyroDecodeGetter getter) {
        super();
        flags = 2;
        gyroDecodeGetter = getter;
    }

    public VideoAntiShakeController(final String url, final ISurfacePlayer player) {
        super();
        gyroStabilizerDecoder = new GyroStabilizerDecoder(url);
        gyroStabilizerDecoder.forceApply(true);
        flags = 2;
        gyroDecodeGetter = new OnGyroDecodeGetter() {
            @Override
            public void onUpdate() {
                //原始的参数
                if (player.isPlaying()) {
                    // Nothing happens while the player is not playing, so holders keep the last
                    // transform applied.
                    Bundle extras = new Bundle();
                    long originalPts;
                    if (player.getExtras(extras)) {
                        originalPts = extras.getLong("originalPts");
                        Log.i("AntiShakeController", "current frame ptsUs: " + originalPts);
                        //获取防抖后在renderer中的参数Matrix
                        float[] matrix = gyroStabilizerDecoder.getMatrix(originalPts, true);

                        // A null matrix from the decoder makes applyGyroMatrix do nothing.
                        applyGyroMatrix(matrix);
                    } else {
                        Log.i("AntiShakeController", "failed get media info");
                    }
                }
            }
        };
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    private void applyGyroMatrix(float[] gyroMatrix) {
        if (holders != null && gyroMatrix != null)
        {
            for (ATransformable3D holder : holders) {
                // PlanarRenderModel holders take the matrix on their texture coordinates, not on
                // their orientation. They also skip the callback.
                if (holder instanceof PlanarRenderModel) {
                    Log.i("xym", "setRenderModelPostMatrix");
                    ((PlanarRenderModel)holder).setPostMatrix(transformGyroToUVMatrix(gyroMatrix));
                } else {
                    holder.setOrientation(transformGyroToVertexMatrix(gyroMatrix));
                    // The callback runs once for each non-planar holder, after its orientation has
                    // changed.
                    if (callback != null)
                        callback.callback(holder);
                }


            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        gyroDecodeGetter = null;
    }

    @Override
    public void onUpdate(int flag, Object... params) {
        // Unlike BaseVideoGyroController, this does not check for holders. applyGyroMatrix handles
        // a null holder array.
        if (enabled && hasFlag(flag)) {
            update();
        }
    }

    public void setGyroDecodeGetter(com.melsatra.insta360.sdk.render.controller.gyro.OnGyroDecodeGetter getter) {
        gyroDecodeGetter = getter;
    }

    public void update() {
        if (gyroDecodeGetter != null) {
            gyroDecodeGetter.onUpdate();
        }
    }

    private static Matrix4 buildUVMatrix(float[] gyroArray) {
        Matrix4 matrix4;
        if (gyroArray == null) {
            // A null input gives a new default Matrix4 without any sign changes.
            matrix4 = new Matrix4();
        } else {
            // gyroArray needs 16 entries for the Matrix4 constructor.
            matrix4 = new Matrix4(gyroArray);
            matrix4.transpose();
            // Entries 2, 6, 8 and 9 of the stored order flip sign, and all others keep theirs.
            float[] mirrorFloat = new float[]{
                    1.0f, 1.0f, -1.0f, 1.0f,
                    1.0f, 1.0f, -1.0f, 1.0f,
                    -1.0f, -1.0f, 1.0f, 1.0f,
                    1.0f, 1.0f, 1.0f, 1.0f,
            };
            // Entry by entry, not a matrix product.
            double[] values = matrix4.getDoubleValues();
            for (int i = 0; i < values.length; i++) {
                // For example, a value of 0.5 at index 8 becomes -0.5.
                values[i] *= mirrorFloat[i];
            }
        }
        Log.i("rrrr", "matrix4:" + matrix4);

        return matrix4;
    }

    public static Matrix4 transformGyroToUVMatrix(float[] gyroArray) {
        return buildUVMatrix(gyroArray);
    }

    public static Quaternion transformGyroToVertexMatrix(float[] gyroArray) {
        Quaternion quaternion = new Quaternion();
        // The Euler angles (a, b, c) read from this quaternion are rebuilt below as
        // angleQuaternion(a, -b, c), which mirrors only the second angle.
        quaternion.fromMatrix(new Matrix4(gyroArray));
        double[] eulerAngles = QuaternionUtils.quaternion2euler(quaternion);
        double y = eulerAngles[0];
        double x = -eulerAngles[1];
        double z = eulerAngles[2];
        quaternion = QuaternionUtils.angleQuaternion(y, x, z);
        Log.i("rrrr", "quaternion:" + quaternion);
        return quaternion;
    }

    public void setCallback(MCallback callback) {
        this.callback = callback;
    }

    public interface MCallback {
        void callback(ATransformable3D perspectiveEffectModel);
    }
}
