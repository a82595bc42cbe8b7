package com.calledor.android;

import android.app.IUriGrantsManager;
import android.content.pm.ParceledListSlice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Robolectric has no uri-grants service, and the Baidu stats SDK asks it for the app's persisted
 * uri permissions on a background thread. Here the service holds none.
 */
@Implements(className = "android.app.UriGrantsManager", isInAndroidSdk = false)
public class ShadowUriGrantsManager {

    @Implementation
    protected static IUriGrantsManager getService() {
        return (IUriGrantsManager) Proxy.newProxyInstance(IUriGrantsManager.class.getClassLoader(),
                new Class<?>[]{IUriGrantsManager.class},
                (proxy, method, args) -> method.getReturnType() == ParceledListSlice.class ? ParceledListSlice.emptyList() : null);
    }
}
