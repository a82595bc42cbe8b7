/*
 * Hosts a React Native screen inside an activity while reusing root views cached by
 * RNRootViewPreLoader. loadApp takes a cached root view if one exists for the app key, otherwise
 * builds, starts and caches a new one, then detaches it from any earlier parent so the activity
 * can attach it. onHostDestroy unmounts the view and notifies the instance manager.
 */
package com.calledor.android.rn;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;

public class RNDelegate extends ReactDelegate {

    private final Activity mActivity;

    private ReactRootView mReactRootView;

    private String mMainComponentName;

    private Bundle mLaunchOptions;

    /**
     * Kept so onHostDestroy can check whether a React instance exists before notifying it.
     */
    private ReactNativeHost reactNativeHost;
    public RNDelegate(
            Activity activity,
            ReactNativeHost nativeHost,
            @Nullable String mainComponentName,
            @Nullable Bundle launchOptions) {
        super(activity, nativeHost, mainComponentName, launchOptions);
        mActivity = activity;
        reactNativeHost = nativeHost;
        mMainComponentName = mainComponentName;
        mLaunchOptions = launchOptions;
    }

    @Override
    public void loadApp() {
        loadApp(mMainComponentName);
    }

    @Override
    public void loadApp(String appKey) {
        // Getting a cached view also rebinds its context to this activity.
        mReactRootView = RNRootViewPreLoader.getReactRootView(mActivity, appKey);
        try {
            if (mReactRootView == null) {
                Log.d("koma", "loadApp without Cache");
                // Building a fresh root view clears the context held by the preloader; it is set
                // again when the preloader's instance listener receives an initialized context.
                RNRootViewPreLoader.resetReactContext();
                mReactRootView = createRootView();
                mReactRootView.startReactApplication(getReactInstanceManager(), appKey, mLaunchOptions);
                RNRootViewPreLoader.setReactRootView(appKey, mReactRootView);
            } else {
                Log.d("koma", "loadApp with Cache");
            }

            // A cached view may still sit in the layout of an earlier screen, and a view can only
            // have one parent, so it is removed before this activity adds it.
            ViewParent parentView = mReactRootView.getParent();
            if (parentView != null) {
                ((ViewGroup) parentView).removeView(mReactRootView);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so getReactRootView may return null afterwards.
            e.printStackTrace();
        }

    }

    @Override
    public ReactRootView getReactRootView() {
        return mReactRootView;
    }

    @Override
    public void onHostDestroy() {
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
        // The instance manager is only notified when an instance was created, so destroying the
        // host never creates one.
        if (reactNativeHost != null && reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostDestroy(mActivity);
        }
    }
}
