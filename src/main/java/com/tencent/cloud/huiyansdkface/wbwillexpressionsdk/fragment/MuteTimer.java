/*
 * Timer for the final silent stretch of an answer. If it finishes without being cancelled, no
 * voice was detected, so it clears itself, cancels the recording and reports a no-voice restart
 * error.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

// 静音最后5s没检测到说话 定时的timer
public class MuteTimer extends CloudFaceCountDownTimer {

    public final WillExpressionFragment owner;

    public MuteTimer(WillExpressionFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        WLogger.i(WillExpressionFragment.TAG, "muteCtd finished!");
        if (owner.muteCountDownTimer != null) {
            owner.muteCountDownTimer.cancel();
            owner.muteCountDownTimer = null;
        }
        // The recording is cancelled before the host is notified, even when no finish callback is
        // set.
        owner.videoRecorder.cancelRecord();
        if (owner.finishCallback != null) {
            // The error carries code 41102 in the native-process domain and goes to
            // onNoVoiceRestart rather than to the generic exception path.
            WbFaceInnerError error = new WbFaceInnerError();
            error.domain = "WBFaceErrorDomainNativeProcess";
            error.code = "41102";
            error.desc = "没有检测到麦克风声音";
            error.reason = "MUTE last 5s,voice detect timeout!";
            owner.finishCallback.onNoVoiceRestart(error);
        }
    }
}
