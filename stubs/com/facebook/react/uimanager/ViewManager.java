/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** A command from JavaScript, such as UIManager.dispatchViewManagerCommand(tag, "goBack", []). */
    public void receiveCommand(T view, String commandId, ReadableArray args) {
    }
}
