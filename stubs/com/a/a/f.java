// Stand-in for the cloud SDK's exception: a() is its error code (0 no network, 603 wrong SMS code).
package com.a.a;

public class f extends Exception {
    private final int code;

    public f(int code, String message) {
        super(message);
        this.code = code;
    }

    public int a() {
        return code;
    }
}
