/*
 * Keeps a static list of live activities in creation order and uses it to route a URL. The URL
 * goes to the first activity when that is a HomeActivity, or to a newly started HomeActivity when
 * no activity is alive. init must run before autoGo reaches the launch branch, which uses the
 * stored application context.
 */
package com.calledor.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calledor.android.HomeActivity;
import com.calledor.android.lib_common.Constant;
import com.calledor.android.rn.RNRootViewPreLoader;

import java.util.ArrayList;
import java.util.List;

public class NavigationApi {
    private static Context ms_applicationContext = null;
    /**
     * onActivityCreate appends and onActivityDestroy removes, so index 0 is the oldest activity
     * still alive.
     */
    private static List<Activity> ms_activities = new ArrayList<>();

    public static void init(Context context) {
        // Only the application context is kept, so this static field holds no activity.
        NavigationApi.ms_applicationContext = context.getApplicationContext();
    }

    public static List<Activity> activities() {
        return NavigationApi.ms_activities;
    }

    public static void autoGo(String url) {
        Log.e("NavigationApi", "autoGo url:" + url + ", ms_activities.size:" + ms_activities.size());
        if (ms_activities.size() > 0) {
            Activity act = ms_activities.get(0);
            // When the oldest activity is not a HomeActivity, the URL is dropped.
            if (act instanceof HomeActivity == false) {
                return;
            }

            HomeActivity homeAct = (HomeActivity) act;
            if (url != null && url.isEmpty() == false) {
                homeAct.openUrl(url);
            }
        } else {
            RNRootViewPreLoader.preLoad(ms_applicationContext, null, Constant.REACT_NATIVE_BUNDLE_MODULE);
            Intent intent = new Intent(ms_applicationContext, HomeActivity.class);
            if (url != null && url.isEmpty() == false) {
                intent.putExtra("url", url);
            }
            // NEW_TASK is required because the start comes from the application context rather
            // than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ms_applicationContext.startActivity(intent);
        }
    }

    public static int getActivityCount() {
        return ms_activities.size();
    }

    public static void onActivityCreate(Activity activity) {
        ms_activities.add(activity);
    }

    public static void onActivityDestroy(Activity activity) {
        ms_activities.remove(activity);
    }
}
