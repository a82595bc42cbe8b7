/*
 * Starts a recording session. It first starts audio encoding on the recorder's VideoEncoder, then
 * creates an MPEG-4 muxer and an H.264 encoder for the configured size and bitrate. call reports
 * only whether audio started. startEncoding takes the first platform encoder that supports
 * video/avc with one of the listed color formats and configures and starts without error. It
 * stores the codec, color format, frame size and YUV buffers on the encoder and its static fields,
 * which EncoderOutputTask reads on each step.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.tencent.cloud.huiyansdkface.facelight.common.RotateSetting;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.VideoConfig;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.VideoEncoder;

import java.io.File;
import java.util.concurrent.Callable;

public class StartEncodeTask implements Callable<Boolean> {

    private static final String TAG = "WillVideoEncoder";

    public final VideoAudioRecorder recorder;

    public StartEncodeTask(VideoAudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public Boolean call() throws Exception {
        // The audio start result decides everything: video is only tried if it succeeds, and it is
        // the value call returns.
        boolean audioStarted = recorder.videoEncoder.startAudioEncoding(true, recorder.config.audioBitrate,
                recorder.config.audioFrequency, recorder.config.fps);
        if (audioStarted) {
            boolean videoStarted = startEncoding(recorder.videoEncoder, recorder.config, new File(recorder.outputPath));
            if (videoStarted) {
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The outcome of the video start does not change the result.
        return audioStarted;
    }

    // 创建混合器并启动H.264视频编码器；只有第一次创建混合器失败时返回false
    private boolean startEncoding(VideoEncoder encoder, VideoConfig config, File file) {
        int width = config.width;
        int height = config.height;
        int encodeMode = config.encodeMode;
        int bitrate = config.bitrate;
        try {
            // Any earlier file at the output path is removed first. A muxer is only created when
            // the encoder has none, so a reused encoder keeps its existing muxer.
            file.delete();
            String path = file.getCanonicalPath();
            if (encoder.muxer == null) {
                encoder.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        WLogger.d(TAG, "startEncoding:" + width + "," + height + ",bitrate=" + bitrate);
        // With encoding disabled, only the muxer is set up and the method reports success.
        if (!encoder.encodeEnabled) {
            return true;
        }
        VideoEncoder.frameWidth = width;
        VideoEncoder.frameHeight = height;
        encoder.encodeMode = encodeMode;
        // A YUV 4:2:0 frame takes 12 bits per pixel. For example, 640x480 gives 460800 bytes for
        // each of the three work buffers.
        int frameSize = width * height * 3 / 2;
        encoder.yuvBuffer = new byte[frameSize];
        encoder.tempYuvBuffer = new byte[frameSize];
        encoder.outYuvBuffer = new byte[frameSize];
        encoder.outputFile = file;
        try {
            String path = file.getCanonicalPath();
            WLogger.d(TAG, "new MediaMuxer");
            if (encoder.muxer == null) {
                encoder.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        int rotate = RotateSetting.getRotate();
        int videoWidth = VideoEncoder.frameWidth;
        int videoHeight = VideoEncoder.frameHeight;
        // 这些旋转方向下宽高互换
        if (rotate == 5 || rotate == 6 || rotate == 7 || rotate == 8) {
            int temp = videoHeight;
            videoHeight = videoWidth;
            videoWidth = temp;
        }
        WLogger.d(TAG, "selectCodec");
        // Walks every codec on the device. A failure at any level moves on to the next color
        // format or codec instead of giving up.
        int codecCount = MediaCodecList.getCodecCount();
        for (int codecIndex = 0; codecIndex < codecCount; codecIndex++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecIndex);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] supportedTypes = codecInfo.getSupportedTypes();
            for (String type : supportedTypes) {
                if (!type.equalsIgnoreCase("video/avc")) {
                    continue;
                }
                WLogger.i(TAG, "found codec: " + codecInfo.getName());
                MediaCodecInfo.CodecCapabilities capabilities;
                try {
                    capabilities = codecInfo.getCapabilitiesForType("video/avc");
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                if (capabilities == null || capabilities.colorFormats == null) {
                    continue;
                }
                for (int colorFormat : capabilities.colorFormats) {
                    WLogger.d(TAG, "found colorformat: " + colorFormat);
                    // 支持的YUV420颜色格式
                    boolean supported = colorFormat == 39 || colorFormat == 2130706688
                            || colorFormat == 19 || colorFormat == 20 || colorFormat == 21;
                    if (!supported) {
                        continue;
                    }
                    // The color format is stored before the codec is created, so it stays set from
                    // the last attempt even when that attempt fails.
                    encoder.colorFormat = colorFormat;
                    try {
                        encoder.videoCodec = MediaCodec.createByCodecName(codecInfo.getName());
                        WLogger.d(TAG, "Create videoEncoder createByCodecName");
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    try {
                        // Frame rate is fixed at 25 and the key frame interval at 1 second,
                        // independent of config.fps.
                        MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoder.colorFormat);
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                        encoder.videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        encoder.videoCodec.start();
                        // encoding is set only after a successful start. EncoderOutputTask returns
                        // at once while it is false.
                        encoder.encoding = true;
                        return true;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // A codec that failed to configure or start is stopped, released and
                        // cleared before the next candidate is tried.
                        MediaCodec codec = encoder.videoCodec;
                        if (codec != null) {
                            try {
                                codec.stop();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            try {
                                encoder.videoCodec.release();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            encoder.videoCodec = null;
                        }
                    }
                }
            }
        }
        // When no candidate works, encoding stays false and true is still returned, so later
        // encode steps do nothing.
        WLogger.e(TAG, "Failed to start video encoding");
        return true;
    }
}
