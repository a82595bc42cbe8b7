/*
 * Bundles a VideoAudioRecorder with an EncodeStateCallback as a Boolean result callback for
 * VideoExecutor. It holds no logic of its own, only the two final references set by the
 * constructor.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.recorder;

import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util.VideoExecutor;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.encode.EncodeStateCallback;

public class EncodeJob implements VideoExecutor.ResultCallback<Boolean> {

    public final VideoAudioRecorder recorder;
    public final EncodeStateCallback queue;

    public EncodeJob(VideoAudioRecorder recorder, EncodeStateCallback queue) {
        this.recorder = recorder;
        this.queue = queue;
    }

}
