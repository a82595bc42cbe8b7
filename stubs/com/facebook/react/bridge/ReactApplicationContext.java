/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ReactContext {
    private final Map<String, NativeModule> m_modules = new LinkedHashMap<>();

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void registerNativeModule(NativeModule module) {
        m_modules.put(module.getName(), module);
    }

    /** A native module by its JavaScript name, as NativeModules.<name> reaches it. */
    public NativeModule getNativeModule(String name) {
        return m_modules.get(name);
    }
}
