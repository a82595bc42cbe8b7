/* Stand-in for the device-risk SDK facade (com.dx.mobile.risk): its work is native code and a server, neither of which is here. */
package com.dx.mobile.risk;

public interface ProxyExceptionFilter {
    boolean filter(Throwable throwable);
}
