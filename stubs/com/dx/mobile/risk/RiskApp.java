/* Stand-in for the device-risk SDK facade (com.dx.mobile.risk): its work is native code and a server, neither of which is here. */
package com.dx.mobile.risk;

public class RiskApp {
    private final String m_appId;
    private long m_allowPrivacyList;

    RiskApp(String appId) {
        m_appId = appId;
    }

    /** Which privacy-bearing device data the SDK may collect for this app (-1: all). */
    public void setAllowPrivacyList(long flags) {
        m_allowPrivacyList = flags;
    }
}
