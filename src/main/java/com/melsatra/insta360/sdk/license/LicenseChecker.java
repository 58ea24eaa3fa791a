/*
 * Verifies that the host app's package name fully matches a whitelist entry, which is compiled as
 * a regular expression on each check; checkLicense returns on the first match and otherwise throws
 * a RuntimeException.
 */
package com.melsatra.insta360.sdk.license;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class LicenseChecker {

    private Context context;

    /**
     * Setting context is required to check app's package name.
     *
     * @param context Application context
     */
    public LicenseChecker(Context context) {
        this.context = context;
    }

    /**
     * A null or empty name never matches, and unescaped dots in an entry match any character.
     */
    static boolean matchesPattern(String pattern, String packageName) {
        return !TextUtils.isEmpty(packageName) && Pattern.compile(pattern).matcher(packageName).matches();
    }

    public void checkLicense() {
        for (String allowedPackage : LicenseWhitelist.allowedPackages) {
            if (matchesPattern(allowedPackage, context.getPackageName())) {
                return;
            }
        }
        throw new RuntimeException("local take license has failed!");
    }
}
