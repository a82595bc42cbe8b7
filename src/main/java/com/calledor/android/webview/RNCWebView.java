/*
 * Turns each page message into a map and routes it. The JavaScript interface receives the text and
 * moves it to the UI thread. There it is parsed as JSON, or wrapped under "data" when it is not
 * JSON. The WebViewJsBridge then gets the first chance to handle it, and only messages it declines
 * leave as a TopMessageEvent tagged with this view's id.
 */
package com.calledor.android.webview;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.calledor.android.bridge.WebViewJsBridge;
import com.calledor.android.events.TopMessageEvent;

import java.util.Map;

/**
 * The React Native web view. A page posts {url, key, data} through window.ReactNativeWebView:
 * an API of the bridge answers it in the page, anything else goes to React Native.
 */
@SuppressLint("SetJavaScriptEnabled")
public class RNCWebView extends WebView {

    private final ReactContext m_reactContext;
    private final WebViewJsBridge m_bridge;

    public RNCWebView(ReactContext reactContext) {
        super(reactContext);
        m_reactContext = reactContext;
        // The bridge is given this view so that it can answer inside the page.
        m_bridge = new WebViewJsBridge(reactContext, this);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                // Methods of a JavaScript interface run on a WebView background thread, so the
                // message is moved to the UI thread before it touches the view or React.
                UiThreadUtil.runOnUiThread(() -> onMessage(message));
            }
        }, "ReactNativeWebView");
    }

    @SuppressWarnings("unchecked")
    public void onMessage(String message) {
        WritableMap params;
        try {
            params = Arguments.makeNativeMap((Map<String, Object>) JSON.parseObject(message, Map.class));
        } catch (Exception e) {
            // Text that is not JSON, for example hello, is still delivered, as {data: "hello"}.
            params = Arguments.createMap();
            params.putString("data", message);
        }
        // onJsExec reports whether the bridge took the message; when it did, React Native never
        // sees it.
        if (!m_bridge.onJsExec(params)) {
            dispatchMessage(params);
        }
    }

    public void dispatchMessage(WritableMap data) {
        // getId() is the view's React tag, which lets React Native route the event to this view's
        // component.
        dispatchEvent(new TopMessageEvent(getId(), data));
    }

    public void dispatchEvent(Event event) {
        event.dispatch(m_reactContext.getJSModule(RCTEventEmitter.class));
    }

    public void evaluateJavascriptWithFallback(String script) {
        // No result callback is passed, so the script's return value is discarded.
        evaluateJavascript(script, null);
    }
}
