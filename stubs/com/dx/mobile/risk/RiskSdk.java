/* Stand-in for the device-risk SDK facade (com.dx.mobile.risk): its work is native code and a server, neither of which is here. */
package com.dx.mobile.risk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RiskSdk {
    private static RiskSdk ms_instance;
    private final Map<String, RiskApp> m_riskApps = new HashMap<>();

    public static synchronized RiskSdk getInstance(Context context) {
        if (context == null) {
            throw new DXRiskErrorException("context is null");
        }
        if (ms_instance == null) {
            ms_instance = new RiskSdk();
        }
        return ms_instance;
    }

    public synchronized RiskApp getRiskApp(String appId) {
        RiskApp riskApp = m_riskApps.get(appId);
        if (riskApp == null) {
            riskApp = new RiskApp();
            m_riskApps.put(appId, riskApp);
        }
        return riskApp;
    }
}
