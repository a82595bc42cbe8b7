/*
 * Bridges the V3 SDK's PreCallback to FaceLiveCallback. Each pre-detection event is forwarded as
 * it arrives. When pre-detection finishes with code 1000, detection starts on the same manager,
 * and its result is forwarded too.
 */
package com.belretra.facesdk

import com.megvii.meglive_sdk.listener.DetectCallback
import com.megvii.meglive_sdk.listener.PreCallback
import com.megvii.meglive_sdk.manager.MegLiveManager

class PreCallbackAdapter(
    private val listener: FaceLiveCallback,
    private val manager: MegLiveManager
) : PreCallback {
    override fun onPreStart() {
        listener.onPreStart()
    }

    override fun onPreFinish(
        token: String?,
        errorCode: Int,
        errorMsg: String?
    ) {
        listener.onPreFinish(token, errorCode, errorMsg)

        // Any other code ends the flow after onPreFinish, so the listener must handle failures
        // from the code it has already received.
        if (errorCode == 1000) {
            manager.startDetect(object : DetectCallback {
                override fun onDetectFinish(token: String?, errorCode: Int, errorMsg: String?, result: String?) {
                    listener.onDetectFinish(token, errorCode, errorMsg, result)
                }

            })
        }
    }

}
