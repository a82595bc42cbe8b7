/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

/** Passes the activity's lifecycle on to its delegate. */
public abstract class ReactActivity extends Activity implements PermissionAwareActivity {
    private final ReactActivityDelegate m_delegate;

    protected ReactActivity() {
        m_delegate = createReactActivityDelegate();
    }

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_delegate.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_delegate.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_delegate.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_delegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return m_delegate.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (!m_delegate.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (!m_delegate.onNewIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        m_delegate.requestPermissions(permissions, requestCode, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        m_delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected final ReactNativeHost getReactNativeHost() {
        return m_delegate.getReactNativeHost();
    }

    protected final ReactInstanceManager getReactInstanceManager() {
        return m_delegate.getReactInstanceManager();
    }
}
