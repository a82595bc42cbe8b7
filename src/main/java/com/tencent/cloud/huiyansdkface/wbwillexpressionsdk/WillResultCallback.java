/*
 * Turns the parsed reply of the will-resource request into a success or a failure on the
 * ProcessCallback held by the WbFaceWillImpl request callback. A reply is accepted only when its
 * code is "0", willType is one of "0" to "3", the content list is non-empty, the first item has
 * question audio (except type "3"), and types other than "0" carry a single item. Each rejection
 * is logged, sent as a custom analytics event and wrapped in a WbFaceInnerError in the server
 * domain. A null reply calls neither callback method.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk;

import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.common.WbCloudNetGjSecurityManger;
import com.tencent.cloud.huiyansdkface.facelight.net.model.WbFaceWillContent;
import com.tencent.cloud.huiyansdkface.facelight.net.model.WbFaceWillRes;
import com.tencent.cloud.huiyansdkface.facelight.provider.ProcessCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.model.result.FaceWillResResult;

public class WillResultCallback implements WbCloudNetGjSecurityManger.ResultCallback {

    /**
     * Gives access to the outer WbFaceWillImpl, which supplies the context and UI tip texts, and
     * to the ProcessCallback that receives the outcome.
     */
    public final WbFaceWillImpl.WillResRequestCallback resultHolder;

    public WillResultCallback(WbFaceWillImpl.WillResRequestCallback resultHolder) {
        this.resultHolder = resultHolder;
    }

    @Override
    public void callback(Object result) {
        // The cast expects the network layer to deliver a FaceWillResResult; any other type throws
        // ClassCastException here.
        processResData((FaceWillResResult) result);
    }

    private void processResData(FaceWillResResult result) {
        //处理成功应答，回调界面
        WLogger.d("WbFaceWillImpl", "processResData");
        final WbFaceWillImpl.WillResRequestCallback resultHolder = this.resultHolder;
        WbFaceWillImpl outer = resultHolder.outer;
        ProcessCallback callback = resultHolder.callback;
        WbFaceInnerError error = null;
        // A null result skips every branch, so neither onSuccess nor onFailed is called for it.
        if (result != null) {
            // The empty check runs first, so the equals call below never sees a null code.
            if (TextUtils.isEmpty(result.code)) {
                WLogger.w("WbFaceWillImpl", "GetWillRes code is null!");
                KycWaSDK.getInstance().trackCustomKVEvent(outer.context, "willservice_get_will_res_server_error",
                        "GetWillRes code is null!", null);
                error = WbFaceInnerError.create("WBFaceErrorDomainGetInfoServer", "31200",
                        outer.uiTips.kyc_get_error, "GetWillRes code is null!");
            } else if (result.code.equals("0")) {
                //表情录制申请响应
                final String willType = result.willType;
                final WbFaceWillContent[] willContents = result.willContentList;
                if (willContents != null && willContents.length > 0) {
                    if ("0".equals(willType) ||
                            "1".equals(willType) ||
                            "2".equals(willType) ||
                            "3".equals(willType)) {
                        WLogger.d("WbFaceWillImpl", "will mode:" + willType);
                        final WbFaceWillContent content = willContents[0];
                        // Only the first item's audio is checked, and type "3" skips the check;
                        // for example, willType "1" with an empty questionAudio fails with 31200.
                        if ((!"3".equals(willType) && TextUtils.isEmpty(content.questionAudio))) {
                            KycWaSDK.getInstance().trackCustomKVEvent(outer.context, "willservice_get_will_res_server_error",
                                    "GetWillRes question audio is null!", null);
                            error = WbFaceInnerError.create("WBFaceErrorDomainGetInfoServer", "31200",
                                    outer.uiTips.kyc_get_error, "GetWillRes question audio is null!");
                        } else if (!"0".equals(willType) && willContents.length > 1) {
                            //不支持多个问题
                            error = WbFaceInnerError.create("WBFaceErrorDomainGetInfoServer",
                                    "31200", outer.uiTips.kyc_get_error, "GetWillRes contents length >1!");
                        } else {
                            //完成，回调给界面
                            WbFaceWillRes response = new WbFaceWillRes();
                            // Reached for type "0" with any number of items, or for types "1" to
                            // "3" with exactly one; for example, willType "0" with three items
                            // succeeds, while willType "2" with two fails.
                            response.willType = willType;
                            response.content = willContents;
                            KycWaSDK.getInstance().trackCustomKVEvent(outer.context, "willservice_get_will_res_success", null, null);
                            callback.onSuccess(response);
                            // Returning here bypasses the shared onFailed call below, which every
                            // rejecting branch reaches with error set.
                            return;
                        }
                    } else {
                        WLogger.e("WbFaceWillImpl", "illegal willType!" + willType);
                        KycWaSDK.getInstance().trackCustomKVEvent(outer.context, "willservice_get_will_res_server_error",
                                "illegal willType!" + willType, null);
                        error = WbFaceInnerError.create("WBFaceErrorDomainGetInfoServer",
                                "31200", outer.uiTips.kyc_get_error, "illegal willType!" + willType);
                    }
                } else {
                    WLogger.e("WbFaceWillImpl", "no WbFaceWillContents!");
                    KycWaSDK.getInstance().trackCustomKVEvent(outer.context, "willservice_get_will_res_server_error",
                            "GetWillRes WbFaceWillContents is null!", null);
                    error = WbFaceInnerError.create("WBFaceErrorDomainGetInfoServer",
                            "31200", outer.uiTips.kyc_get_error, "GetWillRes WbFaceWillContents is null!");
                }
            } else {
                WLogger.w("WbFaceWillImpl", "code:" + result.code + "; Msg: " + result.msg);
                KycWaSDK.getInstance().trackCustomKVEvent(outer.context, "willservice_get_will_res_server_error",
                        result.code + result.msg, null);
                // The server's own code becomes the error code, unlike the fixed 31200 used for
                // malformed replies with code "0".
                error = WbFaceInnerError.create("WBFaceErrorDomainGetInfoServer", result.code,
                        outer.uiTips.kyc_get_error, result.code + result.msg);
            }
            callback.onFailed(error);
        }
    }

}
