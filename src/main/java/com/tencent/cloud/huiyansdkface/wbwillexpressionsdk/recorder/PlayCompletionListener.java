/*
 * Runs once the question audio has finished playing. It marks the fragment as not playing,
 * re-enables the question view's scroll bar and starts the answer timer. It then branches on
 * willType: "0" starts reading, "1" starts answering, and "2" sets up nod detection with an action
 * handler and animation. Last, it stops and releases the AudioPlayer.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;

import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillProcessCallback;
import com.tencent.cloud.huiyansdkface.facelivesdk.R;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.QuestionPlayCallback;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.WillActDetectHandler;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.WillExpressionFragment;

/**
 * 播放完成监听器
 */
public class PlayCompletionListener implements MediaPlayer.OnCompletionListener {

    public final AudioPlayer player;
    public final AudioPlayer.PlayCallback callback;

    public PlayCompletionListener(AudioPlayer audioPlayer, AudioPlayer.PlayCallback playCallback) {
        this.player = audioPlayer;
        this.callback = playCallback;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        WLogger.d("WbAudioPlayer", "audioInfoPlayer play end!");
        // The callback must be a QuestionPlayCallback; its fragment is then driven directly.
        WillExpressionFragment fragment = ((QuestionPlayCallback) callback).fragment;
        WLogger.i(WillExpressionFragment.TAG, "onPlayFinish");
        WillExpressionFragment.updatePlayState(fragment, false);
        fragment.questionView.setHorizontalScrollBarEnabled(true);
        // The timer starts for every will type, before the branch picks the answer flow.
        fragment.answerTimer.start(fragment.answerDuration);
        // 按意愿类型进入对应的作答流程
        if ("0".equals(fragment.willType)) {
            WillExpressionFragment.startWillRead(fragment, true);
        } else if ("1".equals(fragment.willType)) {
            WillExpressionFragment.startWillAnswer(fragment);
        } else if ("2".equals(fragment.willType)) {
            WLogger.i(WillExpressionFragment.TAG, "startWillNod");
            WillActDetectHandler handler = new WillActDetectHandler(fragment);
            // The same handler is kept on the fragment and, when a process callback exists, passed
            // to it together with type 2.
            fragment.answerHandler = handler;
            WbWillProcessCallback processCallback = fragment.willProcessCallback;
            if (processCallback != null) {
                processCallback.onEnterWillAnswer(2, handler);
            }
            fragment.tipListener.onUpdateTip(fragment.uiTips.kyc_will_answer_nod);
            ((Animatable) fragment.answerImage.getDrawable()).stop();
            // The running animation is stopped before the drawable is swapped, and the new one is
            // started after; both casts expect Animatable drawables.
            fragment.answerImage.setImageResource(R.drawable.wbcf_will_nod_ani);
            ((Animatable) fragment.answerImage.getDrawable()).start();
            fragment.startDetect(fragment.detectDuration, false);
        }
        // Runs for every type, including "3" or unknown values, which get no answer flow in this
        // listener.
        player.stopPlayback();
    }

}
