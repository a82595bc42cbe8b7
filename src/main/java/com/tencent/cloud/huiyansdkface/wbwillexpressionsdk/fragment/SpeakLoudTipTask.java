/*
 * Runnable that shows the speak-louder prompt as the face view's error tip; ClearErrorTipTask
 * removes it again.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

// 音量显示：请大声说话 提示任务
public class SpeakLoudTipTask implements Runnable {

    public final WillExpressionFragment owner;

    public SpeakLoudTipTask(WillExpressionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.faceView.onUpdateErrorTip("请大声说话");
    }
}
