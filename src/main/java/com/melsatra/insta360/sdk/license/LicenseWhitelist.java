package com.melsatra.insta360.sdk.license;

/**
 * Package name patterns that are allowed to use the SDK.
 */
class LicenseWhitelist {

    static String[] allowedPackages = {
        "com.philips.GoSure",
        "com.melsatra.insta360.sdk.examples",
    };
}
