/*
 * Runnable that stops the fragment's sound-wave animation and removes the wave view from the
 * layout with GONE.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.view.View;

public class HideAudioTask implements Runnable {

    public final WillExpressionFragment owner;

    public HideAudioTask(WillExpressionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.waveView.stopWave();
        owner.waveView.setVisibility(View.GONE);
    }
}
