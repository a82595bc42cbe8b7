/*
 * Countdown timer that ignores ticks. When it finishes, it clears the fragment's screen timer,
 * hides the countdown area and starts the question audio and animation.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.view.View;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;

public class HideTipTimer extends CloudFaceCountDownTimer {

    public final WillExpressionFragment owner;

    public HideTipTimer(WillExpressionFragment owner, long millisInFuture,
            long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // The screen timer is cancelled before the next round starts so that it cannot fire during
        // that round.
        if (owner.screenTimer != null) {
            owner.screenTimer.cancel();
            owner.screenTimer = null;
        }
        owner.countDownRl.setVisibility(View.GONE);
        WillExpressionFragment.startPlayAudioAndShowAni(owner);
    }
}
