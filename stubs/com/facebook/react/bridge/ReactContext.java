/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the current activity, the activity-event listeners and the events sent to JavaScript. */
public class ReactContext extends ContextWrapper {
    private final List<ActivityEventListener> m_activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> m_jsCalls = new ArrayList<>();
    private WeakReference<Activity> m_currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return m_currentActivity == null ? null : m_currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        m_currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (getCurrentActivity() == activity) {
            m_currentActivity = null;
        }
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        m_activityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : m_activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : m_activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    /** A JavaScript module: each call on it is kept as {module, method, args...}, as JavaScript would receive it. */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return (T) Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
            List<Object> call = new ArrayList<>();
            call.add(moduleInterface.getSimpleName());
            call.add(method.getName());
            if (args != null) {
                for (Object arg : args) call.add(arg);
            }
            synchronized (m_jsCalls) {
                m_jsCalls.add(call.toArray());
            }
            return null;
        });
    }

    public List<Object[]> getJSCalls() {
        synchronized (m_jsCalls) {
            return new ArrayList<>(m_jsCalls);
        }
    }
}
