/*
 * Runs one intention-confirmation page inside a parent face view: it shows a 3-2-1 countdown, then
 * presents each question text, highlights it one character at a time with automatic line
 * scrolling, and either plays the question's base64 audio or, for will type "3", has the user read
 * it aloud. The spoken answer is recorded with volume detection and then either finished directly
 * or sent for speech recognition, while a video recording and a one-time screenshot composite may
 * run alongside. willParam and the callbacks must be set before onCreate, because unpackBundle
 * copies every setting from them into public fields that the handlers, timers and static helpers
 * then share. Timer tasks post messages from their timer threads to the two handlers, which do all
 * view work. onStop cancels the pending timers, the recognition request and the recording, and
 * puts the audio routing and volume back.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.media.AudioDeviceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.cloud.huiyansdkface.facelight.common.CloudFaceCountDownTimer;
import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.common.WbThreadFactory;
import com.tencent.cloud.huiyansdkface.facelight.common.WbTimer;
import com.tencent.cloud.huiyansdkface.facelight.net.model.WbFaceWillContent;
import com.tencent.cloud.huiyansdkface.facelight.provider.FaceView;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillActDetectListener;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillFinishCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillProcessCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillVideoEncodeFinishCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WillParam;
import com.tencent.cloud.huiyansdkface.facelivesdk.R;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.config.WbWillUiTips;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.ui.widget.WaveView;
import com.calledor.android.asm.PrivateInfoHandler;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.EncoderCallback;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.EncodeStateCallback;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.VideoConfig;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.VideoEncoder;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.VolumeChangeObserver;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.VideoAudioRecorder;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.AudioPlayer;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.StartEncodeTask;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.EncodeJob;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.PlayErrorListener;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder.PlayCompletionListener;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.asr.AsrUploader;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util.BitmapUtils;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util.VideoExecutor;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util.CallableResultPoster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Receives encoder callbacks and volume changes; the volume observer gets this fragment as its
 * listener in onCreate and again in each onResume, because onPause clears it.
 */
public class WillExpressionFragment extends Fragment implements EncoderCallback, VolumeChangeObserver.VolumeListener {

    public static final String TAG;
    /**
     * Chooses what an expired answer countdown does for will type "2": 0 retries the first nod, 1
     * asks the finish callback to restart the confirmation, and 2 ends the upload and finishes.
     */
    public int nodMode;
    public float pageTop;
    /**
     * Number of first-nod retries already made; the answer countdown compares it against
     * nodRetryCount before starting another try.
     */
    public int nodCurCount;
    public float borderTop;
    public int nodRetryCount;
    /**
     * Multiplies the fixed circle sizes in composePreviewBitmap, so a scale of 2 gives a radius of
     * 496 px.
     */
    public float scale;
    public float readSpeed;
    /**
     * Set just before the drawing-cache screenshot task is submitted to bitmapExecutor.
     */
    public boolean bitmapScreenshotting;
    public int readExtraTime;
    /**
     * Drawn into the circle of the composite; composePreviewBitmap needs both this and
     * previewBitmap, or it only logs a warning.
     */
    public Bitmap backgroundBitmap;
    public LinearLayout textAniContainer;
    public Bitmap previewBitmap;
    public TextView expressTextView;
    public boolean bitmapTogetherRunning;
    public RelativeLayout countDownRl;
    /**
     * Base64 result of composePreviewBitmap; stays null until both bitmaps are present and a merge
     * has run.
     */
    public String mergedBitmapBase64;
    public TextView countDownTv;
    public VolumeChangeObserver volumeObserver;
    public RelativeLayout audioRl;
    public boolean earphoneOn;
    public ImageView playingAniView;
    public boolean answerTimerRunning;
    public WaveView waveView;
    public ProgressBar answerProgressBar;
    public CloudFaceCountDownTimer asrSuccessTimer;
    public ProgressBar asrProgressBar;
    public CloudFaceCountDownTimer nodTimeoutTimer;
    public ImageView asrSuccessView;
    /**
     * Set only by selectContent; the text handler and the audio and scroll code all read the
     * question from here.
     */
    public volatile WbFaceWillContent currentContent;
    public TextView topProcessLabel;
    public long asrErrorTipTime;
    public TextView topProcessLabelBg;
    /**
     * Text view height limit: the page's maximum height minus 100 dp when a turn label is shown
     * (type "0" with several contents), or minus 89 dp otherwise.
     */
    public int viewMaxHeight;
    public RelativeLayout expressTextContainer;
    public CloudFaceCountDownTimer countDownTimer;
    public WbTimer screenTimer;
    public boolean stopped;
    // -1 until the volume is saved before question playback.
    public float curVolume = -1;
    public int audioDuration;
    public Context appContext;
    public CloudFaceCountDownTimer muteCountDownTimer;
    public WillParam willParam;
    public CloudFaceCountDownTimer answerCountDownTimer;
    public FaceView faceView;
    public ValueAnimator answerAnimator;
    public CloudFaceCountDownTimer willUploadTimer;
    public String willType;
    public WbFaceWillContent[] willContents;
    /**
     * Character count at which the first turn takes its screenshot, computed in unpackBundle as
     * screenshotTime times question length.
     */
    public int screenshotCount;
    public WbTimer textScrollTimer;
    public boolean recordWillVideo;
    /**
     * Lines still to scroll into view; set when the first character is highlighted and lowered by
     * one per scroll.
     */
    public int scrollNeeded;
    public int moveCount;
    public boolean useTuring;
    /**
     * Running total of scroll distance in pixels, the target of each scroll animation.
     */
    public int scrollYValue;
    public boolean passVolCheck;
    public int scrollYBase;
    public float playVolThreshold;
    public int scrollCount;
    public float lowestPlayVolThre;
    public float screenshotTime;
    /**
     * Character offset where each laid-out line starts; updateMoveCount copies the entry for
     * currentLine into moveCount.
     */
    public int[] lineStarts;
    public double muteThreshold;
    /**
     * Pixel height of each laid-out line, added to scrollYValue when that line is scrolled into
     * view.
     */
    public int[] lineHeights;
    public long muteTimeout;
    public WbWillFinishCallback finishCallback;
    public long muteWaitTime;
    public WbWillProcessCallback processCallback;
    public long playModeWaitTime;
    public WbWillVideoEncodeFinishCallback videoEncodeCallback;
    public AsrUploader asrClient;
    public WbWillActDetectListener actDetectListener;
    public int asrRequestTimeout;
    public int camWidth;
    public int asrRequestRetryCount;
    public int camHeight;
    public int asrCurCount;
    public float videoBitrateFactor;
    public int asrRetryCount;
    public int previewPicWidth;
    public int previewPicHeight;
    public int asrDirectRetryCount;
    public float previewLeft;
    public WbWillUiTips tips = new WbWillUiTips();
    /**
     * Index into willContents of the question being handled; 0 is the first turn, which alone gets
     * the screenshot and the video recording start.
     */
    public volatile int currentTurn = 0;
    public boolean screenshotEnabled = true;
    public int retryTimes = 0;
    /**
     * Countdown ticks delivered so far; countTask maps 0, 1 and 2 to the digits 3, 2 and 1.
     */
    public int tickCounter = 0;
    public AudioPlayer audioPlayer = new AudioPlayer();
    public VideoConfig videoConfig = new VideoConfig();
    public VideoAudioRecorder videoRecorder = new VideoAudioRecorder();
    /**
     * Characters highlighted so far; each message to textHandler raises it by one.
     */
    public int displayedCount = 0;
    /**
     * Index of the next line to bring into view, first set to the number of fully visible lines.
     */
    public int currentLine = 0;
    /**
     * A single worker thread, so drawing-cache screenshots run one at a time in submission order.
     */
    public ExecutorService bitmapExecutor = Executors.newFixedThreadPool(1, new WbThreadFactory("wbcfWillBmp"));

