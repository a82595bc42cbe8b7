/*
 * Reads the install channel that HMS reports for this app and stores it as a cookie for the app
 * host, so requests to that host can carry it. Every failure is only logged and never thrown. The
 * class also acts as an EasyPermissions callback: raw permission results are handed to the
 * PmManager singleton, while grant and deny notices are only logged.
 */
package com.calledor.android.server;

import android.content.Context;
import android.util.Log;

import com.meldara.support.permission.PmManager;
import com.huawei.hms.pps.AdChannelInfoClient;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.util.CookieUtil;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AdStatisticsInfo implements EasyPermissions.PermissionCallbacks {

    public static void setHmsChannel2Cookie(Context ctx) {
        try {
            AdChannelInfoClient.Info info =
                    AdChannelInfoClient.getAdChannelInfo(ctx, false);
            if (info != null) {
                String channelInfo = info.getChannelInfo();
                Log.i("MainApplication", "getChannelInfo, channelInfo:" + channelInfo
                        + ", installTime:" + info.getInstallTimestamp());

                // An empty or null channel writes no cookie. Max-Age 62208000 seconds is 62208000
                // / 86400 = 720 days.
                if (channelInfo != null && !channelInfo.isEmpty()) {
                    String value = Constant.APP_CHANNEL_COOKIE_KEY + "=" + channelInfo + "; Max-Age=62208000; path=/; domain=www.app-host.example";
                    String url = "https://" + "www.app-host.example" + "/";
                    CookieUtil.set(ctx, url, value);
                }
            } else {
                Log.i("MainApplication", "getChannelInfo null");
            }
        } catch (Exception e) {
            Log.i("MainApplication", "getChannelInfo exception", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Log.d("AdStatistics", "onRequestPermissionsResult");
        // All handling of the result is left to the PmManager singleton; this class only logs that
        // it arrived.
        PmManager.Companion.single().permissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("AdStatistics", "onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("AdStatistics", "onPermissionsDenied");
    }
}
