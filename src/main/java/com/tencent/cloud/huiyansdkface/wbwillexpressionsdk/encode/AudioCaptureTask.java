/*
 * Runs on its own thread, reading the encoder's AudioRecord in 2048-byte chunks until the
 * encoder's audioStopped flag is set, then stopping and releasing the recorder. Each chunk is
 * copied into an AudioFrame stamped with System.nanoTime and added to audioFrameQueue, where the
 * audio encoding thread of VideoEncoder polls it. When a volume listener is set, the same chunk
 * also drives the recorder's loudness check. That check updates the WaveView bars, runs the
 * VolumeDetector's timeout and mute counting, and posts tip tasks to the fragment on the UI
 * thread. It may also append the raw bytes to the recorder's PCM stream.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.VolumeDetector;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.WbVideoAudioRecorder;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.WbVideoAudioRecorder.AnswerStepCallback;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.WbVideoAudioRecorder.VolumeCallback;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.ClearErrorTipTask;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.SpeakLoudTipTask;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.WillExpressionFragment;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.ui.widget.WaveView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads PCM data from the encoder's AudioRecord, queues it for audio encoding and
 * feeds the volume detection and PCM collection of the recorder.
 */
public class AudioCaptureTask implements Runnable {
    /**
     * The encoder whose audioRecord, stop flag, frame queue and volume listener this task uses;
     * its audioRecord must already exist when run starts.
     */
    public final VideoEncoder encoder;

