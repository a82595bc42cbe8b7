/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates one ReactApplicationContext and, for it, the packages' native modules and view managers;
 * the listeners hear of it on the main looper, as they would once the JavaScript bundle had loaded.
 */
public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Context m_context;
    private final List<ReactPackage> m_packages;
    private final List<ReactInstanceEventListener> m_listeners = new CopyOnWriteArrayList<>();
    private final List<ViewManager> m_viewManagers = new ArrayList<>();
    private ReactApplicationContext m_reactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        m_context = context;
        m_packages = packages;
    }

    /**
     * A second call returns quietly in this stub, where React Native fails an assertion; and the
     * context is built at once on the calling thread, not in the background with a loaded bundle.
     */
    public void createReactContextInBackground() {
        if (m_reactContext != null) {
            return;
        }
        final ReactApplicationContext reactContext = new ReactApplicationContext(m_context);
        for (ReactPackage reactPackage : m_packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.registerNativeModule(module);
            }
            m_viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
        m_reactContext = reactContext;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ReactInstanceEventListener listener : m_listeners) {
                listener.onReactContextInitialized(reactContext);
            }
        });
    }

    public ReactContext getCurrentReactContext() {
        return m_reactContext;
    }

    public List<ViewManager> getViewManagers() {
        return m_viewManagers;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        m_listeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        if (m_reactContext != null) {
            m_reactContext.onHostResume(activity);
        }
    }

    /**
     * Empty in this stub; React Native moves the current context to the paused state here.
     */
    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        if (m_reactContext != null) {
            m_reactContext.onHostDestroy(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (m_reactContext != null) {
            m_reactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        if (m_reactContext != null) {
            m_reactContext.onNewIntent(intent);
        }
    }
}
