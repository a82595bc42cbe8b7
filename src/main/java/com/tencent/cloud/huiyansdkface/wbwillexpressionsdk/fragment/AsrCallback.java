/*
 * Handles speech-recognition failures for the will-expression fragment by reading and updating the
 * owner fragment's counters, recorder and finish callback. For will type "0", each failure counts
 * as one attempt and ends the current audio capture. A restartable failure then either finishes
 * the flow once attempts exceed the retry limit or asks the host to restart the answer. A
 * non-restartable failure is reported as a native exception.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.asr.BaseCollector;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.VideoEncoder;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.VideoAudioRecorder;

// 文字提取的回调接口
public class AsrCallback implements BaseCollector {

    public final String asrType;

    public final WillExpressionFragment owner;

    public AsrCallback(
            WillExpressionFragment owner,
            String asrType) {
        this.owner = owner;
        this.asrType = asrType;
    }

    @Override
    public void onAsrFail(final boolean isAsrRestart, WbFaceInnerError error) {
        WLogger.d(WillExpressionFragment.TAG, "onAsr onAsrFail " + isAsrRestart + " error=" + error.desc);
        WLogger.d(WillExpressionFragment.TAG, "wbasrcount onAsrFail= willCurCount=" + owner.asrCurCount
                + ",  willRetryCount=" + owner.asrRetryCount);
        // Only will type "0" counts attempts. For other types asrCurCount stays unchanged, and the
        // retry check below also requires type "0", so a failure can never finish the flow for
        // them.
        if ("0".equals(owner.willType)) {
            owner.asrCurCount++;
            if (owner.finishCallback != null) {
                owner.finishCallback.onStartAnswer();
            }
            owner.videoRecorder.stopAudioRecord();
            owner.pendingCount = 0;
        }
        if (isAsrRestart) {
            if ("0".equals(owner.willType)
                    && owner.asrCurCount > owner.asrRetryCount) {
                if (owner.recordWillVideo) {
                    owner.videoRecorder.stopRecordVideo();
                }
                owner.videoRecorder.stopVideoRecord();
                String curCount = String.valueOf(owner.asrCurCount);
                // The finish callback is posted to the UI thread rather than called directly from
                // this failure callback.
                ThreadOperate.runOnUiThread(new FinishTask(owner,"1", curCount, null));
            } else {
                VideoAudioRecorder recorder = owner.videoRecorder;
                WLogger.d("WbVideoAudioRecorder", "cancelVideoCallback:" + recorder.videoEncoder);
                VideoEncoder encoder = recorder.videoEncoder;
                if (encoder != null) {
                    // Clearing the encoder's state callback detaches the abandoned recording from
                    // the fragment before the answer restarts.
                    encoder.stateCallback = null;
                }
                if (owner.finishCallback != null) {
                    owner.finishCallback.onAnswerErrorRestart();
                }
            }
        } else {
            if (owner.finishCallback != null) {
                owner.finishCallback.onNativeException(error);
            }
        }
    }
}
