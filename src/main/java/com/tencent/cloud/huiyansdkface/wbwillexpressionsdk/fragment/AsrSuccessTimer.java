/*
 * Countdown timer that runs after a successful recognition. It ignores ticks and acts only when it
 * finishes. When showSuccess is set, it ends video recording, hides the recognition progress bar
 * and hands answerType to the fragment's tip routine. Otherwise it hides the success animation,
 * cancels every pending timer and text task on the owner, resets the text scroll state and starts
 * the next question round.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.graphics.drawable.Animatable;
import android.view.View;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class AsrSuccessTimer extends CloudFaceCountDownTimer {

    public final WillExpressionFragment owner;
    public final boolean showSuccess;
    public final String answerType;

    public AsrSuccessTimer(WillExpressionFragment owner, long millisInFuture,
            long countDownInterval,
            boolean showSuccess, String answerType) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.showSuccess = showSuccess;
        this.answerType = answerType;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Clears the fragment's reference first so that later code sees no pending success timer.
        if (owner.asrSuccessTimer != null) {
            owner.asrSuccessTimer.cancel();
            owner.asrSuccessTimer = null;
        }
        WLogger.d(WillExpressionFragment.TAG, "showAsrSuccessAnimation() end");
        // showSuccess chooses between ending the answer flow and moving on to another question
        // round.
        if (showSuccess) {
            if (owner.recordWillVideo) {
                owner.videoRecorder.stopRecordVideo();
            }
            owner.videoRecorder.stopVideoRecord();
            owner.asrProgressBar.setVisibility(View.GONE);
            WillExpressionFragment.runUiTip(owner,"1", answerType,
                    null);
        } else {
            ((Animatable) owner.asrSuccessView.getDrawable()).stop();
            owner.asrSuccessView.setVisibility(View.GONE);
            owner.showTurnIndex(owner.currentTurn);
            // cancel  timer
            if (owner.textTask != null) {
                owner.textTask.cancel();
                owner.textTask = null;
            }
            // Resets answerIndex so the next round counts from zero.
            owner.answerIndex = 0;
            // will count down timer
            if (owner.countDownTimer != null) {
                owner.countDownTimer.cancel();
                owner.countDownTimer = null;
            }
            if (owner.willUploadTimer != null) {
                owner.willUploadTimer.cancel();
                owner.willUploadTimer = null;
            }
            if (owner.screenTimer != null) {
                owner.screenTimer.cancel();
                owner.screenTimer = null;
            }
            if (owner.asrSuccessTimer != null) {
                owner.asrSuccessTimer.cancel();
                owner.asrSuccessTimer = null;
            }
            if (owner.nodTimeoutTimer != null) {
                owner.nodTimeoutTimer.cancel();
                owner.nodTimeoutTimer = null;
            }
            if (owner.muteCountDownTimer != null) {
                owner.muteCountDownTimer.cancel();
                owner.muteCountDownTimer = null;
            }
            if (owner.answerCountDownTimer != null) {
                owner.answerCountDownTimer.cancel();
                owner.answerCountDownTimer = null;
            }
            // The scroll position and every scroll counter go back to zero so the next question's
            // text starts unscrolled. Without this, the new text would inherit the old round's
            // offset.
            owner.expressTextView.setScrollY(0);
            owner.scrollYBase = 0;
            owner.scrollCount = 0;
            owner.currentLine = 0;
            owner.scrollNeeded = 0;
            owner.moveCount = 0;
            owner.scrollYValue = 0;
            // Runs only after every timer above is cancelled, so no timer left from the finished
            // round can fire into the new one.
            WillExpressionFragment.startPlayAudioAndShowAni(owner);
            WLogger.d(WillExpressionFragment.TAG, "开始下一轮问答");
        }
    }
}
