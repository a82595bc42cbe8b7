/*
 * Coordinates audio and video capture around a shared VideoEncoder, a PcmWavEncoder that produces
 * WAV audio, and a VolumeDetector. The volatile flags recordingAudio, audioActive and
 * recordingVideo are changed by the start and stop methods and gate the sample listener and
 * EncoderOutputTask. Audio samples flow from the encoder through audioSampleListener into
 * volumeDetector, whose results reach detectCallback through volumeListener. startAudioDetect
 * attaches the listener only if an encoder exists, so startAudioRecord must run first. Stopping
 * video encoding is submitted to VideoExecutor, so stopEncoding runs there rather than on the
 * caller's thread.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util.VideoExecutor;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.EncoderCallback;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.PcmWavEncoder;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.VideoConfig;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.VideoEncoder;

import java.io.File;
import java.io.IOException;

/**
 * 音视频录制工具
 */
public class VideoAudioRecorder {

    private static final String TAG = "WbVideoAudioRecorder";

    //视频配置
    public VideoConfig config = new VideoConfig();
    //视频编码器
    public VideoEncoder videoEncoder;
    //音频编码器
    public PcmWavEncoder pcmRecorder;
    //音量检测器
    public VolumeDetector volumeDetector;
    //视频保存路径
    public String outputPath;

    //音量检测监听器
    public VolumeDetector.DetectListener volumeListener = new VolumeDetector.DetectListener() {
        // Results are forwarded only after startAudioDetect has set a callback; before that they
        // are dropped.
        public void onDetect(double decibel, double db, double averageDecibel, double averageDb,
                int state) {
            if (detectCallback != null) {
                detectCallback.onDetect(decibel, db, averageDecibel, averageDb, state);
            }
        }
    };
    //音量检测是否进行中
    public volatile boolean audioActive;
    //音量检测回调
    public EncoderCallback detectCallback;
    //音频回调采样
    public VideoEncoder.AudioVolumeListener audioSampleListener = new VideoEncoder.AudioVolumeListener() {
        public void onAudioSample(short[] srcShorts) {
            // Samples reach the detector only while both audio recording and detection are active.
            if (recordingAudio && audioActive) {
                volumeDetector.detect(null, srcShorts);
            }
        }
    };

    //视频是否正在录制
    public volatile boolean recordingVideo;
    //音频是否正在录制
    public volatile boolean recordingAudio;

