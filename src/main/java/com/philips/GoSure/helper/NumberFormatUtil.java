package com.philips.GoSure.helper;

import java.text.DecimalFormat;

public class NumberFormatUtil {

    /**
     * Formats to one decimal place and adds "+" when the value is above zero. For example, "1.26"
     * gives "+1.3" and "0" gives "0.0". Unparsable input returns "".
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

}
