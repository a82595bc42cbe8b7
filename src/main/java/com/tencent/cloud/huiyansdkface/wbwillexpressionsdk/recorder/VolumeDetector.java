/*
 * Holds the voice-activity detection settings and progress, and ends detection only once, through
 * finishDetect. Finishing resets the owning AudioRecorder's detector state and stops the
 * fragment's recording: video for will type "0", otherwise audio and then the whole record. The
 * recording result is then passed to the fragment. The listener must be an
 * AudioRecorder.DetectCallback whose recorder's record listener is a WillExpressionFragment.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.WillExpressionFragment;

/**
 * 语音活动检测(VAD)的状态
 */
public class VolumeDetector {

    private static final String TAG = "VolumeDetector";

    public double threshold;

    /**
     * Volatile so a write from one thread is seen by threads that read the timeout later.
     */
    public volatile long timeoutMs;
    public long durationMs;
    public boolean stopOnSilence;

    public boolean recording = true;
    public boolean answering = true;
    public boolean autoEnd = false;

    public boolean finished = false;
    public DetectListener listener;
    public int vadResult = 0;

    public long lastTime;
    public long startTime;
    public int round;
    public int phase;

    public VolumeDetector(double th, long timeoutMs, long durationMs,
                          boolean stopOnSilence, DetectListener listener) {
        //自定义参数
        this.threshold = th;
        this.timeoutMs = timeoutMs;
        this.durationMs = durationMs;
        this.stopOnSilence = stopOnSilence;
        this.listener = listener;
    }

    public interface DetectListener {
    }

    /**
     * 结束VAD检测，重置录制状态并通知界面
     * @param detectResult 检测结果
     */
    public void finishDetect(int detectResult) {
        // finished is set before any listener work, so a second call only logs a warning.
        if (!finished) {
            WLogger.i(TAG, "detect finish:" + detectResult);
            finished = true;
            vadResult = detectResult;
            DetectListener listener = this.listener;
            // If the listener is null on the first call, detection is marked finished without
            // touching the recorder or fragment, and later calls cannot redo that work.
            if (listener != null) {
                AudioRecorder recorder = ((AudioRecorder.DetectCallback) listener).outer;
                // Resets round and phase to 0 and recording to true on the recorder's detector,
                // while leaving finished true so that detector stays ended.
                VolumeDetector detector = recorder.volumeDetector;
                detector.finished = true;
                detector.round = 0;
                detector.recording = true;
                detector.phase = 0;
                WillExpressionFragment fragment = (WillExpressionFragment) recorder.recordListener;
                WLogger.d(WillExpressionFragment.TAG,
                        "onVolumeDetectFinished onVadFinished:" + detectResult + " index=" + fragment.questionIndex);
                KycWaSDK.getInstance().trackCustomKVEvent(fragment.context, "willpage_record_answer_end", null, null);
                String recordResult;
                if ("0".equals(fragment.willType)) {
                    recordResult = fragment.willRecorder.stopVideoRecord();
                } else {
                    // Audio recording is stopped only while the flag shows it running; the result
                    // used is the one from stopRecord.
                    if (fragment.audioRecording) {
                        fragment.willRecorder.stopAudioRecord();
                    }
                    recordResult = fragment.willRecorder.stopRecord();
                }
                fragment.onAnswerFinished(recordResult);
                // Dropping the listener also releases the references it holds to the recorder and,
                // through it, the fragment.
                this.listener = null;
            }
        } else {
            WLogger.w(TAG, "already finish detect!");
        }
    }

}
