/*
 * Countdown timer whose finish resumes speech recording for the current round. It cancels and
 * clears the nod timeout timer on the fragment held by its AsrCallback, then restarts answer
 * detection and upload with false as the flag.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class ContinueAsrTimer extends CloudFaceCountDownTimer {

    public final AsrCallback owner;

    public ContinueAsrTimer(AsrCallback owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Cancelling the nod timeout first keeps it from firing while the resumed recording runs.
        if (owner.owner.nodTimeoutTimer != null) {
            owner.owner.nodTimeoutTimer.cancel();
            owner.owner.nodTimeoutTimer = null;
        }
        WillExpressionFragment.startDetectAnswerAndUpload(owner.owner, false);
        WLogger.d(WillExpressionFragment.TAG, "继续这一轮asr录音");
    }
}
