/*
 * Percent-encodes a URL string only when decoding would leave it unchanged, keeping ':' and '/'
 * readable and writing spaces as %20.
 */
package com.melsatra.insta360.arutils.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class ARURLConverter {
    public static boolean isUrlEncoder(String str) {
        boolean isEncode = false;
        try {
            // Any string that decoding changes counts as encoded, so "a%20b" and "a+b" both give
            // true. A malformed escape such as "100%" throws, is caught, and gives false.
            isEncode = !(URLDecoder.decode(str, "utf-8").equals(str));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isEncode;
    }

    public static String getURLEncoderString(String str) {
        String ret = str;
        if (!isUrlEncoder(str)) {
            try {
                ret = URLEncoder.encode(ret, "utf-8").replaceAll("\\+", "%20").replaceAll("%3A", ":").replaceAll("%2F", "/");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}
