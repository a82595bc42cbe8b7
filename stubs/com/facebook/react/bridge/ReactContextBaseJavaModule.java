/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule extends BaseJavaModule {
    private final ReactApplicationContext m_reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        m_reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return m_reactContext;
    }

    protected final Activity getCurrentActivity() {
        return m_reactContext.getCurrentActivity();
    }
}