    /**
     * Runs on the thread that created the fragment and turns countdown messages into text; it only
     * reacts to message code 1.
     */
    public Handler countHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                int data = msg.arg1;
                // Digit 3 is the first tick, so this branch also makes the countdown container
                // visible.
                if (data == 3) {
                    // 一行字的时候放大字体
                    if (expressTextView.getLineCount() == 1) {
                        countDownTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
                    }
                    countDownRl.setVisibility(View.VISIBLE);
                    countDownTv.setText("3");
                } else {
                    countDownTv.setText(String.valueOf(data));
                }
            }
            // Passes every message to the base handler after the countdown handling.
            super.handleMessage(msg);
        }
    };
    /*倒计时定时任务*/
    public TimerTask countTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();// 实例化消息
            msg.what = 1;// 消息ID
            if (tickCounter == 0) {
                msg.arg1 = 3;
            } else if (tickCounter == 1) {
                msg.arg1 = 2;
            } else if (tickCounter == 2) {
                msg.arg1 = 1;
            }
           /* 发送消息给计数器*/
            countHandler.sendMessage(msg);
            /*累计倒数的时间*/
            tickCounter++;
        }
    };

    /**
     * Initial text tick task; each run asks textHandler to highlight one more character.
     */
    public TimerTask textTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();// 实例化消息
            msg.what = 2;// 消息ID
            textHandler.sendMessage(msg);
        }
    };

    /**
     * Drives the karaoke-style highlight: on each tick it may take the screenshot, computes scroll
     * parameters on the first character, scrolls a line when the highlight reaches a hidden line,
     * and stops the timer once the whole question is shown.
     */
    @SuppressLint("HandlerLeak")
    public Handler textHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Ticks can arrive after the fragment is detached, when getResources and getActivity
            // are no longer usable.
            if (!isAdded()) {
                return;
            }
            if (msg.what != 2) {
                return;
            }

            WLogger.d(TAG, "txtCount=" + displayedCount);

            // 第一轮显示到指定字数时截图
            if (currentTurn == 0 && displayedCount == screenshotCount) {
                WLogger.d(TAG, "time to screenshot");
                if (screenshotEnabled) {
                    screenshotView();
                } else {
                    WLogger.w(TAG, "no need screenshot!");
                }
            }

            displayedCount++;
            // 第一个字显示时计算文字自动滚动参数
            if (displayedCount == 1) {
                // The line count and height are read from the view as laid out with the full
                // question text.
                int lines = expressTextView.getLineCount();
                int viewHeight = expressTextView.getHeight();
                Paint paint = new Paint();
                // 需要根据当前界面的缩放，单位是dp.
                paint.setTextSize(BitmapUtils.dpToPx(getActivity(), 16.0F));
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                WLogger.d(TAG,"calTextAutoMoveParams font metrics:" + fontMetrics.top + "," + fontMetrics.bottom + "," + fontMetrics.ascent
                        + "," + fontMetrics.descent + "," + fontMetrics.leading + ",height1:" + (fontMetrics.top - fontMetrics.bottom)
                + ",height2:" + (fontMetrics.descent - fontMetrics.ascent));
                Layout layout = expressTextView.getLayout();
                Rect bounds = new Rect();

                // Arrays are sized from the layout so that every line has a start offset and a
                // height.
                lineStarts = new int[layout.getLineCount()];
                lineHeights = new int[layout.getLineCount()];
                // 计算textView完整展示的行数
                int completeShowLine = 0;
                int heightSum = 0;
                // Adds line heights in order; lines that fit wholly are counted, and the first
                // line that reaches the view height is counted only if the space left is taller
                // than its part above the baseline.
                for (int i=0;i<layout.getLineCount();i++) {
                    int start = layout.getLineStart(i);
                    int end = layout.getLineEnd(i);
                    lineStarts[i] = start;
                    layout.getLineBounds(i,bounds);
                    lineHeights[i] = bounds.height();
                    // The last line takes the height of the line before it, if there is one, so
                    // the last scroll moves by the same step as the others.
                    if (i == layout.getLineCount() -1 && (i-1) >= 0) {
                        lineHeights[i] = lineHeights[i-1];
                    }
                    // Height still free before this line is added; once the total passes the view
                    // height it turns negative for later lines, which are then never counted as
                    // complete.
                    int remainH = viewHeight - heightSum;
                    heightSum += bounds.height();
                    if (heightSum >= viewHeight) {
                        // 累计高度超过view高度时，按剩余高度判断该行是否完整展示
                        double underBaseHeight = fontMetrics.descent / 2.0F;
                        double aboveBaseHeight = fontMetrics.descent - fontMetrics.ascent - underBaseHeight;
                        WLogger.d(TAG,"calTextAutoMoveParams remainH:" + remainH + "," + underBaseHeight + "," + aboveBaseHeight);
                        if (remainH > aboveBaseHeight) {
                            completeShowLine++;
                        }
                    } else {
                        completeShowLine++;
                    }

                    WLogger.d(TAG,"calTextAutoMoveParams " + " line" + i + " text info: (" + start + "," + end + ")"
                            + expressTextView.getText().subSequence(start,end) + ",lineWidth:" + layout.getLineWidth(i));
                    WLogger.d(TAG,"calTextAutoMoveParams " + " line" + i + " font info:d-a:" + (layout.getLineDescent(i) - layout.getLineAscent(i))  + ","
                            + "b-t:" + (layout.getLineBottom(i) - layout.getLineTop(i)) + ",bounds=" + bounds);
                }
                WLogger.d(TAG,"calTextAutoMoveParams tv lines=" + lines +",tvH=" + viewHeight+",completeShowLine=" + completeShowLine);
                if (lines == completeShowLine) {
                    WLogger.d(TAG,"calTextAutoMoveParams no need auto move");
                    scrollNeeded = 0;
                } else if (lines > completeShowLine) {
                    WLogger.d(TAG,"calTextAutoMoveParams check if need auto move");
                    scrollNeeded = lines - completeShowLine;
                    WLogger.d(TAG, "calTextAutoMoveParams need auto move：" + scrollNeeded);

                    currentLine = completeShowLine;
                    updateMoveCount();
                }
            }

            // The scroll starts when the highlight reaches the first character of the next hidden
            // line.
            if (displayedCount == moveCount) {
                WLogger.i(TAG, "kalaOkHandler needScroll=" + scrollNeeded + ",moveCount:" + moveCount);
                if (scrollNeeded == 0) {
                    WLogger.i(TAG, "kalaOkHandler scroll ==0");
                } else {
                    // 向上滚动一行
                    scrollCount++;
                    // Each scroll adds the height of the line coming into view to the running
                    // offset, so the animation targets an absolute position.
                    scrollYValue += lineHeights[currentLine];
                    WLogger.d(TAG,"moveH=" + scrollYValue);
                    ObjectAnimator animator = ObjectAnimator.ofInt(expressTextView,
                            "scrollY",
                            new int[]{scrollYValue});
                    // A half-second animation of the view's scrollY property to the new total
                    // offset.
                    animator.setDuration(500);
                    ScrollAnimatorListener animatorListener = new ScrollAnimatorListener(WillExpressionFragment.this);
                    animator.addListener(animatorListener);
                    animator.start();
                    // After a scroll the next hidden line becomes the target and moveCount moves
                    // to its first character.
                    scrollNeeded--;
                    currentLine++;
                    updateMoveCount();
                    WLogger.d(TAG, "next:" + moveCount+";scrollCount:" + scrollCount + ",needScroll=" + scrollNeeded);
                }
            }
            // With a 10-character question the tenth tick highlights all of it and the eleventh
            // tick stops the timer, so the timer runs length plus one ticks.
            if (displayedCount > currentContent.question.length()) {
                WLogger.i(TAG, "kalaOkHandler kalaOk finished!");
                if (textScrollTimer != null) {
                    textScrollTimer.cancel();
                    textScrollTimer =  null;
                    // A cancelled task cannot be scheduled again, so the next turn makes a new one.
                    textTask = null;
                }
            } else {
                if (!isAdded()) {
                    WLogger.w(TAG, "kalaOkHandler drawKalaOkText not added()!");
                    return;
                }
                WLogger.w(TAG, "kalaOkHandler drawKalaOkText added()!" + scrollYBase + "  txtCount=" +
                        displayedCount+"  needScroll="+ scrollNeeded);

                // Rebuilds the text each tick with a style span and the changed-text colour over
                // the first displayedCount characters.
                SpannableString textSpanS = new SpannableString(currentContent.question);
                ForegroundColorSpan cs2 = new ForegroundColorSpan(getResources().getColor(R.color.wbcf_will_express_text_changed));
                textSpanS.setSpan(new StyleSpan(1), 0, displayedCount, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textSpanS.setSpan(cs2, 0, displayedCount, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                expressTextView.setText(textSpanS);

                // Re-applies the stored base scroll position after the text is replaced.
                expressTextView.setScrollY(scrollYBase);
            }
        }
    };

    static {
        TAG = "c";
    }

    /**
     * Creates the upload timer only once, running for playModeWaitTime with ticks at half that
     * interval; later calls while it exists do nothing.
     */
    public static void startWillUpload(WillExpressionFragment fragment) {
        WLogger.i(TAG, "startWillUpload");
        if (fragment.willUploadTimer == null) {
            fragment.willUploadTimer = new WillUploadTimer(fragment, fragment.playModeWaitTime,
                    fragment.playModeWaitTime / 2L).start();
        }
    }

    /**
     * Switches the page from playback to answering: notifies the process callback, stops the
     * playing animation, shows a fresh wave, starts the mute timer once, then starts recording or
     * only the progress bar.
     */
    public static void startDetectAnswerAndUpload(WillExpressionFragment fragment, boolean recordAnswer) {
        WLogger.i(TAG, "startDetectAnswerAndUpload");
        if (fragment.processCallback != null) {
            fragment.processCallback.onEnterWillAnswer(0, null);
        }
        fragment.faceView.onUpdateTip(fragment.tips.kyc_will_answer_question);
        ((Animatable) fragment.playingAniView.getDrawable()).stop();
        fragment.playingAniView.setVisibility(View.GONE);
        fragment.waveView.setVisibility(View.VISIBLE);
        WaveView waveView = fragment.waveView;
        // Holds the wave view's monitor so the clear, rebuild and redraw request happen together
        // for any code that locks the same object.
        synchronized (waveView) {
            waveView.waves.clear();
            waveView.initWaves(waveView.waveWidth, waveView.waveHeight);
            waveView.postInvalidate();
        }
        // Runs for muteTimeout with ticks at half that interval, and is not restarted if one
        // already exists.
        if (fragment.muteCountDownTimer == null) {
            WLogger.d(TAG,"muteCtd start,muteTimeout="+ fragment.muteTimeout);
            fragment.muteCountDownTimer = new MuteTimer(fragment, fragment.muteTimeout,
                    fragment.muteTimeout / 2L).start();
        }
        // With recording the progress bar is started by startRecordAnswer; otherwise only the
        // progress bar and its countdown run.
        if (recordAnswer) {
            fragment.startRecordAnswer(fragment.muteTimeout, true);
        } else {
            fragment.startAnswerProgress(fragment.muteTimeout, true);
        }
    }

    /**
     * Does nothing unless the parameters ask for a will video; otherwise it prepares an empty
     * cache folder, names a new mp4 file, makes the encoder once and queues the start-encode task
     * and the encode job on the shared video executor.
     */
    public final void startRecordVideo() {
        videoRecorder.config = videoConfig;
        if (recordWillVideo) {
            Context context = getActivity();
            EncodeStateCallback encodeStateCallback = new EncodeStateCallback(){

            };
            WbWillVideoEncodeFinishCallback encodeFinishCallback = videoEncodeCallback;
            WLogger.d("WbVideoAudioRecorder", "startRecordVideo");
            // Folder inside the activity's cache directory; its old files are deleted before each
            // new recording.
            String basePath = context.getCacheDir().getAbsolutePath() + File.separator + "abKycWillVideo";
            WLogger.d("WbVideoAudioRecorder", "init basePath=" + basePath);
            File baseDir = new File(basePath);
            boolean dirReady = true;
            // When the folder cannot be made, videoPath keeps its previous value and the error is
            // logged.
            if (!baseDir.exists()) {
                if (!baseDir.mkdir()) {
                    WLogger.e("WbVideoAudioRecorder", "init mkdir error");
                    dirReady = false;
                }
            } else {
                WLogger.i("WbVideoAudioRecorder", "base path exists,delete old files");
                videoRecorder.deleteFiles(baseDir);
            }
            if (dirReady) {
                videoRecorder.videoPath = basePath + File.separator + "WILL_VID_" + System.currentTimeMillis() + ".mp4";
                WLogger.i("WbVideoAudioRecorder", "init mVideoPath=" + videoRecorder.videoPath);
            }
            // The encoder is made once and kept for later recordings by this recorder.
            if (videoRecorder.videoEncoder == null) {
                videoRecorder.videoEncoder = new VideoEncoder(encodeFinishCallback, true);
            }
            StartEncodeTask startEncodeTask = new StartEncodeTask(videoRecorder);
            EncodeJob encodeJob = new EncodeJob(videoRecorder, encodeStateCallback);
            if (VideoExecutor.executorService.isShutdown()) {
                WLogger.w(VideoExecutor.TAG, "already shutDown!");
            } else {
                ((ThreadPoolExecutor) VideoExecutor.executorService).getQueue().clear();
                // Logs the calling stack frame of this submission at verbose level.
                WLogger.v(VideoExecutor.TAG,
                        new Throwable("Stack trace of submission").fillInStackTrace().getStackTrace()[2].toString());
                VideoExecutor.executorService.submit(new CallableResultPoster(startEncodeTask, encodeJob));
            }
        }
    }

    /**
     * Stops right after unpacking when a parameter is missing; volumeObserver then stays null,
     * which onCreateView, onResume and onStop check to skip their work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();

        // 参数解包
        if (!unpackBundle()) {
            WLogger.e(TAG, "onCreate（） unpackBundle参数缺失");
            return;
        }

        // Tips and error text go to the parent fragment only when it is a FaceView.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FaceView) {
            WLogger.d(TAG,"onCreate get faceView");
            faceView = (FaceView) parentFragment;
            faceView.onUpdateLongTipVisibility(View.GONE);
            faceView.onUpdateErrorTip("");
            // Type "3" asks the user to read the text; other types ask them to follow the played
            // question.
            if ("3".equals(willType)) {
                faceView.onUpdateTip(tips.kyc_will_read);
            } else {
                faceView.onUpdateTip(tips.kyc_will_play_text_in_frame);
            }
        }

        KycWaSDK.getInstance().trackCustomKVEvent(getActivity(), "willpage_enter", willType, null);

        // The observer works on the application context, so its receiver does not hold the
        // activity.
        volumeObserver = new VolumeChangeObserver(appContext);
        volumeObserver.volumeListener = this;
        WLogger.d("VolumeChangeObserver", "setSpeakerOn");
        // 检测是否连接了耳机（有线、USB、蓝牙）
        boolean headsetConnected = false;
        // From API 23 the output device list is checked against headset-type devices (wired, USB
        // and Bluetooth); older versions ask the audio manager for wired and Bluetooth headset
        // state.
        if (Build.VERSION.SDK_INT >= 23) {
            AudioDeviceInfo[] devices = volumeObserver.audioManager.getDevices(2);
            for (AudioDeviceInfo info : devices) {
                int type = info.getType();
                if (type == 3 || type == 4 || type == 22 || type == 11 || type == 8 || type == 7) {
                    headsetConnected = true;
                    break;
                }
            }
        } else if (volumeObserver.audioManager.isWiredHeadsetOn() || volumeObserver.audioManager.isBluetoothScoOn()
                || volumeObserver.audioManager.isBluetoothA2dpOn()) {
            headsetConnected = true;
        }
        // With a headset the microphone is unmuted, the speakerphone turned on, communication mode
        // set and stream 0 watched, matching the call stream the question player uses; otherwise
        // stream 3 is watched.
        if (headsetConnected) {
            WLogger.d("VolumeChangeObserver", "earPhone is on,turn on speaker.");
            volumeObserver.audioManager.setMicrophoneMute(false);
            volumeObserver.audioManager.setSpeakerphoneOn(true);
            volumeObserver.audioManager.setMode(3);
            volumeObserver.streamType = 0;
        } else {
            WLogger.d("VolumeChangeObserver", "speaker is on,no need more setting.");
            volumeObserver.streamType = 3;
        }
        // Kept so onStop knows to turn the speakerphone off and set the normal mode back.
        earphoneOn = headsetConnected;
        if (earphoneOn) {
            KycWaSDK.getInstance().trackCustomKVEvent(getActivity(), "willpage_wear_headset", null, null);
            // 耳机时动作检测帧率给到5帧
            videoConfig.fps = 5;
        }
    }

    /**
     * Copies all settings from willParam and checks them in order; the first missing item reports
     * error 41108 through the finish callback when one is set and returns false.
     */
    private boolean unpackBundle() {
        boolean result = true;

        // Without willParam there is nothing to unpack, so only the error is reported.
        if (willParam == null) {
            if (finishCallback != null) {
                finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
                        "41108", "参数缺失", "willParam== null"));
            }
            WLogger.e(TAG, "willParam is null!");
            result = false;
        } else {
            willType = willParam.getWillType();
            willContents = willParam.getWillContentArray();
            recordWillVideo = willParam.isRecordWillVideo();
            screenshotEnabled = willParam.isScreenshot();
            useTuring = willParam.isUseTuring();

            WLogger.d(TAG,"willParam=" + willParam.toString());
            // An empty will type stops unpacking at once.
            if (TextUtils.isEmpty(willType)) {
                WLogger.e(TAG, "willType is null!");
                if (finishCallback != null) {
                    finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
                            "41108", "参数缺失", "willType== null"));
                }
                return false;
            }
            // At least one content with a question text is required before the first turn can be
            // selected.
            if (willContents == null || willContents.length < 1 || TextUtils.isEmpty(willContents[0].question)) {
                WLogger.e(TAG, "willQuestion is null!");
                if (finishCallback != null) {
                    finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
                            "41108", "参数缺失", "willContentArray== null"));
                }
                return false;
            }
            // currentTurn is 0 here, so this selects the first content; selectContent reports its
            // own errors.
            result = selectContent(currentTurn);
            if (!result) {
                WLogger.e(TAG, "unpackBundle 参数缺失");
                return result;
            }

            // 页面最大显示高度
            int maxHeight = willParam.getWillViewMaxHeight();
            WLogger.d(TAG, "unpackBundle maxHeight=" + maxHeight);

            // Pages of type "0" with several contents show a turn label, which takes 11 dp more
            // than the 89 dp kept otherwise.
            if ("0".equals(willType) && willContents.length > 1) {
                // 有标签
                viewMaxHeight = maxHeight - BitmapUtils.dpToPx(appContext, 100.0F);
            } else {
                viewMaxHeight = maxHeight - BitmapUtils.dpToPx(appContext, 89.0F);
            }
            WLogger.d(TAG, "unpackBundle: maxH=" + viewMaxHeight);

            // Every non-reading type plays audio, so every content must carry its question audio;
            // reading mode skips the volume check.
            if (!"3".equals(willType)) {
                passVolCheck = willParam.isPassVolCheck();
                for (int i = 0; i < willContents.length; i++) {
                    if (TextUtils.isEmpty(willContents[i].questionAudio)) {
                        WLogger.e(TAG, "willAudioArray is null!");
                        if (finishCallback != null) {
                            finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
                                    "41108", "参数缺失", "wbFaceWillContent.questionAudio" +
                                            " == null"));
                        }
                        return false;
                    }
                }
            } else {
                passVolCheck = true;
            }
            playVolThreshold = willParam.getPlayVolThreshold();
            lowestPlayVolThre = willParam.getLowestPlayVolThre();
            screenshotTime = willParam.getScreenshotTime();
            muteThreshold = willParam.getMuteThreshold();
            muteTimeout = willParam.getMuteTimeout();
            muteWaitTime = willParam.getMuteWaitTime();
            playModeWaitTime = willParam.getPlayModeWaitTime();

            asrRequestTimeout = willParam.getAsrRequestTimeout();
            asrRequestRetryCount = willParam.getAsrRequestRetryCount();
            asrCurCount = willParam.getAsrCurCount();
            WLogger.d(TAG, "wbasrcount unpackBundle willCurCount=" + asrCurCount);
            asrRetryCount = willParam.getAsrRetryCount();
            asrDirectRetryCount = willParam.getAsrDirectlyRetryCount();
            nodRetryCount = willParam.getNodRetryCount();
            readSpeed = willParam.getReadSpeed();
            readExtraTime = willParam.getReadExtraTime();
            camWidth = willParam.getCamWidth();
            camHeight = willParam.getCamHeight();
            videoBitrateFactor = willParam.getWillVideoBitrateFactor();
            int camRotate = willParam.getCamRotate();
            previewPicWidth = willParam.getPreviewPicWidth();
            previewPicHeight = willParam.getPreviewPicHeight();
            previewLeft = willParam.getLeft();
            pageTop = willParam.getTop();
            borderTop =  willParam.getBorderTop();
            scale =  willParam.getScale();
            asrErrorTipTime = willParam.getAsrShowErrorTipTime();
            // Camera sizes of zero or less keep the video config's own defaults.
            if (camWidth > 0) {
                videoConfig.width = camWidth;
            }
            if (camHeight > 0) {
                videoConfig.height = camHeight;
            }
            // Bitrate is pixels per frame times the factor, for example 1280 x 720 x 2.0 =
            // 1843200; without a positive factor 2.1 is used.
            if (videoBitrateFactor > 0) {
                videoConfig.bitrate = (int) (videoConfig.width * videoConfig.height * videoBitrateFactor);
            } else {
                videoConfig.bitrate = (int) (videoConfig.width * videoConfig.height * 2.1f);
            }
            videoConfig.rotation = camRotate;

            // Example: screenshotTime 0.5 and a 20-character question give a screenshot at 10
            // characters.
            int questionLen = currentContent.question.length();
            screenshotCount = (int) (screenshotTime * questionLen);
            WLogger.d(TAG, "numToScrnshot=" + screenshotCount + " len=" + questionLen);
        }
        return result;
    }

    /**
     * Builds the page and starts the countdown; when onCreate stopped early, the plain inflated
     * layout is returned without wiring or timers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wbcf_fragment_face_intention, container, false);
        // onCreate stopped early without its parameters and has reported the error.
        if (volumeObserver == null) {
            return view;
        }

        textAniContainer = view.findViewById(R.id.wbcf_will_text_ani_container);
        expressTextView = view.findViewById(R.id.wbcf_will_express_tv);
        Resources resources = this.getResources();

        // The screen height in pixels is only logged.
        DisplayMetrics dm = resources.getDisplayMetrics();
        float density = dm.density;
        float screenHeightDp = resources.getConfiguration().screenHeightDp;
        int screenHeightPx = (int) (screenHeightDp * density);
        WLogger.d(TAG, "screenHeightPx=" + screenHeightPx);

        // The full question is set now so its line count and layout exist before highlighting
        // starts.
        expressTextView.setMaxHeight(viewMaxHeight);
        expressTextView.setText(currentContent.question);

        countDownRl = view.findViewById(R.id.wbcf_will_count_down_rl);
        countDownTv = view.findViewById(R.id.wbcf_will_count_down_tv);
        audioRl = view.findViewById(R.id.wbcf_will_audio_rl);
        playingAniView = view.findViewById(R.id.wbcf_will_playing_ani);
        waveView = view.findViewById(R.id.wbcf_will_detect_wv);
        answerProgressBar = view.findViewById(R.id.wbcf_will_answer_progress_bar);
        asrProgressBar = view.findViewById(R.id.wbcf_will_asr_progress_bar);
        // The success icon exists only for type "0"; the turn label and its margins are set only
        // when there are several questions.
        if ("0".equals(willType)) {
            asrSuccessView = view.findViewById(R.id.wbcf_will_asr_step_success_iv);
            if (willContents.length > 1) {
                topProcessLabel = view.findViewById(R.id.wbcf_will_top_process_lable_tv);
                topProcessLabelBg = view.findViewById(R.id.wbcf_will_top_process_lable_bg);
                expressTextContainer = view.findViewById(R.id.wbcf_will_express_text_rl);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) answerProgressBar.getLayoutParams();
                layoutParams.topMargin = BitmapUtils.dpToPx(appContext, 91.0F);
                FrameLayout.LayoutParams textContainerLayoutParams = (FrameLayout.LayoutParams) expressTextContainer.getLayoutParams();
                textContainerLayoutParams.topMargin = BitmapUtils.dpToPx(appContext, 11.0F);
                expressTextContainer.setLayoutParams(textContainerLayoutParams);
            }
        }
        // The countdown runs as soon as the view exists, before the first audio or reading starts.
        showCountDownAnimation();
        KycWaSDK.getInstance().trackCustomKVEvent(getActivity(), "willpage_play_ctd_enter", null, null);

        return view;
    }

    /**
     * Unregisters the volume receiver and clears the listener so no volume events arrive while
     * paused; an unregister error is printed and ignored.
     */
    @Override
    public void onPause() {
        if (volumeObserver != null && volumeObserver.registered) {
            try {
                volumeObserver.context.unregisterReceiver(volumeObserver.volumeReceiver);
                volumeObserver.volumeListener = null;
                volumeObserver.registered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    /**
     * A new receiver is made on every resume for the stream type chosen in onCreate.
     */
    @Override
    public void onResume() {
        if (volumeObserver == null) {
            super.onResume();
            return;
        }
        // onPause let go of the listener.
        volumeObserver.volumeListener = this;
        volumeObserver.volumeReceiver = new VolumeChangeObserver.VolumeBroadcastReceiver(volumeObserver,
                volumeObserver.streamType);
        IntentFilter filter = new IntentFilter();
        // Listens for the system volume-changed broadcast.
        PrivateInfoHandler.addAction(filter, "android.media.VOLUME_CHANGED_ACTION");
        volumeObserver.context.registerReceiver(volumeObserver.volumeReceiver, filter);
        volumeObserver.registered = true;
        super.onResume();
    }

    /**
     * Releases what the page started: the recognition request, the drop animation, each timer, the
     * speakerphone mode, the raised volume, playback, the wave and the recording.
     */
    @Override
    public void onStop() {
        super.onStop();
        WLogger.d(TAG, "onStop");
        if (volumeObserver == null) {
            return;
        }
        // Marks the uploader cancelled before the running request is cancelled.
        if (asrClient != null) {
            asrClient.cancelled = true;
            // 取消asr请求
            if (asrClient.request != null) {
                asrClient.request.cancel();
            }
        }
        // The drop animator is cancelled and cleared only while it is running.
        if (answerAnimator != null && answerAnimator.isRunning()) {
            answerAnimator.cancel();
            answerAnimator = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (willUploadTimer != null) {
            willUploadTimer.cancel();
            willUploadTimer = null;
        }

        if (muteCountDownTimer != null) {
            muteCountDownTimer.cancel();
            muteCountDownTimer = null;
        }
        if (answerCountDownTimer != null) {
            answerCountDownTimer.cancel();
            answerCountDownTimer = null;
        }

        if (screenTimer != null) {
            screenTimer.cancel();
            screenTimer = null;
        }

        if (textScrollTimer != null) {
            textScrollTimer.cancel();
            textScrollTimer = null;
            textTask = null;
        }
        if (asrSuccessTimer != null) {
            asrSuccessTimer.cancel();
            asrSuccessTimer = null;
        }
        if (nodTimeoutTimer != null) {
            nodTimeoutTimer.cancel();
            nodTimeoutTimer = null;
        }
        // Undoes the speakerphone and communication mode that onCreate set for a headset.
        if (earphoneOn) {
            WLogger.d("VolumeChangeObserver", "setSpeakerOff");
            volumeObserver.audioManager.setSpeakerphoneOn(false);
            volumeObserver.audioManager.setMode(0);
        }
        // This restores the volume saved before the question audio was made louder, if it was saved.
        if (curVolume >= 0) {
            volumeObserver.setVolumePercent(curVolume);
        }
        // 停止播放
        audioPlayer.stopPlayback();

        // 停止波形
        waveView.stopWave();
        videoRecorder.cancelRecord();
    }

    /**
     * Plays the success animation and starts a 750 ms timer with 375 ms ticks, made only once,
     * which holds the recording flag and recognition result.
     */
    public static void showAsrSuccessAnimation(WillExpressionFragment fragment, boolean recordSuccess, String asrResult) {
        WLogger.d(TAG, "showAsrSuccessAnimation() start");
        fragment.asrSuccessView.setVisibility(View.VISIBLE);
        fragment.asrSuccessView.setImageResource(R.drawable.wbcf_will_step_success_ani);
        Animatable drawable = (Animatable) fragment.asrSuccessView.getDrawable();
        drawable.start();
        if (fragment.asrSuccessTimer == null) {
            fragment.asrSuccessTimer = new AsrSuccessTimer(fragment, 750L, 375L, recordSuccess, asrResult);
            fragment.asrSuccessTimer.start();
        }
    }

    /**
     * Posts a FinishTask to the UI thread carrying the recognition result and count strings.
     */
    public static void doFinish(WillExpressionFragment fragment, String asrResult, String asrCurCount, String audioBase64) {
        ThreadOperate.runOnUiThread(new FinishTask(fragment, asrResult, asrCurCount, null));
    }

    /**
     * Prepares the page for a question turn: turn label, playing or wave view, and the text height
     * capped at viewMaxHeight; then it either plays the audio at once or first runs the drop-up
     * animation.
     */
    public static void startPlayAudioAndShowAni(WillExpressionFragment fragment) {
        WLogger.i(TAG, "startPlayAudioAndShowAni index=" + fragment.currentTurn);

        if ("0".equals(fragment.willType) && fragment.willContents.length > 1) {
            fragment.showTurnIndex(fragment.currentTurn);
        }

        // In the first turn the text's bottom margin is cleared so the text sits at the bottom of
        // its container.
        if (fragment.currentTurn == 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fragment.expressTextView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            fragment.expressTextView.setLayoutParams(layoutParams);
        }

        // Reading mode shows the wave at once; the other types show the playing animation and the
        // listen tip.
        if ("3".equals(fragment.willType)) {
            fragment.playingAniView.setVisibility(View.GONE);
            fragment.waveView.setVisibility(View.VISIBLE);
            WaveView waveView = fragment.waveView;
            synchronized (waveView) {
                waveView.waves.clear();
                waveView.initWaves(waveView.waveWidth, waveView.waveHeight);
                waveView.postInvalidate();
            }
        } else {
            fragment.faceView.onUpdateTip(fragment.tips.kyc_will_listen_and_confirm);
            fragment.playingAniView.setVisibility(View.VISIBLE);
            fragment.playingAniView.setImageResource(R.drawable.wbcf_will_play_ani);
            ((Animatable) fragment.playingAniView.getDrawable()).start();
        }

        // Views and resources must not be used once the fragment is detached.
        if (!fragment.isAdded()) {
            WLogger.w(TAG, "createDropAni willFragemnt not added()!");
            return;
        }
        fragment.expressTextView.setText(fragment.currentContent.question);
        // Example: a 600 px layout with a 400 px limit gives a 400 px view; shorter text keeps its
        // own height.
        int maxHeight = fragment.expressTextView.getLayout().getHeight();
        if (maxHeight > fragment.viewMaxHeight) {
            fragment.expressTextView.setHeight(fragment.viewMaxHeight);
        } else {
            fragment.expressTextView.setHeight(maxHeight);
        }
        // Later turns of type "0" keep the layout of the first turn and skip the drop animation.
        if ("0".equals(fragment.willType) && fragment.currentTurn > 0) {
            // 播放音频
            fragment.startPlayQuestion();
            return;
        }

        // Animates from 0 to the container's bottom margin; the update and end listeners receive
        // that height.
        int dropUpHeight = ((RelativeLayout.LayoutParams) fragment.textAniContainer.getLayoutParams()).bottomMargin;
        fragment.answerAnimator = ValueAnimator.ofInt(0, dropUpHeight);
        fragment.answerAnimator.addUpdateListener(new DropAnimationUpdater(fragment, dropUpHeight));
        DropAnimatorListener dropUpAnimatorListener = new DropAnimatorListener(fragment);
        fragment.answerAnimator.addListener(dropUpAnimatorListener);
        fragment.answerAnimator.start();
    }

    /**
     * Handles the finished answer audio: empty audio reports error 41101; reading mode finishes
     * with result "0" and the audio; other types start speech recognition, and type "0" also
     * starts a fresh recording first.
     */
    public final void onAnswerAudioReady(String audioBase64) {
        if (TextUtils.isEmpty(audioBase64)) {
            WLogger.e(TAG, "record failed!");
            KycWaSDK.getInstance().trackCustomKVEvent(appContext, "willpage_record_answer_failed", null, null);
            if (finishCallback != null) {
                WbFaceInnerError wbFaceError = new WbFaceInnerError();
                wbFaceError.domain = "WBFaceErrorDomainNativeProcess";
                wbFaceError.code = "41101";
                wbFaceError.desc = "音频录制中出错";
                wbFaceError.reason = "音频录制中出错";
                finishCallback.onNativeException(wbFaceError);
            }
            return;
        }
        WLogger.d(TAG, "audio len=" + audioBase64.length());

        if ("3".equals(willType)) {
            ThreadOperate.runOnUiThread(new HideAudioTask(WillExpressionFragment.this));
            String willCurCount = String.valueOf(asrCurCount);
            ThreadOperate.runOnUiThread(new FinishTask(WillExpressionFragment.this, "0", willCurCount, audioBase64));
        } else { //意愿多轮
            WLogger.d(TAG, "多轮意愿获取到音频文件后直接进行asr");

            WLogger.d(TAG, "startWillAsr");
            if ("0".equals(willType)) {
                // Example: a 10000 ms mute timeout gives a 52000 ms limit, the timeout plus 42
                // seconds.
                long recordTimeout = muteTimeout + 30 * 1000 + 12000;
                KycWaSDK.getInstance().trackCustomKVEvent(appContext, "willpage_only_record_answer_start", null, null);
                boolean started = videoRecorder.startAudioRecord();
                if (started) {
                    videoRecorder.startAudioDetect(muteThreshold,recordTimeout,muteWaitTime,true, this);
                } else {
                    KycWaSDK.getInstance().trackCustomKVEvent(appContext, "willpage_only_record_answer_start_failed", null, null);
                    reportRecordStartFailed();
                }
            }
            // 开始asr
            ThreadOperate.runOnUiThread(new AsrWaitTipTask(WillExpressionFragment.this));

            String willCurCount = String.valueOf(asrCurCount);

            // A new uploader is made each time, and the field keeps the newest one so onStop can
            // cancel it.
            asrClient = new AsrUploader(asrRequestRetryCount);

            WLogger.d(TAG, "onAsr startRequest turnNo=" + currentTurn + " retryNum/willCurCount=" + willCurCount);

            asrClient.startRequest(appContext, asrRequestTimeout, audioBase64, String.valueOf(currentTurn),
                    willCurCount, new AsrCallback(WillExpressionFragment.this,willCurCount));
        }
    }

    /**
     * Starts the answer phase of a turn: reading mode starts the video, a timed recording and the
     * text scroll; other modes raise the volume if needed and play the question audio, whose start
     * begins the text scroll.
     */
    public final void startPlayQuestion() {
        if ("3".equals(willType)) {
            KycWaSDK.getInstance().trackCustomKVEvent(appContext, "willpage_read_enter", null, null);
            if (processCallback != null) {
                processCallback.onEnterWillAnswer(3, null);
            }

            // start录制
            startRecordVideo();
            // Example: 30 characters at 5 per second plus 2000 ms extra give 8000 ms.
            long answerTimeout = (long) (currentContent.question.length() / readSpeed * 1000.0F + readExtraTime);
            WLogger.d(TAG, "read timeout =" + answerTimeout);
            startRecordAnswer(answerTimeout, false);
            // 开始计时，进行字幕滚动
            startAnswerTextScroll();
            return;
        }
        WLogger.i(TAG, "startPlayAudioInfo");
        // 先设置播放音量
        curVolume = volumeObserver.getCurrentVolumePercent();
        WLogger.d(TAG,"curVolume =" + curVolume);
        if (curVolume < playVolThreshold) {
            volumeObserver.setVolumePercent(playVolThreshold);
        } else {
            WLogger.i(TAG, "current volume is satisfied,no need change.");
        }

        // -1 leaves the player's stream unset; a headset uses stream 0.
        int playerStream = -1; // 系统管理音量
        if (earphoneOn) {
            // 耳机时使用通话音频流
            playerStream = 0;
        }

        // 播放题目音频
        String questionAudio = currentContent.questionAudio;
        AudioPlayCallback playCallback = new AudioPlayCallback(this);
        // An earlier player is stopped if playing and released, so only one question player
        // exists.
        if (audioPlayer.audioInfoPlayer != null) {
            WLogger.w("WbAudioPlayer", "audioInfoPlayer already exist!");
            boolean playing = audioPlayer.audioInfoPlayer.isPlaying();
            try {
                if (playing) {
                    WLogger.w("WbAudioPlayer", "audioInfoPlayer is already playing");
                    audioPlayer.audioInfoPlayer.stop();
                }
                audioPlayer.audioInfoPlayer.release();
                audioPlayer.audioInfoPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        WLogger.d("WbAudioPlayer", "init audioInfoPlayer:" + playerStream);
        audioPlayer.audioInfoPlayer = new MediaPlayer();
        audioPlayer.audioInfoPlayer.setOnErrorListener(new PlayErrorListener(audioPlayer, playCallback));
        audioPlayer.audioInfoPlayer.setOnCompletionListener(new PlayCompletionListener(audioPlayer, playCallback));
        if (playerStream >= 0) {
            audioPlayer.audioInfoPlayer.setAudioStreamType(playerStream);
        }
        audioPlayer.audioInfoPlayer.setLooping(false);

        String errorType = null;
        String errorMsg = null;
        try {
            // 题目音频为base64，写入临时文件后作为数据源
            byte[] audioBytes = Base64.decode(questionAudio, Base64.NO_WRAP);
            File audioFile = File.createTempFile("question", ".wav");
            audioFile.deleteOnExit();
            FileOutputStream outputStream = new FileOutputStream(audioFile);
            outputStream.write(audioBytes);
            outputStream.close();
            FileInputStream inputStream = new FileInputStream(audioFile);
            audioPlayer.audioInfoPlayer.setDataSource(inputStream.getFD());
        } catch (Exception e) {
            e.printStackTrace();
            WLogger.e("WbAudioPlayer", "audioInfoPlayer source error:" + e.getMessage());
            errorMsg = e.toString();
            errorType = "setDataSource error";
        }
        // Prepare runs only when the data source was set, and the first error decides the reported
        // error type.
        if (errorType == null) {
            try {
                audioPlayer.audioInfoPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = e.toString();
                errorType = "prepare error";
            }
        }
        if (errorType != null) {
            playCallback.onPrepareError(errorType, errorMsg);
        } else {
            // The duration drives the highlight speed in startAnswerTextScroll.
            int duration = audioPlayer.audioInfoPlayer.getDuration();
            WLogger.d(TAG, "audio prepared:" + duration);
            playCallback.fragment.audioDuration = duration;
            boolean started = true;
            try {
                audioPlayer.audioInfoPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                playCallback.onStartError("start play error", e.toString());
                started = false;
            }
            // The text scroll starts only after playback has started.
            if (started) {
                WLogger.i(TAG, "AudioPlayer onStartPlay");
                KycWaSDK.getInstance().trackCustomKVEvent(playCallback.fragment.appContext, "willpage_play_enter", null, null);
                playCallback.fragment.startAnswerTextScroll();
            }
        }

        // The video is started once, in the first turn, whether or not playback started.
        if (currentTurn == 0) {
            startRecordVideo();
        }
    }

    /**
     * Places the progress bar 20 dp above the bottom of the text container, or 9 dp when the turn
     * label pushes content down by 11 dp, then starts the answer countdown.
     */
    public final void startAnswerProgress(long recordTimeout, boolean startCdt) {
        WLogger.d(TAG,"startAnswerProgressBar");
        int textContainerHeight = textAniContainer.getHeight();
        int marginTop = textContainerHeight - BitmapUtils.dpToPx(appContext, 20.0F);
        if ("0".equals(willType) && willContents.length > 1) {
            marginTop = marginTop + BitmapUtils.dpToPx(appContext, 11.0F);
        }
        WLogger.d(TAG, "setProgressbarPosition height=" + textContainerHeight +
                ",top=" + pageTop + ",marginTop=" + marginTop);

        FrameLayout.LayoutParams progressBarLayoutParams = (FrameLayout.LayoutParams) answerProgressBar.getLayoutParams();
        progressBarLayoutParams.setMargins(progressBarLayoutParams.leftMargin,marginTop,
                progressBarLayoutParams.rightMargin,progressBarLayoutParams.bottomMargin);
        answerProgressBar.setLayoutParams(progressBarLayoutParams);

        answerProgressBar.setVisibility(View.VISIBLE);
        startAnswerCountdown(recordTimeout, startCdt);
    }

    /**
     * Stores the flag and returns the same value.
     */
    public static boolean setAnswerTimerRunning(WillExpressionFragment fragment, boolean running) {
        fragment.answerTimerRunning = running;
        return running;
    }

    /**
     * 将背景图与截屏合成，截屏中圆形区域用背景图填充，结果转为base64
     */
    public final void composePreviewBitmap() {
        if (bitmapTogetherRunning) {
            WLogger.d(TAG, "is working,return");
            return ;
        }
        WLogger.d(TAG, "bitmapTogether");

        if (previewBitmap !=null && backgroundBitmap != null) {
            bitmapTogetherRunning = true;
            int bitmapWidth = previewBitmap.getWidth();
            int bitmapHeight = previewBitmap.getHeight();

            // 以previewBitmap大小做canvas
            Bitmap backgroundCanvas = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(backgroundCanvas);
            canvas.drawColor(Color.TRANSPARENT);

            float left;
            // 竖：cw < ch时，left按preview与bgImage的左边对齐,
            // 横：按居中处理
            if (camWidth < camHeight) {
                left = previewLeft;
            } else {
                float pw = backgroundBitmap.getWidth();
                float d = (bitmapWidth - pw)/2.0F;
                WLogger.d(TAG,"bgW=" + bitmapWidth +";pw=" + pw + ";d=" + d);
                left = d;
            }
            canvas.drawBitmap(backgroundBitmap,left,pageTop,null);
            canvas.save();
            canvas.restore();

            Bitmap background =  Bitmap.createBitmap(backgroundCanvas);

            // Example: scale 2 gives radius 496 and centre y at borderTop plus 512, with x at half
            // the preview width.
            float x = bitmapWidth / 2;
            float radius = 248.0F * scale;
            float y = borderTop + scale * 8.0F + radius;
            WLogger.d(TAG, "bitmap size:" + bitmapWidth + "," +bitmapHeight + "," +x + "," + y+"," +radius);

            Bitmap outBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas outCanvas = new Canvas(outBitmap);
            // 先画显示区域，
            outCanvas.drawBitmap(previewBitmap, 0.0F, 0.0F, null);

            // 再通过遮罩，获取目标区域
            Paint paint = new Paint();
            // The circle's fill samples the composed background at the same coordinates, so only
            // the circle shows it.
            paint.setShader(new BitmapShader(background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            outCanvas.drawCircle(x,y,radius,paint);
            outCanvas.save();
            outCanvas.restore();

            mergedBitmapBase64 = BitmapUtils.bitmapToBase64(outBitmap);
        } else {
            WLogger.w(TAG,"preview or bg is null!");
        }
    }

    /**
     * Starts a countdown that updates the progress bar every 10 ms; at the end it fills the bar,
     * may close volume detection and, for will type "2", acts by nodMode.
     */
    public final void startAnswerCountdown(final long recordTimeout, final boolean startCdt) {
        WLogger.d(TAG, "startAnswerCdt");

        if (answerCountDownTimer == null) {

            answerCountDownTimer = new CloudFaceCountDownTimer(recordTimeout, 10L) {

                @Override
                public void onTick(long l) {
                    // Progress in thousandths: a 5000 ms timeout with 2000 ms left gives 3000 x
                    // 1000 / 5000 = 600.
                    int progress = (int)  (((recordTimeout - l) * 1000L) / recordTimeout);
                    answerProgressBar.setProgress(progress);
                }

                @Override
                public void onFinish() {
                    answerProgressBar.setProgress(1000);
                    // The field is cleared first so a restart below passes the null check in
                    // startAnswerCountdown.
                    if (answerCountDownTimer != null) {
                        answerCountDownTimer.cancel();
                        answerCountDownTimer = null;
                    }

                    // Only countdowns started with this flag close the volume detection.
                    if (startCdt) {
                        videoRecorder.volumeDetector.finishDetect(1);
                    }

                    if ("2".equals(willType)) {
                        WLogger.d(TAG, "nodModeWork:" + nodMode + ",cur=" + nodCurCount + ",nodRetry=" + nodRetryCount);
                        switch (nodMode) {
                            case 0:
                                // Example: with nodRetryCount 2, the first two timeouts restart
                                // and the third reports 41107.
                                if (nodCurCount < nodRetryCount) {
                                    WLogger.d(TAG, "first nod timeout,try again");
                                    nodCurCount++;
                                    if (answerCountDownTimer != null) {
                                        answerCountDownTimer.cancel();
                                        answerCountDownTimer = null;
                                    }
                                    answerProgressBar.setProgress(0);
                                    // 重新启动第一个点头动作倒计时
                                    startAnswerCountdown(muteTimeout, false);
                                    if (finishCallback != null) {
                                        finishCallback.onNodTimeoutRestart(false);
                                    }
                                } else {
                                    WLogger.d(TAG, "no more first nod,quit!");
                                    if (finishCallback != null) {
                                        finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
                                                "41107", "未完成指定动作", "意愿点头：未完成指定动作"));
                                    }
                                }
                                break;
                            case 1:
                                // The finish callback decides how to restart; this code reports
                                // 41107 once asrCurCount reaches asrRetryCount.
                                if (asrCurCount < asrRetryCount) {
                                    WLogger.d(TAG, "nod confirm timeout,restart again");
                                    if (finishCallback != null) {
                                        finishCallback.onNodTimeoutRestart(true);
                                    }
                                } else {
                                    WLogger.d(TAG, "nod confirm timeout,quit!");
                                    if (finishCallback != null) {
                                        finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
                                                "41107", "未完成指定动作", "意愿点头确认：未完成指定动作"));
                                    }
                                }
                                break;
                            case 2:
                                // 结束上传
                                if (willUploadTimer !=null) {
                                    willUploadTimer.cancel();
                                    willUploadTimer = null;
                                }

                                if (recordWillVideo) {
                                    videoRecorder.stopRecordVideo();
                                }

                                ThreadOperate.runOnUiThread(new WillFinishRunnable(WillExpressionFragment.this));
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            answerCountDownTimer.start();
        }
    }

    /**
     * Makes the content at position current; an out-of-range position returns false without
     * reporting, while a null entry or empty question reports 41108.
     */
    public final boolean selectContent(int position) {
        if (position < willContents.length) {
            WbFaceWillContent wbFaceWillContent = willContents[position];
            if (wbFaceWillContent == null) {
                if (finishCallback != null) {
                    finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
                            "41108", "参数缺失", "wbFaceWillContent == null"));
                }
                return false;
            }
            if (TextUtils.isEmpty(wbFaceWillContent.question)) {
                if (finishCallback != null) {
                    finishCallback.onNativeException(WbFaceInnerError.create("WBFaceErrorDomainNativeProcess",
                            "41108", "参数缺失", "wbFaceWillContent.question or questionAudio == null"));
                }
                return false;
            }
            currentContent = wbFaceWillContent;
            return true;
        }
        return false;
    }

    /**
     * Example: turn 0 of 3 contents shows "1/3".
     */
    public final void showTurnIndex(int turnIndex) {
        topProcessLabel.setText((turnIndex + 1) + "/" + willContents.length);
        topProcessLabel.setVisibility(View.VISIBLE);
        topProcessLabelBg.setVisibility(View.VISIBLE);
    }

    /**
     * Reported when the audio recorder cannot start, with a message about the microphone being in
     * use.
     */
    public final void reportRecordStartFailed() {
        if (finishCallback != null) {
            WbFaceInnerError wbFaceError = new WbFaceInnerError();
            wbFaceError.domain = "WBFaceErrorDomainNativeProcess";
            wbFaceError.code = "41101";
            wbFaceError.desc = "音频录制启动失败，请避免麦克风被占用";
            wbFaceError.reason = "音频录制启动失败，请避免麦克风被占用";
            finishCallback.onNativeException(wbFaceError);
        }
    }

    /**
     * The progress bar is always started without closing detection; startCdt goes only to the
     * volume detector.
     */
    public final void startRecordAnswer(long recordTimeout, boolean startCdt) {
        KycWaSDK.getInstance().trackCustomKVEvent(appContext, "willpage_record_answer_start", null, null);

        boolean started = videoRecorder.startAudioRecord();
        if (started) {
            startAnswerProgress(recordTimeout, false);
            videoRecorder.startAudioDetect(muteThreshold,recordTimeout,muteWaitTime,startCdt, this);
        } else {
            KycWaSDK.getInstance().trackCustomKVEvent(appContext, "willpage_record_answer_start_failed", null, null);
            reportRecordStartFailed();
        }
    }

    /**
     * Starts the fixed-rate text timer once per turn, with one tick per character timed to the
     * audio length, or to the reading speed in reading mode.
     */
    public final void startAnswerTextScroll() {
        expressTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        int textLength = currentContent.question.length();
        // Example: 6000 ms of audio for 30 characters gives 200 ms per character.
        long textTimeLen = audioDuration/textLength;
        if ("3".equals(willType)) {
            // Reading mode uses the reading speed, so 4 characters per second gives 250 ms.
            textTimeLen = (long) (1000.0f / readSpeed);
        }
        WLogger.d(TAG, "len=" + textLength + ",speed=" + textTimeLen);

        if (textScrollTimer == null) {
            textScrollTimer = new WbTimer();
            // The timer thread cancels its task at the end of a turn, so a new task is made when
            // the old one was cleared.
            if (textTask == null) {
                textTask = new TimerTask() {

                    @Override
                    public void run() {
                        Message msg = new Message();// 实例化消息
                        msg.what = 2;// 消息ID
                        textHandler.sendMessage(msg);
                    }
                };
            }

            textScrollTimer.scheduleAtFixedRate(textTask, 0,
                    textTimeLen);
        }
        // Set even when the timer was already running.
        answerTimerRunning = true;
    }

    /**
     * When currentLine is past the last line, moveCount keeps its value and a warning is logged.
     */
    public final void updateMoveCount() {
        if (lineStarts != null && currentLine < lineStarts.length) {
            moveCount =  lineStarts[currentLine];
        } else {
            WLogger.w(TAG,"updateMoveCount invalid:" + lineStarts + "," + currentLine);
        }
    }

    /**
     * Uses PixelCopy from API 26 when the parameters ask for it; otherwise a drawing-cache capture
     * runs on the bitmap executor.
     */
    private void screenshotView() {
        if (isAdded() && getActivity() != null) {
            WLogger.d(TAG, "screenshotView");
            View view = getActivity().getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= 26 && useTuring) {
                WLogger.d(TAG, "use pixelCopy");
                pixelCopyScreenshot(view);
            } else {
                WLogger.d(TAG,"use self screenshot");
                WLogger.d(TAG, "bitmapScreenshot");
                bitmapScreenshotting = true;
                bitmapExecutor.submit(new DrawingCacheTask(this, view));
            }
        } else {
            WLogger.w(TAG, "screenshotView willFragemnt not added() or is null!");
        }
    }

    /**
     * Copies the window into a bitmap the size of the decor view; the result arrives through the
     * listener on a handler made here, and a request error is logged.
     */
    private void pixelCopyScreenshot(View screenView) {
        if (screenView == null) {
            WLogger.w(TAG,"pixelCopyScreenshot view is null!");
            return;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            final Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
            WLogger.d(TAG,"bitmap size:" + screenView.getWidth() + "," +screenView.getHeight());
            try {
                PixelCopy.request(getActivity().getWindow(), bitmap, new PixelCopyListener(this, bitmap, screenView),
                        new Handler());
            } catch (Exception e) {
                e.printStackTrace();
                WLogger.e(TAG, "PixelCopy FAILED!" + e.toString());
            }
        }
    }

    /**
     * The first countdown tick comes 500 ms in and then every second, showing 3, 2 and 1 at 0.5,
     * 1.5 and 2.5 seconds; the 3500 ms timer with 3000 ms ticks is made only once.
     */
    private void showCountDownAnimation() {
        WLogger.i(TAG, "showCountDownAnimation");

        if (screenTimer == null) {
            screenTimer = new WbTimer();
            screenTimer.scheduleAtFixedRate(countTask, 500, 1000);
        }

        if (countDownTimer == null) {
            countDownTimer = new HideTipTimer(this,3500, 3000);
            countDownTimer.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Adds nothing to the base behaviour; views are looked up in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
