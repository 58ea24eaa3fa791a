/*
 * Draws one coordinate axis as a set of Line3D children: a shaft along the chosen axis, cross
 * ticks every 100 units and a two-stroke arrowhead at the tip. pointOnAxis and tickPoint turn a
 * distance along the axis into 3D points, and axisColor picks the stroke colour. buildAxes
 * assembles the children, and render runs it on its first call only.
 */
package com.melsatra.insta360.sdk.render.renderer.coord;

import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Line3D;

public class CoordAxis extends Object3D {

    private String materialName;
    private boolean built = false;
    private Vector3.Axis axis = null;
    /**
     * Number of 100-unit segments; the shaft runs from 0 to segmentCount * 100.
     */
    private int segmentCount = 1;
    private int lineWidth = 1;

    public CoordAxis(String materialName,Vector3.Axis axis, int count, int lineWidth) {
        this.materialName = materialName;
        this.segmentCount = count;
        this.axis = axis;
        this.lineWidth = lineWidth;
    }

    /**
     * Any axis other than X or Y, null included, falls through to Z here, in tickPoint and in
     * axisColor.
     */
    private Vector3 pointOnAxis(double position) {
        if (axis == Vector3.Axis.X) {
            return new Vector3(position, 0, 0);
        } else if (axis == Vector3.Axis.Y) {
            return new Vector3(0, position, 0);
        } else {
            return new Vector3(0, 0, position);
        }
    }

    /**
     * Point 25 units off the axis at the given distance, on the positive or negated side; X is
     * offset along Y, while Y and Z are both offset along X.
     */
    private Vector3 tickPoint(double position, boolean negate) {
        if (axis == Vector3.Axis.X) {
            if (negate) {
                return new Vector3(position, -25, 0);
            } else {
                return new Vector3(position, 25, 0);
            }
        } else if (axis == Vector3.Axis.Y) {
            if (negate) {
                return new Vector3(-25, position, 0);
            } else {
                return new Vector3(25, position, 0);
            }
        } else {
            if (negate) {
                return new Vector3(-25, 0, position);
            } else {
                return new Vector3(25, 0, position);
            }
        }
    }

    /**
     * Example with segmentCount 3 on X: the shaft runs from (0,0,0) to (300,0,0), ticks run from
     * (100,-25,0) to (100,25,0) and likewise at 200, and the arrowhead strokes go from (300,0,0)
     * to (230,25,0) and (230,-25,0). With a count of 0 the loop adds nothing and the shaft has
     * zero length.
     */
    private void buildAxes() {

        Stack<Vector3> axesPoints = new Stack<>();
        axesPoints.add(pointOnAxis(0));
        axesPoints.add(pointOnAxis(segmentCount * 100));
        Line3D line3DAxes = new Line3D(axesPoints, lineWidth, axisColor());
        line3DAxes.setDoubleSided(true);
        line3DAxes.setMaterial(new Material());
        addChild(line3DAxes);
        for (int i = 1; i <= segmentCount; ++i) {
            // The last segment gets the arrowhead instead of a tick, so there are segmentCount - 1
            // ticks.
            if (i == segmentCount) {
                Stack<Vector3> arrowHead = new Stack<>();
                arrowHead.add(pointOnAxis(i * 100));
                arrowHead.add(tickPoint((i-0.7) * 100, false));
                Line3D l = new Line3D(arrowHead, lineWidth, axisColor());
                l.setDoubleSided(true);
                l.setMaterial(new Material());
                addChild(l);
                arrowHead = new Stack<>();
                arrowHead.add(pointOnAxis(i * 100));
                arrowHead.add(tickPoint((i-0.7) * 100, true));
                l = new Line3D(arrowHead, lineWidth, axisColor());
                l.setDoubleSided(true);
                l.setMaterial(new Material());
                addChild(l);
            } else {
                Stack<Vector3> ticks = new Stack<>();
                ticks.add(tickPoint(i * 100, false));
                ticks.add(tickPoint(i * 100, true));
                Line3D lineTicks = new Line3D(ticks, lineWidth, axisColor());
                lineTicks.setDoubleSided(true);
                lineTicks.setMaterial(new Material());
                addChild(lineTicks);
            }
        }
    }

    /**
     * Opaque ARGB: red for X, green for Y, blue otherwise.
     */
    private int axisColor() {
        if (axis == Vector3.Axis.X) {
            return 0xffff0000;
        } else if (axis == Vector3.Axis.Y) {
            return 0xff00ff00;
        }
        return 0xff0000ff;
    }

    @Override
    public void render(Camera camera, Matrix4 projMatrix, Matrix4 vMatrix, Matrix4 parentMatrix, Material material) {
        // The flag is set before building so the children are added once; without it every frame
        // would add another full set of lines.
        if (!built) {
            built = true;
            buildAxes();
        }
        super.render(camera, projMatrix, vMatrix, parentMatrix, material);
    }
}
