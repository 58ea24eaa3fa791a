// Stand-in for the cloud SDK's SMS sign-in, which needs a server that can't be had: it sends nothing,
// and accepts only a code that a test's own acceptCode call gave for that phone number; any other
// code is refused with error 603.
package com.a.a;

import java.util.HashMap;
import java.util.Map;

public class aa {
    private static final Map<String, String> codes = new HashMap<>();

    public static void acceptCode(String phone, String code) {
        codes.put(phone, code);
    }

    /** Request a code for phone: nothing is sent. */
    public static void a(String phone, ab option, av callback) {
        callback.b(null);
    }

    /** Check code for phone. */
    public static void a(String code, String phone, m callback) {
        callback.b(code != null && code.equals(codes.get(phone)) ? null : new f(603, "Invalid SMS code."));
    }
}
