/*
 * Owns one MediaPlayer and tears it down; the completion and error listeners call stopPlayback
 * once playback ends or fails.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import android.media.MediaPlayer;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

/**
 * 基于MediaPlayer的音频播放器
 */
public class AudioPlayer {

    public MediaPlayer mediaPlayer;

    /**
     * 停止播放释放底层MediaPlayer
     */
    public void stopPlayback() {
        // The null check makes repeat calls do nothing; if stop throws, release and clearing the
        // field are skipped.
        if (mediaPlayer != null) {
            WLogger.d("WbAudioPlayer", "stopPlay");
            //Stop the mediaPlayer
            try {
                mediaPlayer.stop();
                //Release the mediaPlayer
                mediaPlayer.release();
                //Set mediaPlayer to null
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface PlayCallback {
    }


}
