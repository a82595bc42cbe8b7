/*
 * Parses the page's data as JSON, reads action, logs it, and calls the matching
 * NotificationCallback method before answering "ok". Null, empty or malformed data gives an empty
 * action and the answer "unknown".
 */
package com.belretra.facesdk.jsbridge

import android.app.Activity
import com.belretra.facesdk.util.Logger
import org.json.JSONObject

/**
 * The agreement page's "notification": {"action":"accept"} or {"action":"reject"}. Anything else
 * is answered with "unknown" and changes nothing.
 */
class NotificationHandler(private val activity: Activity, private val callback: NotificationCallback) : BridgeHandler {

    interface NotificationCallback {
        fun onAccept()
        fun onReject()
    }

    override fun handler(data: String?, function: CallBackFunction) {
        val action = try {
            JSONObject(data ?: "").optString("action")
        } catch (e: Exception) {
            ""
        }
        Logger.log("notification: $action")
        when (action) {
            "accept" -> callback.onAccept()
            "reject" -> callback.onReject()
            else -> {
                function.onCallBack("unknown")
                // Returning here keeps "ok" from also being sent after "unknown".
                return
            }
        }
        function.onCallBack("ok")
    }
}
