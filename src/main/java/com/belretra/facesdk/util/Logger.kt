package com.belretra.facesdk.util

import android.util.Log

/**
 * The SDK's one log line.
 */
object Logger {
    private const val TAG = "EsignSDK"

    fun log(msg: String?) {
        Log.d(TAG, msg ?: "null")
    }
}
