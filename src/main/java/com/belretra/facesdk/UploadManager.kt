package com.belretra.facesdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Video file choosing for the SDK's pages: the system picker for the page's accepted types, its
 * result handed to the page's callback. When no picker is there, the caller records instead.
 */
class UploadManager private constructor() {

    private var pendingCallback: ValueCallback<Array<Uri>>? = null

    fun attach(webView: WebView, activity: Activity) {
        WebViewConfigurer.getInstance().configure(webView, activity)
    }

    fun setPendingCallback(callback: ValueCallback<Array<Uri>>?) {
        pendingCallback = callback
    }

    fun handleFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, activity: Activity?,
                          params: WebChromeClient.FileChooserParams?): Boolean {
        if (activity == null || params == null) return false
        if (callback != null) pendingCallback = callback
        val intent = params.createIntent()
        if (intent.resolveActivity(activity.packageManager) == null) return false
        activity.startActivityForResult(intent, REQUEST_CODE)
        return true
    }

    /** The legacy (pre-5.0) chooser is not offered. */
    fun handleLegacyChooser(callback: ValueCallback<Uri>?, acceptType: String?, activity: Activity?): Boolean = false

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = pendingCallback ?: return false
        if (requestCode != REQUEST_CODE) return false
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        pendingCallback = null
        return true
    }

    fun cancel() {
        pendingCallback?.onReceiveValue(null)
        pendingCallback = null
    }

    companion object {
        /** H5Activity's REQUEST_CODE_H5, under which it hands the result back. */
        const val REQUEST_CODE = H5Activity.REQUEST_CODE_H5
        private val instance = UploadManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
