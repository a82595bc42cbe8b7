/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** A plain view group that starts the instance for its application. */
public class ReactRootView extends FrameLayout {
    private ReactInstanceManager m_reactInstanceManager;
    private String m_moduleName;
    private Bundle m_appProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        m_reactInstanceManager = reactInstanceManager;
        m_moduleName = moduleName;
        m_appProperties = initialProperties;
        reactInstanceManager.createReactContextInBackground();
    }

    public void unmountReactApplication() {
        m_reactInstanceManager = null;
    }
}
