/*
 * Builds preconfigured cameras for the renderer. It offers a perspective camera whose projection
 * can be frozen after its first size, orthographic cameras sized to a viewport in pixels, and
 * orthographic cameras that always map a fixed rectangle.
 */
package com.melsatra.insta360.sdk.render.util;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.cameras.OrthographicCamera;

public class CameraUtils {

    public static Camera createDefaultCamera(String name) {
        // 105-degree field of view, clip planes from 10 to 10000 units, camera at z = 0.
        return createCamera(name, 105, 10, 10000, 0);
    }

    public static Camera createCamera(String name, double fov, double nearPlane, double farPlane, double zPosition) {
        // ResizableCamera, so any later setProjectionMatrix call obeys its auto-resize flag.
        Camera camera = new ResizableCamera();
        camera.setFieldOfView(fov);
        camera.setNearPlane(nearPlane);
        camera.setFarPlane(farPlane);
        camera.setZ(zPosition);
        return camera;
    }

    public static Camera createProjectedCamera(String name, float farPlane, float nearPlane, int width, int height) {
        OrthographicCamera camera = new OrthographicCamera();
        camera.setFarPlane(farPlane);
        camera.setNearPlane(nearPlane);
        // Far and near are set before this call so the projection it builds already uses them.
        camera.setProjectionMatrix(width, height);
        camera.setZoom(1.0);
        return camera;
    }

    public static Camera createScreenCamera(String name, int width, int height) {
        return createProjectedCamera(name, 10000, 0.0001f, width, height);
    }
    public static Camera createViewportCamera(String name, double left, double right, double bottom, double top) {
        // No projection is built here: ViewportCamera builds it from its rectangle whenever
        // setProjectionMatrix is called, reading the planes set below.
        OrthographicCamera camera = new ViewportCamera(left, right, bottom, top);
        camera.setFarPlane(10000.0);
        camera.setNearPlane(0.0001f);
        camera.setZoom(1.0);
        return camera;
    }

    /**
     * Perspective camera that follows the viewport's size, or, with setNeedAutoResize(false),
     * keeps the projection of the first size it was given.
     */
    public static class ResizableCamera extends Camera {
        private boolean needAutoResize = true;

        public void setNeedAutoResize(boolean needAutoResize) {
            this.needAutoResize = needAutoResize;
        }

        @Override
        public void setProjectionMatrix(int width, int height) {
            // A non-positive mLastWidth lets the first size through even when auto-resize is off.
            if (needAutoResize || mLastWidth <= 0) {
                super.setProjectionMatrix(width, height);
            }
        }
    }

    /**
     * Orthographic camera over a fixed rectangle, whatever the size of the viewport.
     */
    static class ViewportCamera extends OrthographicCamera {
        private final double left, right, bottom, top;

        ViewportCamera(double left, double right, double bottom, double top) {
            this.left = left;
            this.right = right;
            this.bottom = bottom;
            this.top = top;
        }

        @Override
        public void setProjectionMatrix(int width, int height) {
            // width and height are ignored, so a rectangle of -1..1 on both axes stays -1..1 on
            // any surface; the near and far planes are read at call time.
            getProjectionMatrix().setToOrthographic(left, right, bottom, top, getNearPlane(), getFarPlane());
        }
    }
}
