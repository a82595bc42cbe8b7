/*
 * Records microphone audio into an MP4 through MediaCodec and MediaMuxer, and converts NV21 camera
 * frames into the target color format for the video codec. startAudioEncoding configures an AAC
 * encoder and an AudioRecord, then starts two threads: AudioCaptureTask fills audioFrameQueue, and
 * an encoder thread drains it into the codec and writes encoded samples to the muxer. addTrack,
 * guarded by muxerLock, starts the muxer once every expected track is added and makes the earlier
 * caller wait when audio is expected. stopEncoding clears the encoding flag, wakes waiters, joins
 * the encoder thread, releases the codecs and muxer, reports outputFile and resets per-session
 * state. The fields are public and shared across these threads, and muxer must be set before any
 * track is added.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.tencent.cloud.huiyansdkface.facelight.common.RotateSetting;
import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillVideoEncodeFinishCallback;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.record.WeWrapMp4Jni;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class VideoEncoder {
    private static final String TAG = "WillVideoEncoder";
    public static int frameCount = 0;
    public static int frameIndex = 0;
    /**
     * Set in startAudioEncoding before initAudioRecord reads it, so the AudioRecord and the AAC
     * format use the same rate.
     */
    public int audioSampleRate;
    /**
     * Only the encoder thread is kept here for stopEncoding to join; the capture thread is not
     * stored and ends through audioStopped.
     */
    public Thread audioThread;
    public File outputFile;
    /**
     * Must be a VolumeCallback when set, since the capture task casts it.
     */
    public AudioVolumeListener volumeListener;
    /**
     * Must be on the System.nanoTime clock used to stamp audio frames; while it is 0 the audio
     * thread drops every frame as taken before video started.
     */
    public long startTimestamp = 0;
    /**
     * Once true, addTrack ignores further calls until stopEncoding clears it.
     */
    public boolean muxerStarted = false;
    /**
     * Decides whether addTrack needs two tracks or one before it starts the muxer.
     */
    public boolean recordAudio = false;
    /**
     * stopEncoding counts this down at most once, while holding frameLock.
     */
    public CountDownLatch latch = null;
    public final Object frameLock = new Object();
    /**
     * Serializes track registration with teardown, and is also the monitor addTrack waits on until
     * the muxer starts.
     */
    public final Object muxerLock = new Object();
    public WeWrapMp4Jni mp4Jni = new WeWrapMp4Jni();
    public MediaMuxer muxer = null;
    public MediaCodec videoCodec = null;
    public MediaCodec audioCodec = null;
    /**
     * When false, startAudioEncoding returns at once and stopEncoding only sets the stop flags.
     */
    public boolean encodeEnabled = false;
    public int videoFrameCount = 0;
    public int audioFrameCount = 0;
    public int trackCount = 0;
    /**
     * Set by stopEncoding to show that no more frames will come.
     */
    public boolean endOfFrames = false;
    /**
     * Set when the audio codec is configured; after stopEncoding clears it, the next frame the
     * encoder thread takes goes out with the end-of-stream flag.
     */
    public boolean encoding = false;
    /**
     * When true, this ends both the capture loop and the audio encoder loop.
     */
    public boolean audioStopped = false;
    public int targetColorFormat = 21;
    public boolean videoStarted = false;
    public int videoTrackIndex = 0;
    public int audioTrackIndex = 0;
    public AudioRecord audioRecord = null;
    public WbWillVideoEncodeFinishCallback finishCallback = null;
    public ConcurrentLinkedQueue<VideoFrame> videoFrameQueue = new ConcurrentLinkedQueue<>();
    /**
     * Concurrent queues let the capture thread add frames while the encoder thread polls them,
     * without a shared lock.
     */
    public ConcurrentLinkedQueue<AudioFrame> audioFrameQueue = new ConcurrentLinkedQueue<>();
    public int pixelFormat = 0;
    /**
     * convertFrame writes into outputBuffer and returns that same array, so each call overwrites
     * the previous result; stopEncoding sets all three arrays to null.
     */
    public byte[] outputBuffer = null;
    public byte[] outputY = null;
    public byte[] outputUV = null;

    /**
     * Selects which codec a buffer lookup uses and which track index addTrack assigns.
     */
    public enum TrackType {
        VideoType,
        AudioType
    }

    // Rotates the NV21 camera frame by the configured angle and converts it into the encoder's color format.
    public final byte[] convertFrame(int width, int height, byte[] data) {
        // The angle arrives as text, so a non-numeric value makes parseInt throw
        // NumberFormatException to the caller.
        String orientation = Param.getRolateInfo();
        int rotation = Integer.parseInt(orientation);
        // For 90 the Y plane turns a quarter turn counterclockwise: output row r is input column
        // width-1-r read top to bottom. The result is height wide and width tall, which is why
        // NV21ToTarget gets height before width.
        if (rotation == 90) {
            // An NV21 frame holds width*height luma bytes plus half as many interleaved chroma
            // bytes; for example, 640x480 gives 307,200 + 153,600 = 460,800.
            byte[] rotatedData = new byte[((width * height) * 3) / 2];
            int count = 0;
            int chromaRows = height >> 1;
            int ySize = width * height;
            int k = width - 1;
            for (int i = k; i >= 0; i--) {
                for (int j = 0; j < height; j++) {
                    rotatedData[count] = data[(width * j) + i];
                    count++;
                }
            }
            // Chroma is copied in VU pairs, taking pair columns from right to left and each
            // column's rows from top to bottom, so every pair keeps its VU order. With width 4,
            // k=3 copies offsets 2 and 3 of each chroma row, then k=1 copies offsets 0 and 1.
            while (k > 0) {
                for (int row = 0; row < chromaRows; row++) {
                    rotatedData[count++] = data[((width * row) + ySize) + (k - 1)];
                    rotatedData[count++] = data[(width * row) + ySize + k];
                }
                k -= 2;
            }
            this.mp4Jni.NV21ToTarget(rotatedData, this.outputBuffer, height, width, this.targetColorFormat, this.pixelFormat, this.outputY, this.outputUV);
        } else if (rotation != 270) {
            int retRotate = RotateSetting.getRotate();
            byte[] rotatedCameraData = RotateSetting.rotateRawCamDataNew(retRotate, data, width, height);
            if (retRotate != 5 && retRotate != 6 && retRotate != 7 && retRotate != 8) {
                this.mp4Jni.NV21ToTarget(rotatedCameraData, this.outputBuffer, width, height, this.targetColorFormat, this.pixelFormat, this.outputY, this.outputUV);
            } else {
                this.mp4Jni.NV21ToTarget(rotatedCameraData, this.outputBuffer, height, width, this.targetColorFormat, this.pixelFormat, this.outputY, this.outputUV);
            }
        } else {
            // For 270 the Y plane turns a quarter turn clockwise: output row r is input column r
            // read from bottom to top.
            byte[] rotatedData = new byte[((width * height) * 3) / 2];
            int ySize = width * height;
            int count = 0;
            for (int i = 0; i < width; i++) {
                for (int j = height - 1; j >= 0; j--) {
                    rotatedData[count] = data[(width * j) + i];
                    count++;
                }
            }
            int column = width - 1;
            // The chroma plane is filled from its last byte backwards.
            int written = 0;
            // last is the last index of the frame. With even width and height, the backward fill
            // ends exactly at the start of the chroma plane.
            int last = ((ySize * 3) / 2) - 1;
            while (column > 0) {
                for (int row = 0; row < height / 2; row++) {
                    // The U byte at the odd column offset lands at the higher index and its V byte
                    // just before it, so each pair still reads V then U going forward.
                    rotatedData[last - written++] = data[(row * width) + ySize + column];
                    rotatedData[last - written++] = data[((row * width) + ySize) + (column - 1)];
                }
                column -= 2;
            }
            this.mp4Jni.NV21ToTarget(rotatedData, this.outputBuffer, height, width, this.targetColorFormat, this.pixelFormat, this.outputY, this.outputUV);
        }
        return this.outputBuffer;
    }

    /**
     * Returns false when encoding is disabled or the AudioRecord fails to initialize. The AAC
     * encoder is configured here but started only on the encoder thread, and only when
     * isRecordAudio is true.
     */
    public boolean startAudioEncoding(final boolean isRecordAudio, int bitRate, int sampleRate, int audioSrc) {
        if (!this.encodeEnabled) {
            return false;
        }
        WLogger.d(TAG, "startAudioEncoding:bitRate=" + bitRate + ",sampleRate=" + sampleRate + ",audioSrc=" + audioSrc);
        // Set before any track is added, so addTrack waits for both a video and an audio track
        // before starting the muxer, but only when an audio track will come.
        this.recordAudio = isRecordAudio;
        try {
            this.audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            // The format is single-channel AAC at the given rate; max-input-size 16384 leaves room
            // for each 2048-byte captured frame.
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 1);
            format.setInteger("aac-profile", 2);
            format.setInteger("bitrate", bitRate);
            format.setInteger("max-input-size", 16384);
            this.audioSampleRate = sampleRate;
            // The final argument, 1, is MediaCodec's flag for configuring an encoder.
            this.audioCodec.configure(format, null, null, 1);
            this.encoding = true;
            final boolean init = initAudioRecord(audioSrc);
            WLogger.d(TAG, "initAudioRecord() init=" + init + "  isRecordAudio" + isRecordAudio);
            if (!init) {
                this.recordAudio = false;
                return false;
            }
            // The capture thread starts even when isRecordAudio is false, so volume detection and
            // PCM collection still run.
            new Thread(new AudioCaptureTask(this)).start();
            this.audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    WLogger.d(TAG, "initAudioRecord() init=" + init + "  isRecordAudio" + isRecordAudio);
                    if (isRecordAudio) {
                        WLogger.d(TAG, "onAudioStart");
                        try {
                            audioCodec.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            WLogger.e(TAG, "onAudioStart error:" + e.toString());
                            return;
                        }
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        audioStopped = false;
                        while (!audioStopped) {
                            AudioFrame frame = audioFrameQueue.poll();
                            String errorMessage;
                            if (frame == null) {
                                try {
                                    // When the queue is empty the thread sleeps 1 ms and polls
                                    // again; an interrupt is only logged, and the loop goes on.
                                    Thread.sleep(1L);
                                    continue;
                                } catch (InterruptedException e) {
                                    errorMessage = e.getLocalizedMessage();
                                }
                            } else {
                                try {
                                    byte[] data = frame.data;
                                    // Frames captured before startTimestamp is set, or stamped
                                    // earlier than it, are dropped before an input buffer is
                                    // taken, so no buffer is left dequeued.
                                    long startTime = startTimestamp;
                                    if (startTime == 0L) {
                                        WLogger.w(TAG, "video not started!return");
                                        continue;
                                    }
                                    long elapsed = frame.timestamp - startTime;
                                    if (elapsed < 0L) {
                                        WLogger.w(TAG, "video not started!");
                                        continue;
                                    }
                                    // Waits up to 10 ms for an input buffer, since the timeout is
                                    // in microseconds. If none is free the frame is dropped, but
                                    // the output side is still drained once.
                                    int inputIndex = audioCodec.dequeueInputBuffer(10000L);
                                    if (inputIndex >= 0) {
                                        ByteBuffer inputBuffer = getInputBuffer(TrackType.AudioType, inputIndex);
                                        ((Buffer) inputBuffer).clear();
                                        ((Buffer) inputBuffer).limit(data.length);
                                        inputBuffer.put(data);
                                        // Converts nanoseconds to microseconds: a frame stamped
                                        // 1,500,000 ns after startTimestamp gets a presentation
                                        // time of 1500 µs.
                                        long presentationTimeUs = elapsed / 1000L;
                                        if (encoding) {
                                            audioCodec.queueInputBuffer(inputIndex, 0, data.length, presentationTimeUs, 0);
                                        } else {
                                            // This frame carries the end-of-stream flag (4), and
                                            // setting audioStopped makes the loop exit after this
                                            // pass.
                                            WLogger.d(TAG, "End of audio stream");
                                            audioStopped = true;
                                            audioCodec.queueInputBuffer(inputIndex, 0, data.length, presentationTimeUs, 4);
                                        }
                                        audioFrameCount++;
                                    }
                                    // One output buffer at most is drained per frame taken; -1
                                    // means none was ready within 10 ms.
                                    int outputIndex = audioCodec.dequeueOutputBuffer(info, 10000L);
                                    if (outputIndex == -1) {
                                        WLogger.i(TAG,
                                                "获得编码器输出缓存区超时");
                                        continue;
                                    }
                                    // -2 reports the codec's output format, which the muxer track
                                    // needs; addTrack may block this thread until the video track
                                    // is added too.
                                    if (outputIndex == -2) {
                                        WLogger.d(TAG,
                                                "audio INFO_OUTPUT_FORMAT_CHANGED,编码器输出缓存区格式改变，添加音频轨道到混合器");
                                        MediaFormat outputFormat = audioCodec.getOutputFormat();
                                        addTrack(TrackType.AudioType, outputFormat);
                                        continue;
                                    }
                                    if (outputIndex >= 0) {
                                        // Codec config data is not written to the muxer.
                                        if ((info.flags & 2) != 0) {
                                            WLogger.i(TAG,
                                                    "编码数据被消费，audio BufferInfo的size属性置0");
                                            info.size = 0;
                                        }
                                        if (info.size > 0) {
                                            ByteBuffer encodedData = getOutputBuffer(TrackType.AudioType, outputIndex);
                                            if (encodedData != null) {
                                                ((Buffer) encodedData).position(info.offset);
                                                ((Buffer) encodedData).limit(info.offset + info.size);
                                                synchronized (muxer) {
                                                    muxer.writeSampleData(audioTrackIndex, encodedData, info);
                                                }
                                            }
                                        }
                                        // Every dequeued output buffer goes back to the codec,
                                        // including config and empty ones, or the codec would run
                                        // out of output buffers.
                                        audioCodec.releaseOutputBuffer(outputIndex, false);
                                    }
                                    continue;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    errorMessage = e.toString();
                                }
                            }
                            WLogger.e(TAG, errorMessage);
                        }
                        WLogger.d(TAG, "Audio encoder stop");
                    }
                }
            });
            this.audioThread.start();
        } catch (Exception e) {
            WLogger.e(TAG, "startAudioEncoding failed:" + e.toString());
            WLogger.e(TAG, Log.getStackTraceString(e.getCause()));
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Adds a codec's output format as a muxer track and starts the muxer once every expected track
     * is present; calls after the start do nothing. Example with recordAudio true: the video
     * format comes first, so trackCount is 1 and that caller waits. The audio format then makes it
     * 2, starts the muxer, and notifyAll wakes the waiter. wait releases muxerLock, which is what
     * lets the second caller enter.
     */
    public final void addTrack(TrackType type, MediaFormat format) {
        synchronized (this.muxerLock) {
            if (!this.muxerStarted) {
                if (type == TrackType.VideoType) {
                    this.videoTrackIndex = this.muxer.addTrack(format);
                    this.trackCount++;
                }
                if (type == TrackType.AudioType) {
                    this.audioTrackIndex = this.muxer.addTrack(format);
                    this.trackCount++;
                }
                boolean withAudio = this.recordAudio;
                if ((withAudio && this.trackCount >= 2) || (!withAudio && this.trackCount >= 1)) {
                    WLogger.d(TAG, "Media muxer is starting..." + type);
                    this.muxer.start();
                    this.muxerStarted = true;
                    this.muxerLock.notifyAll();
                } else if (withAudio) {
                    try {
                        // An interrupt or the notifyAll in stopEncoding also ends this wait.
                        this.muxerLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Uses the per-index getter on API 21 and later and the older buffer arrays below that; the
     * index must come from the matching codec's dequeue call.
     */
    public final ByteBuffer getInputBuffer(TrackType type, int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            MediaCodec mediaCodec = type == TrackType.VideoType ? this.videoCodec : this.audioCodec;
            return mediaCodec.getInputBuffer(index);
        }
        return type == TrackType.VideoType ? this.videoCodec.getInputBuffers()[index] : this.audioCodec.getInputBuffers()[index];
    }

    /**
     * Uses the same version split as getInputBuffer, for output buffers.
     */
    public final ByteBuffer getOutputBuffer(TrackType type, int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            MediaCodec mediaCodec = type == TrackType.VideoType ? this.videoCodec : this.audioCodec;
            return mediaCodec.getOutputBuffer(index);
        }
        return type == TrackType.VideoType ? this.videoCodec.getOutputBuffers()[index] : this.audioCodec.getOutputBuffers()[index];
    }

    /**
     * The buffer is twice the minimum, capped at 16384 but never below the minimum: a minimum of
     * 3584 gives 7168, 10000 gives 16384, and 20000 stays 20000. The recorder captures mono 16-bit
     * PCM, which matches how the capture task reads sample pairs.
     */
    public final boolean initAudioRecord(int audioSrc) {
        int minAudioSize = AudioRecord.getMinBufferSize(this.audioSampleRate, 16, 2);
        int audioSize = Math.min(16384, minAudioSize * 2);
        if (audioSize < minAudioSize) {
            audioSize = minAudioSize;
        }
        WLogger.i(TAG, "Audio init：minAudioSize=" + minAudioSize + "，bufferSize=" + audioSize);
        // The field is set before the state check, so it holds the recorder even when false is
        // returned.
        AudioRecord audioRecord = new AudioRecord(audioSrc, this.audioSampleRate, 16, 2, audioSize);
        this.audioRecord = audioRecord;
        WLogger.d(TAG, "audioRecord=" + this.audioRecord.toString());
        int audioRecordError = this.audioRecord.getState();
        // Any state other than 1, initialized, counts as failure.
        if (audioRecordError != 1) {
            WLogger.i(TAG, "Audio recorder init failed:" + audioRecordError);
            return false;
        }
        return true;
    }

    /**
     * Declares no methods; AudioCaptureTask casts any listener set here to VolumeCallback.
     */
    public interface AudioVolumeListener {
    }

    /**
     * Ends the session. The encoder thread sends end of stream with its next frame after encoding
     * turns false, and this method waits for that thread before stopping the codecs and muxer.
     * release decides whether finishCallback receives outputFile.
     */
    public void stopEncoding(boolean release) {
        WLogger.i(TAG, "Stopping encoding");
        this.encoding = false;
        // Without an audio track no loop ends the capture, so it is stopped here.
        if (!this.recordAudio) {
            this.audioStopped = true;
        }
        if (!this.encodeEnabled) {
            WLogger.w(TAG, "no need work,quit");
            return;
        }
        // Nothing is torn down unless both the video codec and the muxer exist.
        if (this.videoCodec != null && this.muxer != null) {
            WLogger.i(TAG, "no more frames!");
            this.endOfFrames = true;
            // frameLock is held while the latch is checked and counted down, so its count is not
            // checked and decremented by two threads at the same time.
            synchronized (this.frameLock) {
                CountDownLatch latch = this.latch;
                if (latch != null && latch.getCount() > 0L) {
                    this.latch.countDown();
                }
            }
            WLogger.d(TAG, "release:" + release);
            // The audio thread may wait in addTrack for muxerLock or its notify, so it is woken and
            // joined before this thread takes the lock.
            synchronized (this.muxerLock) {
                this.muxerLock.notifyAll();
            }
            if (this.audioThread != null) {
                try {
                    // The join returns only after the encoder thread leaves its loop, which
                    // happens once it takes another captured frame while encoding is false.
                    this.audioThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Holding muxerLock during teardown keeps addTrack out while the codecs and muxer are
            // stopped.
            synchronized (this.muxerLock) {
                MediaCodec videoCodec = this.videoCodec;
                String videoMessage;
                if (videoCodec != null) {
                    try {
                        // A failed stop is only logged, and release still runs.
                        videoCodec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        WLogger.w(TAG, "videoEncoder stop failed:" + e.toString());
                    }
                    this.videoCodec.release();
                    this.videoCodec = null;
                    videoMessage = "RELEASE Video CODEC";
                } else {
                    videoMessage = "videoEncoder null";
                }
                WLogger.d(TAG, videoMessage);
                String audioMessage;
                if (this.audioCodec != null) {
                    try {
                        // The thread was already joined above, so this join returns at once.
                        this.audioThread.join();
                        this.audioCodec.stop();
                    } catch (Exception e) {
                        WLogger.w(TAG, e.toString());
                        e.printStackTrace();
                    }
                    this.audioCodec.release();
                    this.audioCodec = null;
                    audioMessage = "RELEASE Audio CODEC";
                } else {
                    audioMessage = "audioEncoder null";
                }
                WLogger.d(TAG, audioMessage);
                MediaMuxer muxer = this.muxer;
                String muxerMessage;
                if (muxer != null) {
                    try {
                        muxer.stop();
                        this.muxer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        WLogger.e(TAG, "media muxer stop failed:" + e.getLocalizedMessage());
                    }
                    // The callback runs only when release is true; outputFile is dereferenced
                    // here, so it must be set whenever a callback is present.
                    if (release) {
                        if (this.finishCallback != null) {
                            WLogger.d(TAG, "encoder callback video" + this.outputFile.getAbsolutePath());
                            this.finishCallback.onEncodingComplete(this.outputFile);
                        } else {
                            WLogger.d(TAG, "encoder callback null");
                        }
                    }
                    // These resets let a later session start afresh; with startTimestamp back at
                    // 0, the audio thread drops any frames it is handed.
                    this.muxer = null;
                    this.muxerStarted = false;
                    this.videoStarted = false;
                    this.startTimestamp = 0L;
                    this.videoFrameCount = 0;
                    this.audioFrameCount = 0;
                    this.outputBuffer = null;
                    this.outputY = null;
                    this.outputUV = null;
                    muxerMessage = "RELEASE MUXER";
                } else {
                    muxerMessage = "mediaMuxer null";
                }
                WLogger.d(TAG, muxerMessage);
            }
        } else {
            Log.i(TAG, "Failed to stop encoding since it never started");
        }
    }

    public VideoEncoder(WbWillVideoEncodeFinishCallback callback, boolean encodeEnabled) {
        this.finishCallback = callback;
        this.encodeEnabled = encodeEnabled;
    }

    /**
     * Without a callback, stopEncoding logs that it is null and skips the notice.
     */
    public VideoEncoder(boolean encodeEnabled) {
        this.encodeEnabled = encodeEnabled;
    }

    /**
     * An inner, non-static class, so instances are made through an encoder, as in encoder.new, and
     * keep a reference to that encoder.
     */
    public class VideoFrame {
        public byte[] data;
        public long timestamp = 0;

        public VideoFrame(long timestamp, byte[] data) {
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * In the capture task, data is a fresh copy of the read buffer and timestamp is
     * System.nanoTime at capture.
     */
    public class AudioFrame {
        public byte[] data;
        public long timestamp = 0;

        public AudioFrame(long timestamp, byte[] data) {
            this.timestamp = timestamp;
            this.data = data;
        }
    }
}