    public AudioCaptureTask(VideoEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void run() {
        // One read buffer is reused for every chunk, which is why each queued frame gets its own
        // copy below.
        byte[] buffer = new byte[2048];
        WLogger.d("WillVideoEncoder", "start audio recording");
        encoder.audioRecord.startRecording();
        WLogger.d("WillVideoEncoder", "start audio recording end");
        // The loop ends only when audioStopped becomes true, either through stopEncoding when no
        // audio track is recorded or through the encoder thread after it sends end of stream.
        while (true) {
            VideoEncoder videoEncoder = encoder;
            if (videoEncoder.audioStopped) {
                break;
            }
            // Reads that return zero or an error code are skipped without waiting, and the loop
            // reads again.
            if (videoEncoder.audioRecord.read(buffer, 0, 2048) > 0) {
                long nanoTime = System.nanoTime();
                WLogger.d("WillVideoEncoder", "audio data:" + nanoTime);
                // A clone is queued because the next read overwrites buffer before the encoder
                // thread may have taken this frame. The encoder subtracts startTimestamp from this
                // nanoTime stamp and divides by 1000, so both values must come from the same
                // clock.
                VideoEncoder.AudioFrame frame = encoder.new AudioFrame(nanoTime, buffer.clone());
                encoder.audioFrameQueue.add(frame);
                VideoEncoder.AudioVolumeListener listener = encoder.volumeListener;
                if (listener != null) {
                    // The listener is cast to VolumeCallback, so any other AudioVolumeListener
                    // type makes this throw ClassCastException on the capture thread.
                    VolumeCallback volumeCallback = (VolumeCallback) listener;
                    WbVideoAudioRecorder recorder = volumeCallback.this$0;
                    WLogger.d("WbVideoAudioRecorder", "声音源数据 " + recorder.detectVolume);
                    if (recorder.detectVolume) {
                        // Mean amplitude of the 16-bit little-endian samples, in decibels.
                        double sum = 0.0;
                        for (int i = 0; i < 2048; i += 2) {
                            // Two bytes form one sample, low byte first, so the loop covers 1024
                            // samples.
                            int sample = (buffer[i] & 0xff) + ((buffer[i + 1] & 0xff) << 8);
                            if (sample >= 32768) {
                                // Values with the high bit set are negative in 16-bit form and are
                                // folded to a magnitude: 0xFFFF gives 0 and 0x8000 gives 32767.
                                sample = 65535 - sample;
                            }
                            sum += (double) Math.abs(sample);
                        }
                        // The sum is divided by 4096 in all. Example: 1024 samples of magnitude
                        // 1000 give 1,024,000 / 4096 = 250, and 10 * log10(251) ≈ 23.99. The +1
                        // keeps silence at 0 instead of negative infinity.
                        double volume = Math.log10(sum / 2048 / 2.0 + 1.0) * 10.0;
                        WillExpressionFragment fragment = (WillExpressionFragment) recorder.recordListener;
                        WLogger.d(WillExpressionFragment.TAG, "onVolume:" + volume);
                        WaveView view = fragment.waveView;
                        // The volume is truncated before scaling, so 23.99 gives 23 / 28 ≈ 0.82;
                        // any volume of 28 or more is capped to 1 just below.
                        float ratio = (int) volume / 28.0F;
                        view.volumeRatio = ratio;
                        if (ratio > 1.0F) {
                            ratio = 1.0F;
                        }
                        view.volumeRatio = ratio;
                        // The heights are rewritten while holding the view's monitor, because this
                        // code runs on the capture thread rather than the UI thread.
                        synchronized (view) {
                            int minHeight = view.minHeight;
                            // Bars whose base height is below the threshold grow by the factor 1 +
                            // ratio, and the others keep their base height. Example: minHeight 10,
                            // maxHeight 50 and ratio 0.5 give a threshold of 30, so a base height
                            // of 20 becomes 30 while 40 stays 40.
                            int threshold = minHeight + Math.round(view.volumeRatio * (view.maxHeight - minHeight));
                            for (int i = 0; i < view.lineHeights.size(); i++) {
                                int height = view.originHeights[i];
                                if (height < threshold) {
                                    height = (int) (height * (view.volumeRatio + 1.0F));
                                }
                                view.lineHeights.set(i, height);
                            }
                        }
                        // postInvalidate requests a redraw from a non-UI thread.
                        view.postInvalidate();
                        VolumeDetector detector = recorder.volumeDetector;
                        // When maxDetectTime is positive and that many milliseconds have passed
                        // since startTime, detection finishes with code 1 and the mute counting is
                        // skipped for this chunk.
                        long elapsed = System.currentTimeMillis() - detector.startTime;
                        if (!detector.isStopped && detector.maxDetectTime > 0L && elapsed >= detector.maxDetectTime) {
                            detector.finishDetect(1);
                        } else {
                            // The same volume is counted three times, so while the detector runs
                            // each chunk advances sampleCount by three; the loop stops as soon as
                            // isStopped is set, for example by finishDetect.
                            for (int i = 0; i < 3 && !detector.isStopped; i++) {
                                // Samples are judged in groups of three; two quiet ones mean mute.
                                int phase = ++detector.sampleCount % 3;
                                if (phase == 1) {
                                    detector.lowVolumeCount = 0;
                                }
                                // A volume below volumeThreshold counts as quiet.
                                if (!(volume >= detector.volumeThreshold)) {
                                    detector.lowVolumeCount++;
                                }
                                // Phase 0 closes a group: two or more quiet counts mark mute, and
                                // fewer mark voice.
                                if (phase == 0) {
                                    if (detector.lowVolumeCount >= 2) {
                                        WLogger.d("VolumeDetector", "isMute==true");
                                        // Entering mute records when the silence began; staying
                                        // mute checks how long it has lasted.
                                        if (!detector.isMute) {
                                            detector.muteStartTime = System.currentTimeMillis();
                                        } else {
                                            // resetMuteStart restarts the silence clock once and
                                            // is then cleared.
                                            if (detector.resetMuteStart) {
                                                detector.muteStartTime = System.currentTimeMillis();
                                                detector.resetMuteStart = false;
                                            }
                                            if (detector.muteCheckEnabled) {
                                                long muteTime = System.currentTimeMillis() - detector.muteStartTime;
                                                // Detection ends with code 2 only if mute checking
                                                // is enabled, voice was heard earlier, and the
                                                // silence has lasted longer than muteTimeout
                                                // milliseconds.
                                                if (detector.hasVoice && muteTime > detector.muteTimeout) {
                                                    detector.finishDetect(2);
                                                }
                                            }
                                        }
                                        detector.isMute = true;
                                    } else {
                                        WLogger.d("VolumeDetector", "isMute==false");
                                        detector.isMute = false;
                                        // Setting hasVoice here is what arms the mute timeout
                                        // above.
                                        detector.hasVoice = true;
                                    }
                                    boolean isMute = detector.isMute;
                                    // The listener hears the mute state after every completed
                                    // group, not only when it changes, so the tip tasks below can
                                    // be posted again and again.
                                    VolumeDetector.VolumeChangeListener changeListener = detector.volumeChangeListener;
                                    if (changeListener != null) {
                                        // The casts need the listener to be an AnswerStepCallback
                                        // whose recorder's recordListener is a
                                        // WillExpressionFragment; otherwise they throw.
                                        WillExpressionFragment expressionFragment = (WillExpressionFragment) ((AnswerStepCallback) changeListener).this$0.recordListener;
                                        String tag = WillExpressionFragment.TAG;
                                        WLogger.d(tag, "onVolumeChanged:" + isMute);
                                        if (isMute) {
                                            // The speak-louder tip is posted only while the
                                            // fragment has not yet detected any voice.
                                            if (!expressionFragment.hasDetectedVoice) {
                                                ThreadOperate.runOnUiThread(new SpeakLoudTipTask(expressionFragment));
                                            }
                                        } else {
                                            // Voice clears the error tip on the UI thread and
                                            // cancels the fragment's mute countdown if one is set.
                                            ThreadOperate.runOnUiThread(new ClearErrorTipTask(expressionFragment));
                                            CloudFaceCountDownTimer muteTimer = expressionFragment.muteCountDownTimer;
                                            if (muteTimer != null) {
                                                muteTimer.cancel();
                                                expressionFragment.muteCountDownTimer = null;
                                                WLogger.d(tag, "detect voice,cancel mute cdt!");
                                            }
                                            if (!expressionFragment.hasDetectedVoice) {
                                                expressionFragment.hasDetectedVoice = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Raw PCM is appended only while recordPcm is set; the stream is created on
                    // first use and keeps growing for as long as capture runs.
                    if (recorder.recordPcm) {
                        PcmDataCollector collector = recorder.pcmCollector;
                        if (collector.pcmStream == null) {
                            collector.pcmStream = new ByteArrayOutputStream();
                        }
                        try {
                            collector.pcmStream.write(buffer);
                        } catch (IOException e) {
                            // A write failure is only printed, and capture goes on.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // After the loop the recorder is stopped, released and cleared, so running this task again
        // on the same encoder needs a new initAudioRecord first.
        WLogger.d("WillVideoEncoder", "Audio push last buffer");
        encoder.audioRecord.stop();
        encoder.audioRecord.release();
        encoder.audioRecord = null;
    }
}
