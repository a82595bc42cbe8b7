/* Stand-in for the device-risk SDK facade (com.dx.mobile.risk): its work is native code and a server, neither of which is here. */
package com.dx.mobile.risk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The device token: the real one is computed natively and confirmed by the risk server. Here each
 * app id gets one random token for the life of the process; a missing app id or service url is
 * refused as the SDK refuses it.
 */
public class DXRisk {
    private static final Map<String, String> ms_tokens = new HashMap<>();

    public static synchronized String getToken(String appId, HashMap<String, String> params) {
        if (appId == null || appId.isEmpty()) {
            throw new DXRiskErrorException("appId is empty");
        }
        if (params == null || params.get("KEY_URL") == null || params.get("KEY_URL").isEmpty()) {
            throw new DXRiskErrorException("KEY_URL is empty");
        }
        String token = ms_tokens.get(appId);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            ms_tokens.put(appId, token);
        }
        return token;
    }
}
