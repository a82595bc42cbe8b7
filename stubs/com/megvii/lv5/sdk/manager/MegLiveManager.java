/* Stand-in for Megvii liveness V5 (com.megvii.lv5), an identity-verification service with its own licence, not served: its licence check always refuses. */
package com.megvii.lv5.sdk.manager;

import android.content.Context;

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

    public void startDetect(Context context, MegLiveDetectConfig config, MegLiveDetectListener listener) {
        listener.onPreDetectFinish(LICENSE_REFUSED, "liveness licence refused");
    }
}
