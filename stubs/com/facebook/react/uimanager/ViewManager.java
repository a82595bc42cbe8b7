/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /**
     * Props from JavaScript, as the UI manager sets them: each (a map, as the app's are) goes to
     * the setter annotated with its name.
     */
    public void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && props.hasKey(prop.name())) {
                try {
                    method.invoke(this, view, props.isNull(prop.name()) ? null : props.getMap(prop.name()));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Events beyond React Native's own: the name dispatched, to {registrationName: the JS prop}. */
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /** A command from JavaScript, such as UIManager.dispatchViewManagerCommand(tag, "goBack", []). */
    public void receiveCommand(T view, String commandId, ReadableArray args) {
    }
}
