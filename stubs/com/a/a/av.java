// Stand-in for the cloud SDK's callback of an SMS code request: b(null) when sent, else the error.
package com.a.a;

public interface av {
    void b(f e);
}
