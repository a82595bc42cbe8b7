package com.calledor.android.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Dark status-bar icons: the vendor way on MIUI and Flyme, else the platform flag from API 23.
 */
public class Helper {

    public static boolean statusBarLightMode(Activity activity) {
        IHelper[] helpers = {new MIUIHelper(), new FlymeHelper()};
        for (IHelper helper : helpers) {
            if (helper.setStatusBarLightMode(activity, true)) {
                return true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            return true;
        }
        return false;
    }
}
