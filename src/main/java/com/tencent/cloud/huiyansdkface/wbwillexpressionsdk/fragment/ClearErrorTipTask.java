/*
 * Runnable that removes the face view's error tip, such as the speak-louder prompt, by replacing
 * it with an empty string.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

public class ClearErrorTipTask implements Runnable {

    public final WillExpressionFragment owner;

    public ClearErrorTipTask(WillExpressionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.faceView.onUpdateErrorTip("");
    }
}
