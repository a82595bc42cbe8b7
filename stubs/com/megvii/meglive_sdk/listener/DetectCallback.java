/* Stand-in for Megvii liveness V3 (com.megvii.meglive_sdk), an identity-verification service with its own licence, not served: its licence check always refuses. */
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String bizToken, int errorCode, String errorMessage, String data);
}
