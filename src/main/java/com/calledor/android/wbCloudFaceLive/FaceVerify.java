/*
 * Runs a face-verification flow through one of three SDKs and reports the outcome to a
 * FinishListener as an int code, a message and an optional React Native WritableMap. Each public
 * static method chains asynchronous callbacks: it initializes or pre-checks, then starts
 * detection, then turns the SDK's result into a listener call. Every success path reports code 0
 * with a filled map. Every failure path passes null data with the SDK's own numeric code or a
 * fixed fallback constant. The MegLive path keeps its manager in a static field that its callbacks
 * read back.
 */
package com.calledor.android.wbCloudFaceLive;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.belretra.facesdk.EsignSDK;
import com.belretra.facesdk.data.Config;
import com.belretra.facesdk.net.response.FaceResultResponse;
import com.belretra.facesdk.net.response.InitResponse;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.calledor.android.util.FinishListener;

public class FaceVerify {
    /**
     * Shared across calls; megFaceVerify assigns it before preDetect, and the nested callbacks
     * read it from here rather than from a local.
     */
    private static MegLiveManager megLiveManager;

    /**
     * Logs into the SDK with a Bundle of order parameters and fixed options, and only inside the
     * login-success callback starts verification on the same activity. Login failures and
     * verification failures both end at finishListener.
     */
    public static void wbFaceVerify(final Activity activity, String appId, String orderNo, String sign, String faceId, String nonce, String userId,  FaceVerifyStatus.Mode mode,
                                   String getKeyLicence, final FinishListener<WritableMap> finishListener
    ) {
        Bundle bundle = new Bundle();
        Log.d("dragon_face", "我是进来的；appId=" + appId + "；userId=" + userId + "；orderNo=" + orderNo + "；faceId=" + faceId + "；nonce=" + nonce + "；sign=" + sign + "；mode=" + mode);
        // Arguments are positional, so their order must match the InputData constructor; the
        // fourth is the fixed literal "1.0.0" rather than a caller value.
        WbCloudFaceVerifySdk.InputData inputData = new WbCloudFaceVerifySdk.InputData(
                faceId,
                orderNo,
                appId,
                "1.0.0",
                nonce,
                userId,
                sign,
                mode,
                getKeyLicence
        );
        // initSdk reads the order data from the "inputData" key; the remaining keys fix black
        // colour mode, video upload, voice prompts, Chinese language and ID-card comparison for
        // every call.
        bundle.putSerializable("inputData", inputData);
        bundle.putString("colorMode", "black");
        bundle.putBoolean("videoUpload", true);
        bundle.putBoolean("playVoice", true);
        bundle.putString("WBFaceVerifyLanguage","WBFaceVerifyLanguage_zh_cn");
        bundle.putString("compareType", "idCard");
        WbCloudFaceVerifySdk.getInstance().initSdk(activity, bundle, new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginSuccess() {
                //登录刷脸SDK成功，可以直接调用startWbFaceVerifySdk方法进行刷脸
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // A null result is reported as 999999 with the same text used for a null
                        // error.
                        if (result != null) {
                            if (result.isSuccess()) {
                                WritableMap resultData = Arguments.createMap();
                                resultData.putString("sign", result.getSign());
                                resultData.putString("liveRate", result.getLiveRate());
                                resultData.putString("similarity", result.getSimilarity());
                                resultData.putString("orderNo", result.getOrderNo());
                                finishListener.onFinish(0, "刷脸成功", resultData);

                                Log.d("dragon_face", "刷脸成功! Sign=" + result.getSign() + "; liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity() + "orderNo=" + result.getOrderNo());

                            } else {
                                WbFaceError error = result.getError();
                                if (error != null) {
                                    // The SDK's string code is parsed to an int; concatenating
                                    // with "" turns a null description into the text "null"
                                    // instead of passing null.
                                    finishListener.onFinish(Integer.parseInt(error.getCode()), error.getDesc() + "", null);

                                    Log.d("dragon_face", "刷脸失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());

                                    // Only adds a log line for comparison-server failures; the
                                    // listener has already been notified, so the reported outcome
                                    // is unchanged.
                                    if (error.getDomain().equals("WBFaceErrorDomainCompareServer")) {
                                        Log.d("dragon_face", "对比失败，liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity());
                                    }
                                } else {
                                    Log.d("dragon_face", "sdk返回error为空！");
                                    finishListener.onFinish(999999, "sdk返回error为空！", null);

                                }
                            }
                        } else {
                            Log.d("dragon_face", "sdk返回结果为空！");
                            finishListener.onFinish(999999, "sdk返回error为空！", null);
                        }
                    }
                });

            }
            @Override
            public void onLoginFailed(WbFaceError error) {
                Log.d("dragon_face", "onLoginFailed!");
                if (error != null) {
                    Log.d("dragon_face", "登录失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc()+";reason="+error.getReason());
                    // Both branches report the same code and description; the parameter-error
                    // domain is distinguished only in the log output.
                    if (error.getDomain().equals("WBFaceErrorDomainParams")) {
                        Log.d("dragon_face", "2");
                        finishListener.onFinish(Integer.parseInt(error.getCode()), error.getDesc(), null);
                    } else {
                        Log.d("dragon_face", "1");
                        //其他的错误直接反馈给用户错误提示即可
                        finishListener.onFinish(Integer.parseInt(error.getCode()), error.getDesc(), null);
                    }
                } else {
                    Log.d("dragon_face", "sdk返回error为空！");
                    finishListener.onFinish(999999, "sdk返回error为空", null);
                }


            }
        });

    }

