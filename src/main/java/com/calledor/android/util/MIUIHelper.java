/*
 * Sets the status-bar icon mode through a hidden setExtraFlags method of the window's class and a
 * vendor flag constant, both reached by reflection.
 */
package com.calledor.android.util;

import android.app.Activity;
import android.util.Log;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MIUIHelper implements IHelper {
    @Override
    public boolean setStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class<?> clazz = window.getClass();

            try {
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is not used.
                int darkModeFlag = field.getInt(layoutParams);
                Method method = clazz.getMethod("setExtraFlags", int.class, int.class);
                // The flag goes as the second argument in both branches; only the first argument,
                // the flag or 0, decides whether dark mode is switched on or off.
                if (dark) {
                    method.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    method.invoke(window, 0, darkModeFlag);
                }
                result = true;
                Log.e("koma", "setStatusBarLightMode: true" );
            } catch (Exception e) {
                Log.e("koma", "setStatusBarLightMode: false ----" + e.getLocalizedMessage() );
                e.printStackTrace();
            }
        }

        return result;
    }
}
