/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class ReactDelegate {
    private final Activity m_activity;
    private final ReactNativeHost m_reactNativeHost;
    private final String m_mainComponentName;
    private final Bundle m_launchOptions;
    private ReactRootView m_reactRootView;

    public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, String appKey, Bundle launchOptions) {
        m_activity = activity;
        m_reactNativeHost = reactNativeHost;
        m_mainComponentName = appKey;
        m_launchOptions = launchOptions;
    }

    /**
     * React Native also passes the activity as its back-button handler and throws
     * ClassCastException when it is not a DefaultHardwareBackBtnHandler; this stub neither checks
     * nor passes it.
     */
    public void onHostResume() {
        if (m_reactNativeHost.hasInstance()) {
            getReactInstanceManager().onHostResume(m_activity);
        }
    }

    public void onHostPause() {
        if (m_reactNativeHost.hasInstance()) {
            getReactInstanceManager().onHostPause(m_activity);
        }
    }

    public void onHostDestroy() {
        if (m_reactRootView != null) {
            m_reactRootView.unmountReactApplication();
            m_reactRootView = null;
        }
        if (m_reactNativeHost.hasInstance()) {
            getReactInstanceManager().onHostDestroy(m_activity);
        }
    }

    /** JavaScript's back handler is not there to take the key, so the activity handles it. */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, boolean shouldForwardToReactInstance) {
        if (m_reactNativeHost.hasInstance() && shouldForwardToReactInstance) {
            getReactInstanceManager().onActivityResult(m_activity, requestCode, resultCode, data);
        }
    }

    public void loadApp() {
        loadApp(m_mainComponentName);
    }

    /**
     * React Native throws IllegalStateException when a root view already exists; this stub
     * replaces it.
     */
    public void loadApp(String appKey) {
        m_reactRootView = createRootView();
        m_reactRootView.startReactApplication(getReactInstanceManager(), appKey, m_launchOptions);
    }

    public ReactRootView getReactRootView() {
        return m_reactRootView;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(m_activity);
    }

    /** No developer menu in a release build. */
    public boolean shouldShowDevMenuOrReload(int keyCode, KeyEvent event) {
        return false;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return m_reactNativeHost.getReactInstanceManager();
    }
}
