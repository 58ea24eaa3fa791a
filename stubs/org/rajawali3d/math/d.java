package org.rajawali3d.math;

import org.rajawali3d.math.vector.Vector3;

/**
 * Stand-in for the ray class of the modified Rajawali build the SDK was written against (Rajawali
 * 1.1.970 lacks it), under the name the SDK imports: a ray through a screen point, and its
 * intersections with a sphere.
 */
public class d {

    public final Vector3 origin;
    public final Vector3 direction;

    public d(Vector3 origin, Vector3 direction) {
        this.origin = origin;
        this.direction = direction;
    }

    /**
     * The ray through screen point (x, y), both 0..1 from the top left, for a view-projection
     * matrix.
     */
    public static d a(double x, double y, Matrix4 vpMatrix) {
        Matrix4 inverse = vpMatrix.clone().inverse();
        double nx = x * 2 - 1;
        double ny = 1 - y * 2;
        Vector3 near = new Vector3(nx, ny, -1).project(inverse);
        Vector3 far = new Vector3(nx, ny, 1).project(inverse);
        Vector3 direction = far.subtract(near);
        direction.normalize();
        return new d(near, direction);
    }

    /**
     * The points where the ray meets the sphere, nearest first; null when it misses.
     */
    public static Vector3[] a(d ray, Vector3 center, double radius) {
        Vector3 oc = ray.origin.clone().subtract(center);
        double b = oc.dot(ray.direction);
        double disc = b * b - (oc.dot(oc) - radius * radius);
        if (disc < 0) {
            return null;
        }
        double root = Math.sqrt(disc);
        double[] ts = root == 0 ? new double[]{-b} : new double[]{-b - root, -b + root};
        Vector3[] points = new Vector3[ts.length];
        for (int i = 0; i < ts.length; i++) {
            points[i] = ray.origin.clone().add(ray.direction.clone().multiply(ts[i]));
        }
        return points;
    }
}
