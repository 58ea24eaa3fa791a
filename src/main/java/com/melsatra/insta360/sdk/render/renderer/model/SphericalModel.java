/*
 * Shows a panorama on one sphere and converts between screen points, texture coordinates and 3D
 * positions on that sphere. initModel builds a sphere of radius 800, flipped in X and turned 90°
 * about Y. initMaterial builds image and video materials whose applyParams send a fixed -90° Y
 * rotation and the parent's pre/post matrices on every draw. screenPointTo3D and uvTo3DPosition
 * are synchronized on the model and read the holder, the camera and the same pre/post matrices the
 * shaders use.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.shader.UniformParamMaterial;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.d;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.util.RawShaderLoader;

public class SphericalModel extends SphericalRenderModel {
    public SphericalModel(String name) {
        super(name);
    }

    @Override
    public void initMaterial(String fileName, ISource source) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        // 无参数用自定义uniform即可
        VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
        vertexShader.setNeedsBuild(false);

        // Built once, shared by both shaders, and never changed afterwards; it is final so the
        // anonymous classes can capture it.
        final Matrix4 rotMat = new Matrix4();
        rotMat.rotate(Vector3.Axis.Y, -90);

        // 生成image使用的material
        String shader = RawShaderLoader.fetch(R.raw.spherical_image_fragment_shader);
        // On each draw this sends the texture matrix when a texture is bound, plus the fixed
        // rotation and the current pre/post matrices, so view changes need no rebuild.
        UniformParamMaterial imageFragmentShader = new UniformParamMaterial(shader) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture)
                            .getFloatValues());
                }
                setUniformMatrix4fv("uRotMat", rotMat.getFloatValues());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
            }
        };
        imageFragmentShader.setNeedsBuild(false);

        // 生成video使用的material
        String videoCompatibleShader = ShaderConverter.toVideoShader(shader);
        // Converted from the same image shader source, so it takes the same uniforms, set the same
        // way.
        UniformParamMaterial videoFragmentShader = new UniformParamMaterial(videoCompatibleShader) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", getTextureMatrix(curTexture)
                            .getFloatValues());
                }
                setUniformMatrix4fv("uRotMat", rotMat.getFloatValues());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
            }
        };
        videoFragmentShader.setNeedsBuild(false);

        Material material;
        material = new Material(vertexShader, imageFragmentShader);
        // 不应该受到灯光影响
        material.setColorInfluence(0);
        imageMaterials[0] = material;

        material = new Material(vertexShader, videoFragmentShader);
        // 不应该受到灯光影响
        material.setColorInfluence(0);
        videoMaterials[0] = material;
    }

    @Override
    public void initModel(ISource source) {
        holders = new Object3D[1];
        // Radius 800 with 100 by 50 segments; the X scale of -1 then turns the mesh inside out for
        // viewing from its centre.
        holders[0] = new Sphere(800.0f, 100, 50);
        holders[0].setScaleX(-1);
        holders[0].rotate(Vector3.Axis.Y, 90);
        holders[0].setTransparent(true);
        addChildByTag("sphere", holders[0]);
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);
    }

    @Override
    public synchronized Stack<Vector3> screenPointTo3D(double x, double y, int screenSize[]) {
        // Returns null when no sphere has been built, but an empty stack when the ray finds
        // nothing, so callers must handle both.
        if (holders != null && holders.length > 0 && holders[0] != null) {
            return screenToSphere(x, y, screenSize);
        }
        return null;
    }

    @Override
    public synchronized Vector3 uvTo3DPosition(float x, float y) {
        // Starts from the point on the untransformed sphere and undoes the model's transforms in
        // reverse order: first the fixed -90° Y turn, then the post matrix, then the pre matrix.
        // Each inverse then cancels its forward step.
        Vector3 position = uvToSphere(x, y);
        Matrix4 matrix = new Matrix4();
        matrix.rotate(Vector3.Axis.Y, -90);
        matrix.inverse().rotateVector(position); //在模型未转之前推是要转回去到0度，然后再重中心点转到所需角度
        // inverse() works in place, so the shared matrices are cloned first to keep them intact
        // for rendering.
        postMatrix.clone().inverse().rotateVector(position);
        preMatrix.clone().inverse().rotateVector(position);
        // Swaps y and z to give the axis order callers expect.
        return new Vector3(position.x, position.z, position.y);
    }

    /**
     * The points, nearest first, where the ray through screen point (x, y) meets the sphere, in
     * world coordinates. viewport[2] and viewport[3] are the width and height.
     */
    private Stack<Vector3> screenToSphere(double x, double y, int[] viewport) {
        // Combines projection and view into one matrix for the screen-to-world step.
        Matrix4 vpMatrix = camera.getProjectionMatrix().clone().multiply(camera.getViewMatrix());
        // Divides x and y by the viewport width and height, so callers pass pixels and the helper
        // receives fractions of the viewport.
        Vector3[] points = d.a(d.a(x / viewport[2], y / viewport[3], vpMatrix), holders[0].getWorldPosition(), DEFAULT_RADIUS);
        Stack<Vector3> stack = new Stack<>();
        // A null result gives an empty stack. add appends in array order, so iteration follows
        // that order while pop returns the last point first.
        if (points != null) {
            for (Vector3 point : points) {
                stack.add(point);
            }
        }
        return stack;
    }

    /**
     * The sphere's own point for texture coordinate (u, v): Sphere puts u = 1 at longitude 0 and
     * v = 0 at the +Y pole.
     */
    private static Vector3 uvToSphere(float u, float v) {
        // Example: u = 0.5 and v = 0.5 give longitude π and latitude π/2, so the point is (-R, 0,
        // 0) on the equator. u = 0 and u = 1 both land on the seam, at longitude 2π and 0.
        double longitude = 2 * Math.PI * (1 - u);
        double latitude = Math.PI * v;
        return new Vector3(DEFAULT_RADIUS * Math.sin(latitude) * Math.cos(longitude),
                DEFAULT_RADIUS * Math.cos(latitude),
                DEFAULT_RADIUS * Math.sin(latitude) * Math.sin(longitude));
    }
}
