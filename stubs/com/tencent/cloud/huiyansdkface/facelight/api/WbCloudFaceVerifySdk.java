/* Stand-in for the cloud face SDK front end (com.tencent.cloud.huiyansdkface.facelight), an identity-verification service with its own licence, not served: its login always refuses. */
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

/**
 * Unlike Tencent's face SDK, which checks inputData and then logs in against its server, initSdk
 * in this stub never calls onLoginSuccess and calls onLoginFailed with a WbFaceError, so no caller
 * gets as far as face verification.
 */
public class WbCloudFaceVerifySdk {

    public static class InputData implements Serializable {
        public final String faceId;
        public final String orderNo;
        public final String appId;
        public final String version;
        public final String nonce;
        public final String userId;
        public final String sign;
        public final FaceVerifyStatus.Mode verifyMode;
        public final String keyLicence;

        public InputData(String faceId, String orderNo, String appId, String version, String nonce, String userId,
                         String sign, FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.orderNo = orderNo;
            this.appId = appId;
            this.version = version;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }
    }

    private static WbCloudFaceVerifySdk ms_instance;

    public static synchronized WbCloudFaceVerifySdk getInstance() {
        if (ms_instance == null) {
            ms_instance = new WbCloudFaceVerifySdk();
        }
        return ms_instance;
    }

    /** Parameters missing from inputData are refused as the SDK does; a complete set is refused by the licence check. */
    public void initSdk(Context context, Bundle data, WbCloudFaceVerifyLoginListener listener) {
        InputData input = data == null ? null : (InputData) data.getSerializable("inputData");
        if (input == null || isEmpty(input.faceId) || isEmpty(input.orderNo) || isEmpty(input.appId)
                || isEmpty(input.nonce) || isEmpty(input.userId) || isEmpty(input.sign)) {
            listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainParams", "11000", "传入参数有误", "inputData is incomplete"));
            return;
        }
        listener.onLoginFailed(new WbFaceError("WBFaceErrorDomainLoginServer", "41000", "licence refused", "keyLicence is not accepted"));
    }

    /**
     * The advanced entry runs the same checks and gives the same refusal here.
     */
    public void initAdvSdk(Context context, Bundle data, WbCloudFaceVerifyLoginListener listener) {
        initSdk(context, data, listener);
    }

    /** Only reached after a successful login, which never happens here. */
    public void startWbFaceVerifySdk(Context context, WbCloudFaceVerifyResultListener listener) {
    }

    public void release() {
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
