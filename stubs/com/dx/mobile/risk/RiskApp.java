/* Stand-in for the device-risk SDK facade (com.dx.mobile.risk): its work is native code and a server, neither of which is here. */
package com.dx.mobile.risk;

public class RiskApp {
    /** Which privacy-bearing device data the native side may collect (-1: all); nothing collects here. */
    public void setAllowPrivacyList(long flags) {
    }
}
