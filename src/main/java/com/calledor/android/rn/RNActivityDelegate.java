/*
 * Sends a React Native activity's lifecycle, key, back and permission events to an RNDelegate
 * created in onCreate instead of the base delegate. It also sets that delegate's root view as the
 * activity's content. Permission results are held until the next onResume and delivered there.
 * onDestroy also asks RNRootViewPreLoader to detach the view for the main component name.
 */
package com.calledor.android.rn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.modules.core.PermissionListener;

/**
 * 自定义的 ReactActivityDelegate，通过 RNDelegate 管理 React 根视图与生命周期。
 */

public class RNActivityDelegate extends ReactActivityDelegate {
    private final @Nullable Activity mActivity;
    private final @Nullable String mMainComponentName;
    /**
     * Null until onCreate, so getReactInstanceManager and the lifecycle overrides must not run
     * before it.
     */
    private RNDelegate mReactDelegate;
    public RNActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
        super(activity, mainComponentName);
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    /**
     * Returns the {@link ReactInstanceManager} held by the {@link RNDelegate}.
     */
    @Override
    public ReactInstanceManager getReactInstanceManager() {
        return mReactDelegate.getReactInstanceManager();
    }

    /** 重写添加自己的容器 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String mainComponentName = getMainComponentName();
        mReactDelegate = new RNDelegate(
                getPlainActivity(),
                getReactNativeHost(),
                mainComponentName,
                getLaunchOptions()) {
            // The anonymous subclass hands root-view creation back to this delegate's
            // createRootView, so subclasses of this class still decide which root view is used.
            @Override
            protected ReactRootView createRootView() {
                return RNActivityDelegate.this.createRootView();
            }
        };
        // With a null component name nothing is loaded here, and loadApp must be called later with
        // an app key.
        if (mMainComponentName != null) {
            loadApp(mainComponentName);
        }
    }

    @Override
    protected void loadApp(String appKey) {
        mReactDelegate.loadApp(appKey);
        // The root view is set as content only after loadApp, so the view put on screen is the one
        // the app was started in.
        getPlainActivity().setContentView(mReactDelegate.getReactRootView());
    }

    @Override
    protected void onPause() {
        mReactDelegate.onHostPause();
    }

    @Override
    protected void onResume() {
        mReactDelegate.onHostResume();

        // A result saved by onRequestPermissionsResult is delivered only after onHostResume has
        // run. It is then cleared, so each result is delivered at most once.
        if (mPermissionsCallback != null) {
            mPermissionsCallback.invoke();
            mPermissionsCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        mReactDelegate.onHostDestroy();
        // Detaches the view cached under the main component name, which may be null.
        RNRootViewPreLoader.detachView(mMainComponentName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mReactDelegate.onActivityResult(requestCode, resultCode, data, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mReactDelegate.shouldShowDevMenuOrReload(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        return mReactDelegate.onBackPressed();
    }

    /** 请求权限 */
    private @Nullable PermissionListener mPermissionListener;
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void requestPermissions(
            String[] permissions, int requestCode, PermissionListener listener) {
        mPermissionListener = listener;
        // The listener is kept until a result consumes it, and a newer request replaces it.
        getPlainActivity().requestPermissions(permissions, requestCode);
    }

    /** 请求权限回调 */
    private @Nullable Callback mPermissionsCallback;

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        // The result is wrapped rather than delivered, and onResume invokes it. The listener is
        // dropped only when it returns true; one that returns false stays to receive later
        // results.
        mPermissionsCallback =
                new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        if (mPermissionListener != null
                                && mPermissionListener.onRequestPermissionsResult(
                                requestCode, permissions, grantResults)) {
                            mPermissionListener = null;
                        }
                    }
                };
    }
}
