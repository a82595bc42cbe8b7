/* Stand-in for the cloud face SDK front end (com.tencent.cloud.huiyansdkface.facelight), an identity-verification service with its own licence, not served: its login always refuses. */
package com.tencent.cloud.huiyansdkface.facelight.api.listeners;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;

public interface WbCloudFaceVerifyLoginListener {
    void onLoginSuccess();

    void onLoginFailed(WbFaceError error);
}
