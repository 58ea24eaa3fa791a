/*
 * Parses a fisheye offset string into one Lens per image circle and serves them through
 * IFishEyeLens. parseOffset splits the string on underscores and reads the lens count. It copies
 * the next 6*count+2 numbers into values, then hands each Lens its own six-number slice plus the
 * frame width and height. Every lens shares the same fixed field of view, blend width and map
 * coefficients, and two modes are equal when their parsed numbers match.
 */
package com.melsatra.insta360.arutils.vo;

import java.util.Arrays;

/**
 * The lens layout of a fisheye source, parsed from its offset string:
 * {@code count_(cx_cy_r_yaw_pitch_roll){count}_width_height[_more]}, for example
 * {@code 2_676.50_717.25_714.00_0.00_0.00_0.36_674.55_2160.15_724.35_0.00_0.00_0.00_2880_1440}.
 * Fields after the height are not used.
 */
public class FishEyeMode {

    /** Equidistant lenses of 210 degrees, overlapping the opposite lens by 10 degrees. */
    private static final float FIELD_OF_VIEW = 210f;
    private static final float BLEND_WIDTH = 10f;
    /**
     * Only c0 is set, so map(a) equals a, the equidistant projection.
     */
    private static final double[] MAP_PARAMS = {1, 0, 0, 0, 0};

    private final Lens[] lenses;
    /**
     * Every parsed number after the count, in order, including width and height; equals and
     * hashCode use only this array.
     */
    private final double[] values;

    private FishEyeMode(Lens[] lenses, double[] values) {
        this.lenses = lenses;
        this.values = values;
    }

    /**
     * Returns null when the string does not hold a lens count, the lenses and the frame size.
     */
    public static FishEyeMode parseOffset(String offset) {
        if (offset == null) {
            return null;
        }
        // Blanks around each underscore are dropped, so "2 _ 676.5" splits like "2_676.5".
        String[] parts = offset.trim().split("\\s*_\\s*");
        try {
            int count = Integer.parseInt(parts[0]);
            // The count, six numbers per lens, width and height must all be present: two lenses
            // need at least 3 + 12 = 15 parts. Extra parts are allowed and ignored.
            if (count < 1 || parts.length < 3 + 6 * count) {
                return null;
            }
            double[] values = new double[2 + 6 * count];
            for (int i = 0; i < values.length; i++) {
                values[i] = Double.parseDouble(parts[i + 1]);
            }
            // With count 2, the width and height sit at indices 12 and 13, which is 2880 and 1440
            // in the example.
            int width = (int) values[6 * count];
            int height = (int) values[6 * count + 1];
            Lens[] lenses = new Lens[count];
            for (int i = 0; i < count; i++) {
                // Lens i reads values[6*i] through values[6*i+5]: centre x, centre y, radius, yaw,
                // pitch and roll.
                lenses[i] = new Lens(values, 6 * i, width, height);
            }
            return new FishEyeMode(lenses, values);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getLensCount() {
        return lenses.length;
    }

    public IFishEyeLens getLens(int index) {
        // The index must be below getLensCount().
        return lenses[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FishEyeMode && Arrays.equals(values, ((FishEyeMode) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "FishEyeMode" + Arrays.toString(lenses);
    }

    private static class Lens implements IFishEyeLens {
        private final float[] p = new float[6];
        private final int width;
        private final int height;

        Lens(double[] values, int from, int width, int height) {
            for (int i = 0; i < 6; i++) {
                p[i] = (float) values[from + i];
            }
            this.width = width;
            this.height = height;
        }

        public float getCenterX() {
            return p[0];
        }

        public float getCenterY() {
            return p[1];
        }

        public float getCenterR() {
            return p[2];
        }

        public float getYawAngle() {
            return p[3];
        }

        public float getPitchAngle() {
            return p[4];
        }

        public float getRollAngle() {
            return p[5];
        }

        public float getFieldOfView() {
            return FIELD_OF_VIEW;
        }

        public float getBlendWidth() {
            return BLEND_WIDTH;
        }

        public int getOriginWidth() {
            return width;
        }

        public int getOriginHeight() {
            return height;
        }

        public double map(double angle) {
            double r = 0;
            // Horner's rule over c4..c0 gives c0*a + c1*a^2 + ... + c4*a^5. With {1,0,0,0,0}, r
            // stays 0 until i = 0, then becomes a, so map(105) returns 105.
            for (int i = MAP_PARAMS.length - 1; i >= 0; i--) {
                r = (r + MAP_PARAMS[i]) * angle;
            }
            return r;
        }

        public double[] getMapParams() {
            // A copy, so callers cannot change the coefficients every lens shares.
            return MAP_PARAMS.clone();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Lens && Arrays.equals(p, ((Lens) o).p)
                    && width == ((Lens) o).width && height == ((Lens) o).height;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(p) * 31 + width;
        }

        @Override
        public String toString() {
            return Arrays.toString(p) + " " + width + "x" + height;
        }
    }
}
