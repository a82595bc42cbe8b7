/*
 * Sends one recorded answer's audio to the will-ASR service and turns the reply into actions on
 * the owning WillExpressionFragment, which is reached by casting the collector to AsrCallback.
 * Each attempt generates a fresh key and sends it encrypted with the request, and keeps the plain
 * key to decrypt the reply's enMsg. Network failures send the same audio again through a recursive
 * call until retryCount reaches maxRetry. Other failures go to the fragment's finish callback or
 * to AsrCallback.onAsrFail. A decrypted result of "1" advances the question turn, and "0" either
 * counts an empty answer toward a restart or video upload, or reports a failure.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.asr;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.common.WbCloudNetGjSecurityManger;
import com.tencent.cloud.huiyansdkface.facelight.common.WbCloudNetSecurityManger;
import com.tencent.cloud.huiyansdkface.facelight.common.WeOkHttpProvider;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillFinishCallback;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.AsrCallback;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.ContinueAsrTimer;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.WillExpressionFragment;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.GetWillAsr;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.model.result.FaceWillAsrResult;
import com.tencent.cloud.huiyansdkface.wehttp2.BaseCallback;
import com.tencent.cloud.huiyansdkface.wehttp2.WeReq;

import java.io.IOException;
import java.util.Properties;

/**
 * Responsible for uploading audio
 */
public class AsrUploader {
    /**
     * Log tag for this class's own messages; turn-level messages use the fragment's TAG instead.
     */
    public static final String TAG = "b";

    /**
     * Number of retries already made, also sent with every request; this class only increments it
     * and never resets it.
     */
    public int retryCount = 0;
    public int maxRetry;
    /**
     * Checked first in both callbacks, so once it is set, replies that arrive later are dropped
     * without logging or callbacks.
     */
    public boolean cancelled;
    /**
     * Holds the most recent request; each retry overwrites it.
     */
    public WeReq request;

