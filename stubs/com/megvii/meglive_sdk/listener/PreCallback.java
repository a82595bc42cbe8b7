/* Stand-in for Megvii liveness V3 (com.megvii.meglive_sdk), an identity-verification service with its own licence, not served: its licence check always refuses. */
package com.megvii.meglive_sdk.listener;

public interface PreCallback {
    void onPreStart();

    void onPreFinish(String bizToken, int errorCode, String errorMessage);
}
