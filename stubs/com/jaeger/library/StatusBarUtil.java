/* Small working replacement for StatusBarUtil (com.jaeger.library), which is not served: it colours the status bar. */
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    /** The colour drawn behind the status bar, with alpha (0-255) laid over it in black. */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(calculateStatusColor(color, statusBarAlpha));
    }

    public static void setColorNoTranslucent(Activity activity, int color) {
        setColor(activity, color, 0);
    }

    private static int calculateStatusColor(int color, int alpha) {
        if (alpha == 0) {
            return color;
        }
        float a = 1 - alpha / 255f;
        return Color.rgb((int) (Color.red(color) * a + 0.5), (int) (Color.green(color) * a + 0.5), (int) (Color.blue(color) * a + 0.5));
    }
}
