/*
 * Script calls arrive through a script interface, are moved onto the UI thread, and are routed by
 * handlerName to whichever handler was registered under that name at that moment. A handler's
 * answer goes back by evaluating _handleResponse with the message's callbackId. The view also
 * installs BridgeWebViewClient, which injects the bridge script each time a page finishes loading.
 */
package com.belretra.facesdk.jsbridge

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * A web view whose page reaches native handlers through window.WebViewJavascriptBridge (the
 * injected EsignWebViewJavascriptBridge.js): callHandler(name, data, callback).
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private val handlers = HashMap<String, BridgeHandler>()

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(this.JsReceiver(), JsBridgeInjector.NATIVE_NAME)
        webViewClient = BridgeWebViewClient(this)
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        handlers[name] = handler
    }

    /** A message {handlerName, data, callbackId} from the page; an unknown handler is answered with nothing. */
    fun onMessage(message: String) {
        val json = JSONObject(message)
        val callbackId = json.optString("callbackId")
        val function = object : CallBackFunction {
            override fun onCallBack(data: String?) {
                // A message without a callbackId expects no answer, so nothing is sent back to the
                // page.
                if (callbackId.isEmpty()) return
                val script = "window.WebViewJavascriptBridge && window.WebViewJavascriptBridge._handleResponse(" +
                        JSONObject.quote(callbackId) + "," + JSONObject.quote(data ?: "") + ");"
                // Posted because a handler may answer from any thread, and evaluateJavascript has
                // to run on the UI thread.
                post { evaluateJavascript(script, null) }
            }
        }
        val handler = handlers[json.optString("handlerName")]
        if (handler == null) {
            function.onCallBack(null)
        } else {
            handler.handler(if (json.isNull("data")) null else json.optString("data"), function)
        }
    }

    private inner class JsReceiver {
        @JavascriptInterface
        fun postMessage(message: String) {
            post { onMessage(message) }
        }
    }
}