    /**
     * 旷视刷脸
     */
    public static void megFaceVerify(Context context, String biztoken, final FinishListener<WritableMap> finishListener) {
        // Must be assigned before preDetect, because onPreFinish calls setVerticalDetectionType
        // and startDetect through this field.
        megLiveManager = MegLiveManager.getInstance();
        Log.d("dragon_face", "bizToken bizToken" + biztoken);
        // Pre-detection takes the caller's biztoken, language "zh" and a fixed endpoint, and
        // reports back through onPreFinish; onPreStart is left empty.
        megLiveManager.preDetect(context, biztoken, "zh", "https://api-ipv6.megvii.com", new PreCallback() {
            @Override
            public void onPreStart() {
            }

            @Override
            public void onPreFinish(String bizTokenStr, int errorCode, String message) {
                Log.d("dragon_face", "onPreFinish" + errorCode + message);
                // 1000 is the only code treated as success. Any other value, for example 1001, is
                // passed to the listener unchanged with the SDK message and null data, and
                // detection never starts.
                if (errorCode != 1000) {
                    finishListener.onFinish(errorCode, message, null);
                } else {

                    // Detection type 1 is set on the manager before startDetect is called, so it
                    // is in place for this detection.
                    megLiveManager.setVerticalDetectionType(1);
                    megLiveManager.startDetect(new DetectCallback() {
                        @Override
                        //bizToken，用于调用sdk检测接口传入的参数
                        //errorCode，检测错误码
                        //message，失败提示信息
                        //deltaStr，增量信息
                        public void onDetectFinish(String bizTokenStr, int errorCode, String message, String deltaStr) {
                            Log.d("dragon_face", "onDetectFinish" + errorCode + message);
                            // Uses the same rule as pre-detection: only 1000 counts as success,
                            // and any other code is forwarded as is.
                            if (errorCode != 1000) {
                                //提示对应的失败信息
                                finishListener.onFinish(errorCode, message, null);
                            } else {
                                // The success map carries the token echoed back by the SDK, the
                                // delta string and the SDK message under the keys bizTokenStr,
                                // deltaData and msg.
                                WritableMap resultData = Arguments.createMap();
                                //SDK 检测成功
                                resultData.putString("bizTokenStr", bizTokenStr);
                                resultData.putString("deltaData", deltaStr);
                                resultData.putString("msg", message);
                                finishListener.onFinish(0, "人脸识别完成", resultData);

                            }
                        }


                    });
                }
            }

        });


    }

