/* Stand-in for react-native-update's UpdateContext: no hot update is ever downloaded here, so the bundle is the one the app ships. */
package cn.reactnative.modules.update;

import android.content.Context;

public class UpdateContext {
    public static String getBundleUrl(Context context) {
        return "assets://index.android.bundle";
    }
}
