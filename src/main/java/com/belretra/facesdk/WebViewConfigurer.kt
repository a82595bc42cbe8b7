/*
 * Turns on script, DOM storage, media playback without a tap and mixed-content compatibility for a
 * given web view; one shared instance does it, and the context argument is never read.
 */
package com.belretra.facesdk

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * The settings the SDK's pages need.
 */
class WebViewConfigurer private constructor() {

    @SuppressLint("SetJavaScriptEnabled")
    fun configure(webView: WebView, context: Context) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets page script start audio or video without the user touching the page first.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    companion object {
        private val instance = WebViewConfigurer()

        @JvmStatic
        fun getInstance() = instance
    }
}
