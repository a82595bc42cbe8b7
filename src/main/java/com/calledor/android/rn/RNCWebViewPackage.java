/*
 * Registers the RNCWebView native module and view manager with React Native, keeping the created
 * instances so each can reach the other through this package. Each created module and manager
 * receives this package through setPackage.
 */
package com.calledor.android.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provides the RNCWebView native module and view manager.
 */
public class RNCWebViewPackage implements ReactPackage {
    private RNCWebViewModule module;
    private RNCWebViewManager manager;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext){
        List<NativeModule> modules = new ArrayList<>();
        // The newest module replaces any earlier one, so getModule returns the module from the
        // most recent createNativeModules call, or null before the first.
        module = new RNCWebViewModule(reactContext);
        module.setPackage(this);
        modules.add(module);
        return modules;
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // No JavaScript modules are provided.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        manager = new RNCWebViewManager(reactContext);
        manager.setPackage(this);
        return Arrays.<ViewManager>asList(
            manager
        );
    }

    public RNCWebViewModule getModule() {
        return module;
    }
}
