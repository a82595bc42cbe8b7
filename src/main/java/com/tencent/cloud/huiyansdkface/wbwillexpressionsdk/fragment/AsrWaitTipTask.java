/*
 * Runnable that switches the UI from answering to waiting for the recognition result. It shows the
 * wait tip, resets and hides the answer progress bar, stops and hides the sound wave, and shows
 * the recognition progress bar.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.view.View;

public class AsrWaitTipTask implements Runnable {

    public final WillExpressionFragment owner;

    public AsrWaitTipTask(WillExpressionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.faceView.onUpdateTip(owner.tips.kyc_will_asr_wait_tip);
        owner.answerProgressBar.setProgress(0);
        owner.answerProgressBar.setVisibility(View.GONE);
        owner.waveView.stopWave();
        owner.waveView.setVisibility(View.GONE);
        owner.asrProgressBar.setVisibility(View.VISIBLE);
    }
}
