/*
 * Handles a MediaPlayer error: formats what and extra as "what,extra" (for example "1,-1004"),
 * passes it to the question callback and stops the player.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import android.media.MediaPlayer;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.QuestionPlayCallback;

public class PlayErrorListener implements MediaPlayer.OnErrorListener {

    public final AudioPlayer player;
    public final AudioPlayer.PlayCallback callback;

    public PlayErrorListener(AudioPlayer audioPlayer, AudioPlayer.PlayCallback playCallback) {
        this.player = audioPlayer;
        this.callback = playCallback;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String errorMsg = what + "," + extra;
        WLogger.e("WbAudioPlayer", "audioInfoPlayer error:" + errorMsg);
        ((QuestionPlayCallback) callback).onPlayError("play error", errorMsg);
        player.stopPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }

}
