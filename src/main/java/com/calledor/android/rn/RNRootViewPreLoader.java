/*
 * Caches started React Native root views by app name so a screen can be shown without starting the
 * app again. preLoad builds a view on an application-context MutableContextWrapper and starts it;
 * getReactRootView later points the wrapper at the activity showing it, and detachView points it
 * back and empties the entry. The shared static cache and the last initialized ReactContext are
 * used by RNDelegate, which also fills the cache through setReactRootView.
 */
package com.calledor.android.rn;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.calledor.android.MainApplication;

import java.util.Map;
import java.util.WeakHashMap;

public class RNRootViewPreLoader {

    public static final int REQUEST_OVERLAY_PERMISSION_CODE = 1111;
    public static final String REDBOX_PERMISSION_MESSAGE =
            "Overlay permissions needs to be granted in order for react native apps to run in dev mode";


    /**
     * Created lazily by preLoad or setReactRootView; until then lookups return null.
     */
    public static Map<String, ReactRootView> CACHE;
    /**
     * Last ReactContext reported by an instance manager listener added in preLoad; cleared by
     * resetReactContext.
     */
    private static ReactContext reactContext;

    public static ReactContext getReactContext() {
        return reactContext;
    }

    /**
     * 预加载ReactRootView
     *
     * @param params    传给RN页面的参数
     * @param appName   需要注册的RN页面Component ID，需要与js端注入的一致
     */
    public static void preLoad(Context context, Bundle params, String appName) {
        if (CACHE == null) {
            CACHE = new WeakHashMap<>();
        }
        // An existing view for this app name is left as is, so repeated preloads do not restart
        // it.
        ReactRootView reactRootView = CACHE.get(appName);
        if (reactRootView != null) {
            return;
        }
        if (params == null) {
            params = new Bundle();
        }
        // Each preload stamps the launch options with the current time in milliseconds.
        params.putLong("launchTime", System.currentTimeMillis());
        // The wrapper starts on the application context so the view can be built before any
        // activity exists, and its base can be swapped later.
        reactRootView = new ReactRootView(new MutableContextWrapper(context.getApplicationContext()));
        // Requires the application object to be MainApplication.
        ReactNativeHost reactNativeHost = ((MainApplication) context.getApplicationContext()).getReactNativeHost();
        ReactInstanceManager reactInstanceManager = reactNativeHost
                .getReactInstanceManager();
        reactRootView.startReactApplication(reactInstanceManager, appName, params);
        CACHE.put(appName, reactRootView);
        // A listener is added on each preload that builds a view, and every initialized context it
        // receives overwrites the stored one.
        reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(final ReactContext initializedContext) {
                Log.e("koma", "onReactContextInitialized 1111");
                reactContext = initializedContext;
            }
        });
    }

    /**
     * 获取RN页面的ReactRootView
     *
     * @param appName  需要注册的RN页面Component ID，需要与js端注入的一致
     */
    public static ReactRootView getReactRootView(Activity activity, String appName) {
        if (CACHE == null) {
            return null;
        }
        ReactRootView reactRootView = CACHE.get(appName);
        if (reactRootView == null) {
            return null;
        }
        // Only views built on a MutableContextWrapper can be rebound; other views are returned
        // with their own context.
        if (reactRootView.getContext() instanceof MutableContextWrapper) {
            MutableContextWrapper contextWrapper = (MutableContextWrapper) reactRootView.getContext();
            contextWrapper.setBaseContext(activity);
        }
        return reactRootView;
    }

    /**
     * 从父View中移除缓存的View，并清除缓存
     */
    public static void detachView(String appName) {
        try {
            ReactRootView reactRootView = CACHE.get(appName);
            if (reactRootView == null) return;

            ViewGroup parent = (ViewGroup) reactRootView.getParent();

            if (parent != null) {
                parent.removeView(reactRootView);
            }

            if (reactRootView.getContext() instanceof MutableContextWrapper) {
                MutableContextWrapper contextWrapper = (MutableContextWrapper) reactRootView.getContext();
                // Returning the base to the application context lets the view outlive the activity
                // it was shown in.
                contextWrapper.setBaseContext(reactRootView.getContext().getApplicationContext());
            }
            if (CACHE != null) {
                // The key remains with a null value, so later lookups return null and preLoad
                // builds a new view.
                CACHE.put(appName, null);
            }
        } catch (Throwable e) {
            // Any error, including an absent cache, is logged and not rethrown.
            Log.e("RNRootViewPreLoader", e.getMessage());
        }
    }

    public static ReactRootView setReactRootView(String appName, ReactRootView reactRootView) {
        if (CACHE == null) {
            CACHE = new WeakHashMap<>();
        }
        // Replaces any view already cached under the same name.
        CACHE.put(appName, reactRootView);
        return reactRootView;
    }

    public static void resetReactContext() {
        reactContext = null;
    }

    public static void clear() {
        if (CACHE == null) {
            return;
        }
        // Only the entries are dropped; the views are neither detached nor unmounted here.
        CACHE.clear();
    }
}
