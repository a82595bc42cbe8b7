/*
 * Runs one step of video encoding for the recorder. It takes the next frame from the encoder's
 * queue, converts it and feeds it to the MediaCodec input, then drains at most one output buffer
 * into the muxer. Guards on recorder and encoder flags make a step do nothing once video recording
 * stops, encoding is off, or the frames are used up after the end mark. An empty frame makes the
 * step block on a latch stored in the encoder under frameLock until it is counted down, then poll
 * again. Each muxer write is synchronized on the muxer object.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.VideoEncoder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class EncoderOutputTask implements Runnable {

    private static final String TAG = "WillVideoEncoder";

    public final VideoAudioRecorder recorder;

    public EncoderOutputTask(VideoAudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        // A null encoder or a cleared recordingVideo flag ends the step at once, so stopping the
        // recorder stops further encoding.
        if (recorder.videoEncoder == null || !recorder.recordingVideo) {
            return;
        }
        VideoEncoder videoEncoder = recorder.videoEncoder;
        if (!videoEncoder.encodeEnabled || !videoEncoder.encoding) {
            return;
        }
        // Once endOfFrames is set, frames still queued keep being encoded; only an empty queue
        // ends the step.
        if (videoEncoder.endOfFrames) {
            if (videoEncoder.videoFrameQueue.size() == 0) {//完成录制的时候，所有视频帧已经处理完成
                return;
            }
        }
        VideoEncoder.VideoFrame frame = videoEncoder.videoFrameQueue.poll();
        byte[] bytes = frame.data;
        if (bytes.length == 0) {
            //空帧时等待下一帧
            CountDownLatch frameLatch;
            // The latch is replaced and published under frameLock, but the await runs outside the
            // lock, so frameLock is not held while waiting; an interrupt is only printed and the
            // step polls anyway.
            synchronized (videoEncoder.frameLock) {
                frameLatch = videoEncoder.latch = new CountDownLatch(1);
            }
            try {
                frameLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            frame = videoEncoder.videoFrameQueue.poll();
            bytes = frame.data;
        }
        if (bytes != null) {
            try {
                // Uses the static frame size that StartEncodeTask stored before the codec was
                // started.
                bytes = videoEncoder.convertFrame(VideoEncoder.frameWidth, VideoEncoder.frameHeight, bytes);

                // Waits up to 10000 microseconds for an input buffer; if none comes back, the
                // frame is dropped but the output drain below still runs.
                int inputIndex = videoEncoder.videoCodec.dequeueInputBuffer(10000);
                // The start timestamp is taken from the first frame actually queued, because the
                // counter only grows after a successful queueInputBuffer.
                if (videoEncoder.videoFrameCount == 0) {
                    videoEncoder.startTimestamp = frame.timestamp;
                }
                // Timestamps are divided by 1000 to give microseconds: with a start of 5000000000
                // and a frame at 5040000000 the frame is queued at 40000 µs.
                long presentationTimeUs = (frame.timestamp - videoEncoder.startTimestamp) / 1000L;
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = videoEncoder.getInputBuffer(VideoEncoder.TrackType.VideoType, inputIndex);
                    inputBuffer.clear();
                    inputBuffer.put(bytes);
                    videoEncoder.videoCodec.queueInputBuffer(inputIndex, 0, bytes.length, presentationTimeUs, 0);
                    videoEncoder.videoFrameCount++;
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Only one output buffer is drained per step, again with a 10 ms wait.
                int outputIndex = videoEncoder.videoCodec.dequeueOutputBuffer(bufferInfo, 10000);
                // The video track is added to the muxer only on the format change.
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    WLogger.e(TAG, "video No output from encoder available," + "获得编码器输出缓存区超时");
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newOutputFormat = videoEncoder.videoCodec.getOutputFormat();
                    videoEncoder.addTrack(VideoEncoder.TrackType.VideoType, newOutputFormat);
                    WLogger.i(TAG, "编码器输出缓存区格式改变，添加视频轨道到混合器");
                } else if (outputIndex >= 0) {
                    if (outputIndex >= 0) {
                        ByteBuffer encoderOutputBuffer = videoEncoder.getOutputBuffer(VideoEncoder.TrackType.VideoType, outputIndex);
                        if (encoderOutputBuffer == null) {
                            WLogger.e(TAG,
                                    "encoderOutputBuffer " + outputIndex + " was null");
                        } else {
                            // Restricts the buffer to the valid sample range given by the codec,
                            // so writeSampleData reads only this sample.
                            encoderOutputBuffer.position(bufferInfo.offset);
                            encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            // Reads the H.264 NAL unit type from the low 5 bits of byte 4, the
                            // header right after a 4-byte start code: 7 is SPS, 8 is PPS, 5 is an
                            // IDR key frame.
                            int nalu = encoderOutputBuffer.get(4) & 0x1f;
                            String model = Param.getDeviceModel();
                            model = TextUtils.isEmpty(model) ? "" : model;
                            // On devices whose model string contains "Pixel", every output buffer
                            // is written without NAL filtering; a null model is treated as empty.
                            if (model.contains("Pixel")) {
                                synchronized (videoEncoder.muxer) {
                                    videoEncoder.muxer.writeSampleData(videoEncoder.videoTrackIndex, encoderOutputBuffer, bufferInfo);
                                }
                            } else {
                                // On other devices SPS and PPS are skipped, an IDR frame is
                                // written and sets videoStarted, and ordinary frames are written
                                // only after that, so the file begins on a key frame.
                                if (nalu == 7 || nalu == 8) {
                                    //忽略PPS帧和SPS帧
                                    WLogger.i(TAG, "------PPS、SPS帧(非图像数据)，忽略-------");
                                } else if (nalu == 5) {
                                    //写入第一帧数据（关键帧数据）
                                    synchronized (videoEncoder.muxer) {
                                        videoEncoder.muxer.writeSampleData(videoEncoder.videoTrackIndex, encoderOutputBuffer, bufferInfo);
                                    }
                                    videoEncoder.videoStarted = true;
                                } else {
                                    //写入普通帧（图像数据）
                                    if (videoEncoder.videoStarted) {
                                        synchronized (videoEncoder.muxer) {
                                            videoEncoder.muxer.writeSampleData(videoEncoder.videoTrackIndex, encoderOutputBuffer, bufferInfo);
                                        }
                                    }
                                }
                            }
                        }
                        // The buffer is handed back to the codec in every non-negative branch,
                        // even when the buffer was null, so output buffers are not held.
                        videoEncoder.videoCodec.releaseOutputBuffer(outputIndex, false);
                    }
                } else {
                    WLogger.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + outputIndex);
                }
            } catch (Exception e) {
                // Any failure is caught, and the stack trace is captured as text for WLogger. The
                // step then returns normally, so the executor keeps running later steps.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString();
                try {
                    sw.close();
                    pw.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                WLogger.e(TAG, sStackTrace);
                e.printStackTrace();
            }
        }
    }
}