    /**
     * Builds a Config from key and license, initializes the SDK, and calls faceVerify with
     * faceAuthCode only after init reports success. Results fall into three tiers: not completed,
     * completed but not passed, and passed.
     */
    public static void esignFaceVerify(Activity activity, String key, String license, String faceAuthCode, final FinishListener<WritableMap> finishListener) {
        Config config = new Config();
        config.setKey(key);
        config.setLicense(license);

        EsignSDK.Companion.getInstance().init(activity, config, new EsignSDK.InitCallback() {
            @Override
            public void onInitResult(InitResponse result) {
                Log.d("Dragon_face", "e签宝初始化结果: success=" + result.getSuccess() + "; code=" + result.getCode() + "; msg=" + result.getMsg());
                // A failed init skips verification entirely and reports through the else branch
                // below.
                if(result.getSuccess()) {
                    EsignSDK.Companion.getInstance().faceVerify(faceAuthCode, new EsignSDK.FaceVerifyCallback() {
                        @Override
                        public void onFaceResult(FaceResultResponse response) {
                            Log.d("Dragon_face", "e签宝人脸验证结果: completed=" + response.getCompleted() + "; passed=" + response.getPassed() + "; errCode=" + response.getErrCode() + "; msg=" + response.getMsg());
                            // A null completed flag counts as not completed, so the Boolean is
                            // never unboxed while null.
                            if ((response.getCompleted() == null || !response.getCompleted())) {
                                String code = "UNKNOWN";
                                if(response.getErrCode() != null){
                                    code = response.getErrCode();
                                }
                                String msg= "人脸验证未完成";
                                if(response.getMsg() != null){
                                    msg = response.getMsg();
                                }
                                // Example: errCode "2001" is reported as 2001. A null errCode
                                // keeps "UNKNOWN", which makes parseInt throw, so 999997 is
                                // reported with the message.
                                try {
                                    int errCode = Integer.parseInt(code);
                                    finishListener.onFinish(errCode, msg, null);
                                }catch (NumberFormatException nfe){
                                    finishListener.onFinish(999997, msg, null);
                                }
                            }else if (response.getPassed() == null || !response.getPassed()) {
                                String code = "UNKNOWN";
                                if(response.getErrCode() != null){
                                    code = response.getErrCode();
                                }
                                String msg= "人脸验证未通过";
                                if(response.getMsg() != null){
                                    msg = response.getMsg();
                                }
                                try {
                                    int errCode = Integer.parseInt(code);
                                    finishListener.onFinish(errCode, msg, null);
                                }catch (NumberFormatException nfe){
                                    finishListener.onFinish(999998, msg, null);
                                }
                            } else {
                                // Reached only when completed and passed are both true, so both
                                // putBoolean unboxings are non-null; errCode and msg are copied as
                                // the SDK gives them and may be null.
                                WritableMap result = Arguments.createMap();
                                result.putString("errCode", response.getErrCode());
                                result.putBoolean("passed", response.getPassed());
                                result.putString("msg", response.getMsg());
                                result.putBoolean("completed", response.getCompleted());
                                finishListener.onFinish(0, "人脸验证通过", result);
                            }

                        }
                    });
                }else {
                    // If the init result has no code, "999999" is used. A non-numeric code also
                    // falls back to 999999 in the catch, so both cases report the same value.
                    String code = "999999";
                    if(result.getCode() != null){
                        code = result.getCode();
                    }
                    String msg = "SDK初始化失败";
                    if(result.getMsg() != null){
                        msg = result.getMsg();
                    }
                    Log.d("Dragon_face", "e签宝人脸初始化结果: code=" + code + "; msg=" + msg);

                    try {
                        int errCode = Integer.parseInt(code);
                        finishListener.onFinish(errCode, msg, null);
                    }catch (NumberFormatException nfe){
                        finishListener.onFinish(999999, msg, null);
                    }
                }
            }
        });
    }
}
