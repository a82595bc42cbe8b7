/*
 * Both url-loading overrides, the request form and the deprecated string form, go to
 * shouldOverride, so a subclass judges a single url string. After each finished page the bridge
 * asset is injected, and only then is onPageLoaded called. An SSL error cancels the load instead
 * of proceeding.
 */
package com.belretra.facesdk.jsbridge

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Injects the bridge script into each finished page; subclasses decide about other urls in
 * shouldOverride and hear of loaded pages in onPageLoaded.
 */
open class BridgeWebViewClient(private val webView: BridgeWebView) : WebViewClient() {

    /**
     * Returning false lets the web view load every url itself.
     */
    open fun shouldOverride(url: String?): Boolean = false

    open fun onPageLoaded(view: WebView?, url: String?) {}

    /**
     * A null request passes null on to shouldOverride.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        shouldOverride(request?.url?.toString())

    @Deprecated("for pages on old releases")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = shouldOverride(url)

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Injection comes before onPageLoaded, so a subclass's code there runs after the bridge
        // script has already been sent to the page.
        JsBridgeInjector.inject(webView, JsBridgeInjector.ASSET_NAME)
        onPageLoaded(view, url)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }
}
