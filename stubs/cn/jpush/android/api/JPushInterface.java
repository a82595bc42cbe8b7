/* Stand-in for the push SDK (cn.jpush), which is not served: it keeps its own state (stopped, registration id, alias, tags) and reaches no push server. */
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    private static boolean ms_stopped = true;
    private static String ms_registrationId = "";
    private static String ms_alias = "";
    private static Set<String> ms_tags = new LinkedHashSet<>();

    public static void setDebugMode(boolean debug) {
    }

    /** Starts push and registers the device once. */
    public static void init(Context context) {
        ms_stopped = false;
        if (ms_registrationId.isEmpty()) {
            ms_registrationId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static void stopPush(Context context) {
        ms_stopped = true;
    }

    public static void resumePush(Context context) {
        init(context);
    }

    public static boolean isPushStopped(Context context) {
        return ms_stopped;
    }

    public static String getRegistrationID(Context context) {
        return ms_registrationId;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        ms_alias = alias;
    }

    public static String getAlias() {
        return ms_alias;
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        ms_tags = new LinkedHashSet<>(tags);
    }

    public static Set<String> getTags() {
        return ms_tags;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
