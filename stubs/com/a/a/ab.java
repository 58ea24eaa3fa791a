// Stand-in for the cloud SDK's SMS options: a(int) the code's validity in minutes, a(String) the
// application name and b(String) the operation named in the message.
package com.a.a;

public class ab {
    int ttl;
    String applicationName, operation;

    public void a(int ttl) {
        this.ttl = ttl;
    }

    public void a(String applicationName) {
        this.applicationName = applicationName;
    }

    public void b(String operation) {
        this.operation = operation;
    }
}
