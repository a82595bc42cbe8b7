/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Keeps the packages; the instance manager is made on first use. */
public abstract class ReactNativeHost {
    private final Application m_application;
    private ReactInstanceManager m_reactInstanceManager;

    protected ReactNativeHost(Application application) {
        m_application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (m_reactInstanceManager == null) {
            m_reactInstanceManager = new ReactInstanceManager(m_application, getPackages());
        }
        return m_reactInstanceManager;
    }

    public boolean hasInstance() {
        return m_reactInstanceManager != null;
    }

    protected String getJSBundleFile() {
        return null;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
