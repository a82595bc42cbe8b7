/*
 * Native module through which JavaScript reads the app version, environment and user agent as
 * constants. Scripts can also run bridge commands, read and write cookies and key-value storage,
 * register URL interception rules and change the soft-input mode. Each promise-based method
 * resolves on success, or rejects with code "10001" and the exception message on failure. Generic
 * commands go through one ReactApiJsBridge built per module instance.
 */
package com.calledor.android.rn;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.calledor.android.XApplication;
import com.calledor.android.bridge.ReactApiJsBridge;
import com.calledor.android.lib_common.utils.Store;
import com.calledor.android.lib_common.utils.SystemInfo;
import com.calledor.android.lib_common.utils.UserAgent;
import com.calledor.android.util.CookieUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 提供给 rn 调用的原生 api 模块
 */

public class RNCApiModule extends ReactContextBaseJavaModule {
    /****** 导出js的constant 字段 ******/
    private static final String VERSION_KEY = "VERSION";
    /**
     * Constant keys become properties of the module object in JavaScript, for example
     * ApiModule.ENV.
     */
    private static final String ENVIRONMENT_KEY = "ENV";
    private static final String USER_AGENT_KEY = "USER_AGENT";

    /**
     * The React context is kept to reach the current Activity and to pass to the storage, cookie
     * and version helpers.
     */
    private ReactApplicationContext mContext = null;
    private ReactApiJsBridge mBridge;

    public RNCApiModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mContext = reactContext;

        mBridge = new ReactApiJsBridge(reactContext);
    }

    /**
     * 导出常数到另一个地方（比如js代码）  Override方法
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // ENV is fixed to "release" here, whatever the build type.
        constants.put(ENVIRONMENT_KEY, "release");
        // SystemInfo caches the version after the first lookup, and it is an empty string if the
        // lookup fails.
        constants.put(VERSION_KEY, SystemInfo.getVersion(mContext));
        constants.put(USER_AGENT_KEY, UserAgent.INSTANCE.getReactNativeUserAgent(mContext));
        return constants;
    }

    /**
     * 统一jsexec回调接口
     */
    @ReactMethod
    public void postMessage(String exec, ReadableMap data, Callback callback) {
        // The callback is passed through unchanged; whether and when it runs depends on the
        // bridge.
        mBridge.onJsExec(exec, data, callback);
    }

    /**
     * 获取cookie
     *
     * @param url
     * @param promise
     */
    @ReactMethod
    public void getCookie(String url, Promise promise) {
        try {
            promise.resolve(CookieUtil.get(mContext, url));
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    /**
     * 设置cookie
     *
     * @param url
     * @param value
     * @param promise
     */
    @ReactMethod
    public void setCookie(String url, ReadableMap value, Promise promise) {
        try {
            StringBuffer sb = new StringBuffer();
            // Builds one cookie string from the map. For example, name sid, value abc and path "/"
            // give "sid=abc;expires=E;path=/;domain=D;", where E and D are the map's expires and
            // domain values.
            sb.append(value.getString("name") + "=" + value.getString("value") + ";")
                    .append("expires=" + value.getString("expires") + ";")
                    .append("path=" + value.getString("path") + ";")
                    .append("domain=" + value.getString("domain") + ";");

            CookieUtil.set(mContext, url, sb.toString());
            promise.resolve("");
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    /**
     * 从headers中解析设置cookie
     *
     * @param url
     * @param value
     * @param promise
     */
    @ReactMethod
    public void setCookiesFromResponse(String url, String value, Promise promise) {
        // Splits a joined Set-Cookie header at each comma followed by whitespace, except a comma
        // within 100 characters after "expires=" (matched case-insensitively). So "a=1, b=2" gives
        // two cookies, but the comma after the weekday inside an expires date does not split. The
        // repeat count is bounded because Java lookbehind must have a bounded length.
        String[] cookies = value.split("(?i)(?<!expires=[^,]{1,100}),\\s+");
        ArrayList<String> cookiesValues = new ArrayList<>(Arrays.asList(cookies));
        try {
            CookieUtil.set(mContext, url, cookiesValues);
            promise.resolve("");
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    /**
     * 存储数据
     *
     * @param key
     * @param value
     * @param promise
     */
    @ReactMethod
    public void setStorage(String key, String value, Promise promise) {
        try {
            // Resolves with null once Store has accepted the value.
            Store.setStorage(mContext, key, value);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    /**
     * 获取数据
     *
     * @param key
     * @param promise
     */
    @ReactMethod
    public void getStorage(String key, Promise promise) {
        try {
            // Resolves with whatever Store returns for the key, passed to JavaScript unchanged.
            promise.resolve(Store.getStorage(mContext, key));
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    /**
     * 拦截规则
     *
     * @param reg
     * @param promise
     */
    @ReactMethod
    public void setInterceptUrlRule(ReadableArray reg, Promise promise) {
        try {
            // The JavaScript array is handed to the application singleton, so the rules apply
            // across the app rather than only to this module.
            XApplication.getInstance().setInterceptUrlRegExps(reg);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("10001", "线程错误：" + e.getLocalizedMessage());
        }
    }

    /***
     * 软键盘行为
     * @param mode
     * @param promise
     */
    @ReactMethod
    public void setSoftInputMode(final int mode, final Promise promise) {
        // Window flags must be changed on the UI thread, so the work is posted there and the
        // promise resolves from that thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = mContext.getCurrentActivity();
                // Only ADJUST_PAN and ADJUST_RESIZE are applied. Any other value, or having no
                // current activity, leaves the window unchanged but still resolves the promise.
                if (activity != null) {
                    if (mode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
                        //如果是设置键盘弹窗不遮挡聊天栏输入框，设置键盘弹窗的时候自动顶起页面
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else if(mode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE){
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
                promise.resolve(null);
            }
        });
    }

    /**
     * 返回的rn 模块名字
     */
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.ApiModule.
        return "ApiModule";
    }
}
