package com.belretra.facesdk.jsbridge

import android.webkit.WebView

object JsBridgeInjector {
    const val ASSET_NAME = "EsignWebViewJavascriptBridge.js"
    const val NATIVE_NAME = "EsignNativeBridge"

    /** Evaluates the asset's script in the page; a missing asset injects nothing. */
    fun inject(webView: WebView, assetName: String) {
        val script = try {
            webView.context.assets.open(assetName).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return
        }
        webView.evaluateJavascript(script, null)
    }
}
