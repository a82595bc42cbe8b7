/*
 * Connects a web page inside an RNCWebView to the shared API registry. onJsExec takes a message
 * with url, key and data, builds a ConfirmBridgeContext and queues the method on the UI thread.
 * Replies are evaluated as a script that calls window.CalledorJsBridge.__invokeCallback with the
 * same key, so the page can match each reply to its request. The /meta entries differ from the
 * React Native side: an unknown path and the path list go out through dispatchMessage under the
 * request key instead of being answered directly.
 */
package com.calledor.android.bridge;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tencent.bugly.crashreport.CrashReport;
import com.calledor.android.tracking.logger.Logger;
import com.calledor.android.webview.RNCWebView;

import java.util.Map;

public class WebViewJsBridge extends BaseJsBridge {

    RNCWebView m_webView;

    public WebViewJsBridge(ReactContext reactContext, RNCWebView webView) {
        super(reactContext);

        m_webView = webView;

        importJavascriptInterface("/meta", new Object() {

            @ApiJsInterface
            public void has(ApiContext bridge) {

                String api = bridge.getStringParameter("api");
                if (api.equals("")) {
                    bridge.setReturn(1, "缺少API参数");
                    Logger.Companion.e("WebViewJsBridge 缺少API参数");
                    return;
                }

                if (m_interface.containsKey(api)) {
                    bridge.setReturn(0, "", true);
                } else {

                    // Forwards the question to the web view side instead of answering false; the
                    // direct false reply only happens when the cast or the dispatch throws.
                    try {
                        WritableMap params = Arguments.createMap();
                        WritableMap argv = Arguments.createMap();
                        ConfirmBridgeContext b = (ConfirmBridgeContext) bridge;
                        params.putString("url", "/meta/has");
                        params.putString("key", b.m_key);
                        argv.putString("api", api);
                        params.putMap("data", argv);
                        m_webView.dispatchMessage(params);
                    } catch (Exception e) {
                        bridge.setReturn(0, "", false);
                    }

                }
            }

            @ApiJsInterface
            public void list(ApiContext bridge) {

                WritableArray array = Arguments.createArray();

                for(Map.Entry<String, InterfaceMethod> entry : m_interface.entrySet()) {
                    array.pushString(entry.getKey());
                }

                // Sent through dispatchMessage; setReturn is only the fallback when the context is
                // not a ConfirmBridgeContext or the dispatch fails.
                try {
                    WritableMap params = Arguments.createMap();
                    ConfirmBridgeContext b = (ConfirmBridgeContext) bridge;
                    params.putString("url", "/meta/list");
                    params.putString("key", b.m_key);
                    params.putArray("data", array);
                    m_webView.dispatchMessage(params);
                } catch (Exception e) {
                    bridge.setReturn(0, "", array);
                }

            }

        });
    }

    public static class ConfirmBridgeContext extends ApiContext
    {
        RNCWebView m_webview;
        /**
         * Request key from the page, echoed into every reply so the page can pair the reply with
         * its request.
         */
        String m_key;

        public ConfirmBridgeContext(String key, ReadableMap argv, RNCWebView webview) {
            super(argv);
            m_webview = webview;
            m_key = key;
        }

        @Override
        public void setReturn(WritableMap map)
        {
            try {

                // Adds the key to the caller's map in place before it is serialized.
                map.putString("key", m_key);

                String json = JSON.toJSONString(map.toHashMap());
                setReturn(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setReturn(String json)
        {
            try {

                // The key is quoted by JSON.toJSONString, while json is inserted as an object
                // literal. The typeof guards make the script do nothing when the page lacks
                // CalledorJsBridge.__invokeCallback. E.g. key k1 and a sync result of code 0 yield
                // __invokeCallback("k1", {..., "key":"k1"}, 0).
                String jsCode = "typeof window['CalledorJsBridge'] !== 'undefined' && " +
                        " typeof window['CalledorJsBridge']['__invokeCallback'] === 'function' && " +
                        " window['CalledorJsBridge']['__invokeCallback'](" + JSON.toJSONString(m_key) + "," + json + "," + (m_isAsyncInterface ? 1 : 0) + ");";

                // WebView methods must be called on the UI thread.
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_webview.evaluateJavascriptWithFallback(jsCode);
                    }
                });
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
            }

        }
    }

    public boolean onJsExec(ReadableMap params) {
        try {

            String api = params.getString("url");
            String key = params.getString("key");
            ReadableMap argv = params.getMap("data");

            Map<String, InterfaceMethod> interfaceMap = getInterface();
            // An unknown path or an empty key returns false with no reply to the page; a null key
            // throws here and also ends in false.
            if (api == null || !interfaceMap.containsKey(api) || key.isEmpty()) {
                return false;
            }

            ConfirmBridgeContext bridge = new ConfirmBridgeContext(key, argv, m_webView);
            // Checked only after the key is known, so the error can still reach the waiting
            // request.
            if (argv == null) {
                bridge.setReturn(1, "参数不是合法的json对象");
                Logger.Companion.e("WebViewJsBridge_onJsExec 参数不是合法的json对象");
                return true;
            }

            invokeBridge(interfaceMap.get(api), bridge);

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    @Override
    protected void invokeBridge(InterfaceMethod method, ApiContext bridge) {

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invokeInnerBridge(method, bridge);
            }
        });
    }

}
