/* Stand-in for Megvii liveness V5 (com.megvii.lv5), an identity-verification service with its own licence, not served: its licence check always refuses. */
package com.megvii.lv5.sdk.manager;

import com.megvii.lv5.sdk.bean.MegliveLocalFileInfo;

public interface MegLiveDetectListener {
    void onPreDetectFinish(int errorCode, String errorMessage);

    void onDetectFinish(int errorCode, String errorMessage, String data);

    void onLivenessFileCallback(String path);

    void onLivenessLocalFileCallBack(MegliveLocalFileInfo info);
}
