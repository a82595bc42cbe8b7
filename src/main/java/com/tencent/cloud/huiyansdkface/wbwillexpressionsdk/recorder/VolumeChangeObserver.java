/*
 * Reads and sets the media volume as a fraction of the stream's maximum through AudioManager. A
 * nested broadcast receiver re-reads that fraction whenever a volume change for the same stream
 * arrives. While the WillExpressionFragment listener has not passed its volume check and its
 * answer timer runs, a volume at or below its threshold is reported as error 41106 through the
 * fragment's finish callback. The receiver holds the observer weakly and does nothing once the
 * observer is gone.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment.WillExpressionFragment;

import java.lang.ref.WeakReference;

/**
 * 系统媒体（音乐）音量变化观察者，支持注册监听变化和直接获取
 */
public class VolumeChangeObserver {
    private static final String TAG = "VolumeChangeObserver";
    //最小的音量
    private static final float QUIET = 0;
    //不合格的音量阈值
    private static final float NO_VOLUME = QUIET;
    /**
     * Defaults to the music stream; the receiver keeps its own copy of the stream type, taken when
     * it is constructed.
     */
    public int streamType = AudioManager.STREAM_MUSIC;
    public Context context;
    public VolumeReceiver receiver;
    public boolean enabled = false;
    public VolumeListener listener;
    public AudioManager audioManager;

    /**
     * \~chinese
     * 构造函数
     *
     * @param context 上下文
     */
    public VolumeChangeObserver(Context context) {
        this.context = context;

        // The service is looked up through the application context rather than the given one.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     *播放音量控制，返回当前媒体音量占最大值的比例
     *
     */
    public float getCurrentVolumePercent() {
        if (audioManager == null) {
            WLogger.e(TAG, "getCurrentMusicVolume:mAudioManager is null!");
            return NO_VOLUME;
        }

        // The fallback 15 and 0 are used only when a query throws; cur then stays 0 and the result
        // is 0.0.
        int max = 15;
        int cur = 0;
        try {
            max = audioManager.getStreamMaxVolume(streamType);
            cur = audioManager.getStreamVolume(streamType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WLogger.d(TAG, "cur=" + cur + ",max=" + max);

        //真实百分比值
        float percent = (float)cur / max;
        // Rounds to one decimal: cur 7 and max 15 give 0.4667, tmp 5, result 0.5.
        int tmp = Math.round(percent * 10f);
        float result = ((float)tmp) / 10f;
        WLogger.d(TAG, "percent=" + percent + ";intValue=" + tmp + ";result=" + result);
        return result;
    }

    /**
     * 设置type媒体音量的百分比
     * @return 是否设置成功
     */
    public boolean setVolumePercent(float percent) {
        WLogger.i(TAG, "set Volume percent:" + percent);

        int max = 15;
        try {
            max = audioManager.getStreamMaxVolume(streamType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Truncates toward zero: max 15 and percent 0.5 give 7.5, set as 7; flags 0 means no
        // volume UI is shown.
        int v = (int) (max * percent);

        WLogger.i(TAG, "max=" + max + ",set Volume=" + v);

        // Any exception, including one from a null audioManager, makes the method return false.
        try {
            audioManager.setStreamVolume(streamType, v, 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 音量变化监听器
     */
    public interface VolumeListener {
    }

    /**
     * 音量变化监听类
     */
    public static class VolumeReceiver extends BroadcastReceiver {
        public int streamType;
        public WeakReference<VolumeChangeObserver> observerRef;

        public VolumeReceiver(VolumeChangeObserver observer, int streamType) {
            this.observerRef = new WeakReference<>(observer);
            this.streamType = streamType;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the stream extra reads as -1, which matches no stream type.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())
                    && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == streamType) {
                VolumeChangeObserver observer = observerRef.get();
                if (observer == null) {
                    return;
                }
                VolumeListener listener = observer.listener;
                if (listener == null) {
                    return;
                }
                float percent = observer.getCurrentVolumePercent();
                if (percent >= 0){
                    // The listener must be a WillExpressionFragment; once its volume check has
                    // passed, later changes are only ignored.
                    if (!((WillExpressionFragment)listener).passVolCheck) {
                        WLogger.d(WillExpressionFragment.TAG, "check play audio Volume:" + percent);

                        // Both conditions must hold: with threshold 0.2, turning the volume down
                        // to 2 of 15 gives 0.133, rounded to 0.1, and triggers the error.
                        if (((WillExpressionFragment) listener).answerTimerRunning
                                && percent <= ((WillExpressionFragment) listener).lowestPlayVolThre) {
                            WLogger.e(WillExpressionFragment.TAG, "lower than threshold!");
                            // Without a finish callback, a low volume is only logged.
                            if (((WillExpressionFragment) listener).finishCallback != null) {
                                WbFaceInnerError error = new WbFaceInnerError();
                                error.domain = "WBFaceErrorDomainNativeProcess";
                                error.code = "41106";
                                error.desc = "播报音量太低，用户主动退出";
                                error.reason = "播报音量太低，用户主动退出";
                                ((WillExpressionFragment) listener).finishCallback.onNoVoiceRestart(error);
                            }
                        }
                    }
                }
            }

        }
    }

}
