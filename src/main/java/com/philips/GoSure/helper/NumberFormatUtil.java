/*
 * Formats numbers for display with a sign and orders dotted version strings.
 */
package com.philips.GoSure.helper;

import java.text.DecimalFormat;

public class NumberFormatUtil {

    /**
     * Parses value as a double and prints it with one decimal, adding "+" only when it is above
     * zero: "3" gives "+3.0", "-0.5" stays "-0.5" and "0" gives "0.0". A value that does not parse
     * gives the empty string.
     */
    public static String formatSignedValue(String value, String original) {
        double test = 0;
        String toStr = "";
        try {
            test = Double.valueOf(value);
            DecimalFormat df = new DecimalFormat("0.0");
            toStr = df.format(test);
            if (test > 0) {
                toStr = "+" + toStr;
            }
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return toStr;
    }

    /**
     * Compares dotted version numbers part by part as integers, a missing part counting as 0. For
     * example, "2.10" is above "2.9", and "2.5" equals "2.5.0".
     */
    public static int compareVersions(String a, String b) {
        // Each part must parse as an int, so a part such as "1a", or an empty part from "1..2",
        // throws NumberFormatException.
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int k = 0; k < Math.max(pa.length, pb.length); k++) {
            int va = k < pa.length ? Integer.parseInt(pa[k].trim()) : 0;
            int vb = k < pb.length ? Integer.parseInt(pb[k].trim()) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

}