    //取消录制
    public void cancelRecord() {
        WLogger.i(TAG, "cancelRecord");
        // Both flags are cleared first, so the sample listener stops forwarding before the
        // recorders are torn down.
        recordingAudio = false;
        audioActive = false;
        if (pcmRecorder != null) {
            if (pcmRecorder.pcmBuffer != null) {
                try {
                    pcmRecorder.pcmBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                pcmRecorder.pcmBuffer = null;
            }
            pcmRecorder = null;
        }
        if (volumeDetector != null) {
            // Marks the detector finished and resets its round and phase to 0.
            volumeDetector.finished = true;
            volumeDetector.round = 0;
            volumeDetector.recording = true;
            volumeDetector.phase = 0;
        }
        if (videoEncoder != null) {
            WLogger.i("WillVideoEncoder", "stopAudioRecord");
            videoEncoder.volumeListener = null;
            videoEncoder.audioStopped = true;
            // recordingVideo is cleared before the stop is submitted. Pending encode steps then
            // return at once, and a second cancel does not submit another stop.
            if (recordingVideo) {
                //取消录制，停止视频编码
                recordingVideo = false;
                VideoExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        WLogger.d(TAG, "cancelRecord singleVideoEncodeThreadExecutor run");
                        videoEncoder.stopEncoding(false);
                    }
                });
            } else {
                WLogger.d(TAG, "isRecordingVideo false,no more stop video encode");
            }
        } else {
            WLogger.d(TAG, "cancelRecord video Encoder =null");
        }
        VideoExecutor.logQueueStatus();
    }

    //递归删除目录下的文件
    public final void deleteRecursively(File file) {
        // Deletes the contents under the directory, recursing into subdirectories before deleting
        // them; the directory itself is kept. listFiles returns null for a non-directory, so such
        // a file is left alone.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteRecursively(f);
                } else if (!f.exists()) {
                    continue;
                }
                try {
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //开始音频录制
    public boolean startAudioRecord() {
        WLogger.i(TAG, "startAudioRecord");
        //启动视频编码器录音
        if (videoEncoder == null) {
            // An existing encoder is reused; a new one is only made, and its audio started, when
            // none exists.
            videoEncoder = new VideoEncoder(true);
            boolean result = videoEncoder.startAudioEncoding(false, config.audioBitrate,
                    config.audioFrequency, config.fps);
            if (!result) {
                // Dropped, so a later call starts audio again.
                videoEncoder = null;
                return false;
            }
        } else {
            WLogger.i(TAG, "startAudioRecord videoEncoder != null");
        }
        //新建pcm编码器录音
        if (pcmRecorder == null) {
            WLogger.i(TAG, "startAudioRecord pcmFileRecorder == null");
            // An existing PCM recorder is kept, so a repeated start continues the same buffer.
            pcmRecorder = new PcmWavEncoder(true, config);
        }
        // The flag is set only once both the encoder and the PCM recorder exist.
        recordingAudio = true;
        return true;
    }

    //停止音频录制
    public String stopAudioRecord() {
        // Returns the base64 WAV of the captured PCM, or an empty string when there is no
        // recorder. It then closes and drops the buffer and recorder, so the next start creates
        // fresh ones.
        recordingAudio = false;
        audioActive = false;
        String base64 = "";
        if (pcmRecorder != null) {
            base64 = pcmRecorder.encodeBase64Wav();
            if (pcmRecorder.pcmBuffer != null) {
                try {
                    pcmRecorder.pcmBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                pcmRecorder.pcmBuffer = null;
            }
            pcmRecorder = null;
        }
        return base64;
    }

    //停止音频录制
    public String stopVideoRecord() {
        // Stops audio capture and returns the WAV as base64, but keeps the PCM recorder and its
        // buffer and leaves recordingVideo unchanged.
        recordingAudio = false;
        audioActive = false;
        if (videoEncoder != null) {
            WLogger.i("WillVideoEncoder", "stopAudioRecord");
            videoEncoder.volumeListener = null;
            videoEncoder.audioStopped = true;
        }
        String base64 = "";
        if (pcmRecorder != null) {
            base64 = pcmRecorder.encodeBase64Wav();
        }
        return base64;
    }

    //开始音量检测
    public void startAudioDetect(double vicThreshold, long videoFrameMillingRecStart, long videoFrameMillingRecEnd, boolean detectTimerEnabled, EncoderCallback callback) {
        // Each call replaces the detector with a new one started at the current time, so earlier
        // detection state is discarded.
        WLogger.i(TAG, "startAudioDetected：" + vicThreshold);
        detectCallback = callback;
        if (videoEncoder != null) {
            WLogger.i(TAG, "startAudioDetected：videoEncoder != null");
            videoEncoder.volumeListener = audioSampleListener;
        }
        volumeDetector = new VolumeDetector(vicThreshold, videoFrameMillingRecStart, videoFrameMillingRecEnd, detectTimerEnabled,
                volumeListener);
        WLogger.d("VolumeDetector", "start");
        volumeDetector.startTime = System.currentTimeMillis();
        volumeDetector.finished = false;
        volumeDetector.recording = true;
        volumeDetector.triggered = false;
        volumeDetector.active = true;
        audioActive = true;
    }

    /**
     * Returns the value it set, so a call can be used inside an expression.
     */
    public static boolean setRecordingVideo(VideoAudioRecorder recorder, boolean recording) {
        recorder.recordingVideo = recording;
        return recording;
    }

    //停止视频录制
    public void stopRecordVideo() {
        WLogger.i(TAG, "stopRecordVideo");
        // The flag is cleared at once so encode steps stop. videoEncoder is read when the
        // submitted task runs, not at submission, hence the null check inside it.
        setRecordingVideo(this, false);
        VideoExecutor.submit(new Runnable() {
            @Override
            public void run() {
                WLogger.d(TAG, "stopWork singleVideoEncodeThreadExecutor run");
                VideoEncoder encoder = videoEncoder;
                if (encoder != null) {
                    encoder.stopEncoding(true);
                } else {
                    WLogger.d(TAG, "stopWork video Encoder =null");
                }
            }
        });
    }
}
