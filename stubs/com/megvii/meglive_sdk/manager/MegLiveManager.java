/* Stand-in for Megvii liveness V3 (com.megvii.meglive_sdk), an identity-verification service with its own licence, not served: its licence check always refuses. */
package com.megvii.meglive_sdk.manager;

import android.content.Context;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import java.util.HashMap;

public class MegLiveManager {
    /** The SDK's code for a licence it does not accept. */
    public static final int LICENSE_REFUSED = 4200;
    private static MegLiveManager ms_instance;

    public static synchronized MegLiveManager getInstance() {
        if (ms_instance == null) {
            ms_instance = new MegLiveManager();
        }
        return ms_instance;
    }

    public void preDetect(Context context, String bizToken, String language, String host, PreCallback callback) {
        preDetect(context, bizToken, language, host, null, new HashMap<>(), callback);
    }

    public void preDetect(Context context, String bizToken, String language, String host, String modelPath,
                          HashMap<String, Object> options, PreCallback callback) {
        callback.onPreStart();
        callback.onPreFinish(bizToken, LICENSE_REFUSED, "liveness licence refused");
    }

    public void setVerticalDetectionType(int type) {
    }

    /** Never reached after a refused pre-detect; answers the same refusal. */
    public void startDetect(DetectCallback callback) {
        callback.onDetectFinish("", LICENSE_REFUSED, "liveness licence refused", "");
    }
}
