// Stand-in for the cloud SDK's callback of an SMS code check: b(null) when the code is right, else the error.
package com.a.a;

public interface m {
    void b(f e);
}
