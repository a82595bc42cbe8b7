/*
 * Connects React Native calls to the shared API registry. onJsExec looks up the path, wraps the
 * arguments and callback in a ReactNativeApiContext and queues the method on the UI thread, so
 * results reach JavaScript when the method later calls setReturn. It also registers /meta/has and
 * /meta/list, which read the registry at call time and so see every entry, their own included.
 */
package com.calledor.android.bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.calledor.android.tracking.logger.Logger;

import java.util.Map;

public class ReactApiJsBridge extends BaseJsBridge {

    ReactApplicationContext m_reactContext;

    public ReactApiJsBridge(ReactApplicationContext reactContext) {
        super(reactContext);

        m_reactContext = reactContext;

        importJavascriptInterface("/meta", new Object() {

            @ApiJsInterface
            public void has(ApiContext bridge) {

                String api = bridge.getStringParameter("api");
                if (api.equals("")) {
                    bridge.setReturn(1, "缺少API参数");
                    Logger.Companion.e("ReactApiJsBridge 缺少API参数");
                    return;
                }

                // Only checks for the exact path string; an unknown path still gets code 0 with
                // data false.
                if (m_interface.containsKey(api)) {
                    bridge.setReturn(0, "", true);
                } else {
                    bridge.setReturn(0, "", false);
                }
            }

            @ApiJsInterface
            public void list(ApiContext bridge) {

                WritableArray array = Arguments.createArray();

                // Iterates a HashMap, so the order of the paths is unspecified.
                for(Map.Entry<String, InterfaceMethod> entry : m_interface.entrySet()) {
                    array.pushString(entry.getKey());
                }

                bridge.setReturn(0, "", array);
            }

        });
    }

    public static class ReactNativeApiContext extends ApiContext
    {
        Callback m_callback;

        public ReactNativeApiContext(ReadableMap argv, Callback callback) throws Exception {
            super(argv);
            m_callback = callback;
        }

        @Override
        protected void setReturn(WritableMap map)
        {
            // Without a callback the result is dropped.
            if (m_callback != null) {
                m_callback.invoke(map);
            }
        }
    }

    /**
     * true means the call was answered or queued, not that it succeeded; false only for a null
     * path or an exception before dispatch.
     */
    public boolean onJsExec(String api, ReadableMap argv, Callback callback) {
        if (api == null) {
            return false;
        }

        try {

            ReactNativeApiContext bridge = new ReactNativeApiContext(argv, callback);

            Map<String, InterfaceMethod> interfaceMap = getInterface();
            if (!interfaceMap.containsKey(api)) {
                bridge.setReturn(1, "没有找到指定的api");
                Logger.Companion.e("ReactApiJsBridge_onJsExec 没有找到指定的api");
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
