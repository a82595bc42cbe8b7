/*
 * Runs the React Native root through RNActivityDelegate and pushes native events into it. On
 * create it sends the intent's url and a normalized withLogin flag, and openUrl sends a new url.
 * Activity and permission results go to the permission manager, the Weibo SDK and every registered
 * EasyPermissions listener. NavigationApi hears of both creation and destruction. Messages are
 * dropped while no React context is running.
 */
package com.calledor.android;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.meldara.support.permission.PmManager;
import com.calledor.android.api.NavigationApi;
import com.calledor.android.api.WeiboApi;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.rn.RNActivityDelegate;
import com.calledor.android.rn.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Hosts the React Native root that SplashActivity preloads. The extras "url" and "withLogin" go
 * to the React Native code as a "nativeMessage".
 */
public class HomeActivity extends ReactActivity {

    /**
     * Static, so registered listeners outlive any one activity instance; nothing in this class
     * removes them, and every one receives each permission result.
     */
    private static final List<EasyPermissions.PermissionCallbacks> ms_permissionsListeners = new ArrayList<>();

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new RNActivityDelegate(this, Constant.REACT_NATIVE_BUNDLE_MODULE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationApi.onActivityCreate(this);
        WritableMap map = Arguments.createMap();
        map.putString("url", getStringExtra("url"));
        // Any value other than "1", including a missing extra that was read as "", becomes "0".
        map.putString("withLogin", getStringExtra("withLogin").equals("1") ? "1" : "0");
        sendMessage(map);
    }

    @Override
    protected void onDestroy() {
        NavigationApi.onActivityDestroy(this);
        super.onDestroy();
    }

    public void openUrl(String url) {
        WritableMap map = Arguments.createMap();
        map.putString("url", url);
        sendMessage(map);
    }

    public static void addOnPermissionsListener(EasyPermissions.PermissionCallbacks listener) {
        ms_permissionsListeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PmManager.Companion.single().permissionsResult(requestCode);
        // A Weibo share comes back as this activity's result.
        if (WeiboApi.getWeiboSdk() != null) {
            WeiboApi.getWeiboSdk().doResultIntent(data, new WeiboApi.ShareCallback());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PmManager.Companion.single().permissionsResult(requestCode, permissions, grantResults);
        // The listeners are passed as receivers, and EasyPermissions tells each of them which
        // permissions were granted and which were denied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, ms_permissionsListeners.toArray());
    }

    private String getStringExtra(String name) {
        String value = getIntent().getStringExtra(name);
        // Null becomes "", so callers can call equals on the result without a null check.
        return value == null ? "" : value;
    }

    private void sendMessage(WritableMap map) {
        // This is null until the React instance has finished starting, and in that case the
        // message is dropped rather than queued.
        ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null) {
            NotificationUtil.sendMessage(reactContext, map);
        }
    }
}
