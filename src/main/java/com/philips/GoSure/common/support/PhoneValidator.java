/*
 * Accepts only strings of exactly 11 digits starting with 1 or 9, so "12345678901" passes and
 * "23456789012" fails.
 */
package com.philips.GoSure.common.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneValidator {

    /*
     * Mobile number validator
     */
    public static boolean isValidPhone(String phone) {
        Pattern phoneNumPattern = Pattern.compile("(^1[0-9]{10}$)|(^9[0-9]{10}$)");
        Matcher m = phoneNumPattern.matcher(phone);
        return m.matches();
    }
}