    public AsrUploader(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    /**
     * Starts one upload and returns at once, and the outcome arrives in the callbacks below.
     * collector must be an AsrCallback, because every outcome casts it to reach the owning
     * fragment. The audio arguments are captured so that a retry can send them unchanged.
     */
    public void requestWillAsr(final Context context, final int len, String audioData,
                   String wavBase64, String nonce, final BaseCollector collector) {
        // A new key is made for each attempt, and this plain key, captured in the closure, is the
        // one used to decrypt this attempt's reply.
        final String wbSdkCloudKey = WbCloudNetSecurityManger.generateKey();
        // Encrypted form of the key that goes to the server; it is also attached to the
        // decrypt-failure tracking event.
        final String enKey = WbCloudNetGjSecurityManger.encryptAESKey(wbSdkCloudKey,"FaceWillAsr");
        request = GetWillAsr.requestExec(WeOkHttpProvider.getWeOkHttp(), wbSdkCloudKey, enKey, false,
                len, audioData, wavBase64, nonce, retryCount, new BaseCallback() {
            @Override
            public void onFailed(WeReq client, WeReq.ErrType errorType, int errorCode, String errorMsg, IOException e) {
                if (cancelled) {
                    return;
                }
                String failMsg = "will asr failed:" + errorType + "," + errorCode + "," + errorMsg;
                WLogger.d(TAG, failMsg);
                // First-attempt failures and retry failures go to separate tracking events, and
                // the latter is tagged with the retry number.
                if (retryCount == 0) {
                    KycWaSDK.getInstance().trackCustomKVEvent(context, "willservice_asr_network_error", failMsg, null);
                } else {
                    KycWaSDK.getInstance().trackCustomKVEvent(context, "willservice_asr_retry_error", "retry=" + retryCount + ";" + failMsg, null);
                }

                // Only NETWORK errors are retried. With maxRetry 2, failures at retryCount 0 and 1
                // retry and raise it to 1 and then 2. A third failure finds 2 not below 2 and is
                // reported, so at most three requests go out. Other error types are reported at
                // once.
                if (errorType == WeReq.ErrType.NETWORK && retryCount < maxRetry) {
                        retryCount++;
                        WillExpressionFragment willExpressionFragment = ((AsrCallback)collector).owner;
                        // Before sending again, the fragment's pending count is cleared and its
                        // face view shows the network-retry state.
                        willExpressionFragment.pendingCount = 0;
                        willExpressionFragment.faceView.onUpdateNetworkRetry();
                        // Re-sends with the same arguments; the new attempt gets its own key and
                        // replaces request.
                        requestWillAsr(context, len, audioData, wavBase64, nonce, collector);
                } else {
                    AsrCallback asrCallback = (AsrCallback) collector;
                    // The recorder and the pending count are reset before reporting only when
                    // modeFlag is "0".
                    if ("0".equals(asrCallback.owner.modeFlag)){
                        asrCallback.owner.videoRecorder.reset();
                        asrCallback.owner.pendingCount = 0;
                    }
                    WLogger.d(WillExpressionFragment.TAG, "onAsr  onFail " + asrCallback.owner.currentTurn+" msg="+errorMsg);
                    WbWillFinishCallback willFinishCallback = asrCallback.owner.finishCallback;
                    // The network error reaches the app only through finishCallback; when that is
                    // null the failure is only logged.
                    if (willFinishCallback != null) {
                        willFinishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainCompareNetwork",
                                "51100", "网络异常", errorType + "," + errorCode + "," + errorMsg));
                    }
                }

            }

            @Override
            public void onSuccess(WeReq client, Object res) {
                if (cancelled) {
                    return;
                }

                WLogger.d(TAG, "will asr onSuccess!");
                GetWillAsr.GetFaceWillAsrResponse getFaceAslResponse = (GetWillAsr.GetFaceWillAsrResponse) res;

                // A null response, an empty enMsg, a failed decrypt and an empty result all end in
                // onAsrFail with false as the first argument; only a non-empty answer with result
                // "0" passes true.
                if (getFaceAslResponse == null) {
                    String errorMsg = "will asr response is null!";
                    WLogger.e(TAG, errorMsg);
                    KycWaSDK.getInstance().trackCustomKVEvent(context, "willservice_asr_server_error", errorMsg, null);
                    ((AsrCallback) collector).onAsrFail(false, WbFaceInnerError.create("WBFaceErrorDomainSeverFailed",
                            "51200", "报文解析异常", errorMsg));
                    return;
                }

                String enMsg = getFaceAslResponse.enMsg;
                if (TextUtils.isEmpty(enMsg)) {
                    String errorMsg = "will asr enMsg is null!" + getFaceAslResponse.code + "," + getFaceAslResponse.msg;
                    WLogger.w(TAG, errorMsg);
                    KycWaSDK.getInstance().trackCustomKVEvent(context, "willservice_asr_server_error", errorMsg, null);
                    ((AsrCallback) collector).onAsrFail(false, WbFaceInnerError.create("WBFaceErrorDomainSeverFailed",
                            "51200", "报文解析异常", errorMsg));
                    return;
                }

                // enMsg data decrypt
                WLogger.d(TAG, "start decry response");
                FaceWillAsrResult faceWillAsrResult = null;
                try {
                    // Decrypts with this attempt's plain key, not with enKey.
                    faceWillAsrResult = WbCloudNetGjSecurityManger.decry(enMsg, FaceWillAsrResult.class, wbSdkCloudKey);
                    if (faceWillAsrResult == null) {
                        // Reported like a failed decrypt.
                        throw new IllegalStateException("result is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMsg = "decry WillAsr result failed!";
                    errorMsg += e.toString();
                    WLogger.w(TAG, errorMsg);
                    Properties kvProperties = new Properties();
                    // Properties rejects null values, so a null enKey is stored as an empty
                    // string.
                    kvProperties.setProperty("enKey", enKey != null ? enKey : "");
                    KycWaSDK.getInstance().trackCustomKVEvent(context, "faceservice_data_serialize_decry_fail", errorMsg, kvProperties);
                    ((AsrCallback) collector).onAsrFail(false, WbFaceInnerError.create("WBFaceErrorDomainSeverFailed",
                            "11002", "报文解析异常", errorMsg));
                    return;
                }

                // When result is empty, the server's own code and msg become the error code and
                // message.
                String asrResult = faceWillAsrResult.result;
                if (TextUtils.isEmpty(asrResult)) {
                    String errorMsg = "WILL ASR failed:asrResult is null!";
                    errorMsg += faceWillAsrResult.code + ";" + faceWillAsrResult.msg + ";" + faceWillAsrResult.asrRetryNum + ";" + faceWillAsrResult.requestId;
                    WLogger.w(TAG, errorMsg + ";" + faceWillAsrResult.answer);
                    KycWaSDK.getInstance().trackCustomKVEvent(context, "willservice_asr_server_error", errorMsg, null);
                    ((AsrCallback) collector).onAsrFail(false, WbFaceInnerError.create("WBFaceErrorDomainSeverFailed",
                            faceWillAsrResult.code, faceWillAsrResult.msg, errorMsg));
                    return;
                }
                WLogger.d(TAG, "wbasrcount answer="+faceWillAsrResult.answer);
                // 语音匹配成功，进入下一轮
                if ("1".equals(asrResult)) {
                    // Result "1" completes the current question: the recorder and pending count
                    // are reset and the turn advances.
                    KycWaSDK.getInstance().trackCustomKVEvent(context, "willservice_asr_success", null, null);
                    AsrCallback asrCallback = (AsrCallback) collector;
                    WLogger.d(WillExpressionFragment.TAG, "onAsr paramStr onAsrSuccess " + asrCallback.owner.currentTurn);
                    asrCallback.owner.videoRecorder.reset();
                    asrCallback.owner.pendingCount = 0;
                    // currentTurn is incremented before the length check. With three questions, a
                    // success at turn 2 makes it 3, which is not below 3, so nextTurn is told this
                    // is the last turn.
                    asrCallback.owner.currentTurn++;
                    asrCallback.owner.updateTurn(asrCallback.owner.currentTurn);
                    if (asrCallback.owner.currentTurn < asrCallback.owner.questions.length) {
                        // The progress bar is hidden here only when another question follows.
                        asrCallback.owner.asrProgressBar.setVisibility(View.GONE);
                        WillExpressionFragment.nextTurn(asrCallback.owner, false, asrCallback.asrType);
                    } else {
                        // last turn
                        WillExpressionFragment.nextTurn(asrCallback.owner, true, asrCallback.asrType);
                    }
                } else if ("0".equals(asrResult)) {

                    // Result "0" with an empty answer is counted instead of failed, while a
                    // non-empty answer fails. A result other than "1" or "0" matches no branch and
                    // triggers no callback.
                    if (TextUtils.isEmpty(faceWillAsrResult.answer)) {
                        String errorMsg = "WILL ASR answer null:";
                        errorMsg += faceWillAsrResult.code + ";" + faceWillAsrResult.msg + ";" + faceWillAsrResult.asrRetryNum + ";"
                                + asrResult + ";" + faceWillAsrResult.requestId;
                        WLogger.w(TAG, errorMsg + ";" + faceWillAsrResult.answer);
                        KycWaSDK.getInstance().trackCustomKVEvent(context, "willservice_asr_answer_empty_error", errorMsg, null);

                        AsrCallback asrCallback = ((AsrCallback) collector);
                        asrCallback.owner.pendingCount++;
                        // The progress bar is hidden for every empty answer, before the counts
                        // decide what follows.
                        asrCallback.owner.asrProgressBar.setVisibility(View.GONE);
                        WLogger.d(WillExpressionFragment.TAG, "wbasrcount CurDirectlyRetryCount=" + asrCallback.owner.pendingCount + ", asrDirectlyRetryCount="+ asrCallback.owner.asrDirectRetryCount + ", "
                                + " willCurCount=" + asrCallback.owner.asrCurCount + ", "
                                + " willRetryCount=" + asrCallback.owner.asrRetryCount);
                        // Two-level count: pendingCount counts empty answers and must exceed
                        // asrDirectRetryCount before asrCurCount grows. With both limits at 1, the
                        // first empty answer shows a tip and the second makes asrCurCount 1 and
                        // restarts. After the reset, the fourth empty answer makes asrCurCount 2,
                        // which exceeds 1, so the video is uploaded.
                        if (asrCallback.owner.pendingCount > asrCallback.owner.asrDirectRetryCount) {
                            asrCallback.owner.asrCurCount++;
                            // onStartAnswer fires each time asrCurCount grows, before the
                            // restart-or-upload decision.
                            if (asrCallback.owner.finishCallback != null) {
                                asrCallback.owner.finishCallback.onStartAnswer();
                            }

                            if (asrCallback.owner.asrCurCount > asrCallback.owner.asrRetryCount) {
                                // 失败，直接上传视频
                                WLogger.d(WillExpressionFragment.TAG, "asrCurDirectlyRetryCount重试次数超过阈值直接上传视频");
                                // The will video is finished only when recordWillVideo is set, but
                                // recording stops in both cases before the UI tip runs with "1".
                                if (asrCallback.owner.recordWillVideo) {
                                    asrCallback.owner.videoRecorder.finishWillVideo();
                                }
                                asrCallback.owner.videoRecorder.stopRecord();
                                WillExpressionFragment.runUiTip(asrCallback.owner, "1",asrCallback.asrType, null);
                            } else {
                                // 重头开始活体
                                WLogger.d(WillExpressionFragment.TAG, "asrCurDirectlyRetryCount重试进入活体");
                                // Restart path: the recorder and pendingCount are cleared so the
                                // next round counts empty answers from zero, while asrCurCount is
                                // kept.
                                asrCallback.owner.videoRecorder.reset();
                                asrCallback.owner.pendingCount = 0;
                                WLogger.d(WillExpressionFragment.TAG, "answer onAsr answer null ");
                                if (asrCallback.owner.finishCallback != null) {
                                    asrCallback.owner.finishCallback.onAnswerErrorRestart();
                                }
                            }
                            return;
                        } else {
                            if (asrCallback.owner.finishCallback != null) {
                                // Below the threshold, the empty-answer tip is shown and a
                                // ContinueAsrTimer is started; the new timer replaces whatever
                                // nodTimeoutTimer held.
                                asrCallback.owner.finishCallback.onAnswerEmptyTip(false);
                            }
                            asrCallback.owner.nodTimeoutTimer = new ContinueAsrTimer(asrCallback, asrCallback.owner.asrErrorTipTime, asrCallback.owner.asrErrorTipTime / 2).start();
                            return;
                        }

                    } else {
                        // A non-empty answer with result "0" fails with true as onAsrFail's first
                        // argument and carries the server's code and message.
                        String errorMsg = "WILL ASR failed:";
                        errorMsg += faceWillAsrResult.code + ";" + faceWillAsrResult.msg + ";" + faceWillAsrResult.asrRetryNum + ";"
                                + asrResult + ";" + faceWillAsrResult.requestId;
                        WLogger.w(TAG, errorMsg + ";" + faceWillAsrResult.answer);
                        KycWaSDK.getInstance().trackCustomKVEvent(context, "willservice_asr_server_error", errorMsg, null);
                        ((AsrCallback) collector).onAsrFail(true, WbFaceInnerError.create("WBFaceErrorDomainSeverFailed",
                                faceWillAsrResult.code, faceWillAsrResult.msg, errorMsg));
                    }

                }

            }
        });
    }
}
