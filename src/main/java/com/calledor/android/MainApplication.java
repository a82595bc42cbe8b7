/*
 * Sets up the app-wide singletons in order at process start: the static application handle, shared
 * preferences, the HTTP helper with its base url, config, navigation, notifications, home-page
 * settings and the risk SDK. It also counts started activities in Constant.appCount and hands
 * React Native the host that SplashActivity builds.
 */
package com.calledor.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dx.mobile.risk.RiskSdk;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.calledor.android.api.NavigationApi;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.lib_common.HttpCommon;
import com.calledor.android.lib_common.utils.SharedUtils;
import com.calledor.android.lib_net.core.HttpHelper;
import com.calledor.android.server.HomePageInfo;
import com.calledor.android.ui.Notify;
import com.calledor.android.util.Config;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Set as the first step of onCreate, so getApplication returns null only before the
     * application has been created.
     */
    private static MainApplication ms_application;

    public RiskSdk riskSdk;

    public static MainApplication getApplication() {
        return ms_application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ms_application = this;
        SharedUtils.init(this);
        HttpHelper.Companion.init(this, HttpCommon.INSTANCE.getBaseUrl(this));
        Config.init(this);
        NavigationApi.init(this);
        Notify.register(this);
        // The cached settings serve this launch's splash ad; the fresh ones are cached for the next.
        HomePageInfo.init(this);
        HomePageInfo.requestSetting(this, (code, msg, data) -> {});
        riskSdk = RiskSdk.getInstance(this);
        // appCount is the number of started activities, so zero means the app is in the background.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Started and stopped calls come in pairs for each activity, so an activity that
                // restarts, for example on rotation, brings the count back to where it was.
                Constant.appCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Constant.appCount--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        // Built by SplashActivity from this application.
        return SplashActivity.getReactNativeHost(this);
    }
}
