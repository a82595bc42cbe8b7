/*
 * Switches the status-bar icon tint through a vendor-specific hidden flag field of
 * WindowManager.LayoutParams, found by reflection, as one IHelper implementation.
 */
package com.calledor.android.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class FlymeHelper implements IHelper {
    @Override
    public boolean setStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            try {
                WindowManager.LayoutParams attributes = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit mask comes from a static field, hence getInt(null); the current flag
                // word is read from this window's own attributes.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(attributes);
                // Setting or clearing only that bit leaves the other flags in the word untouched.
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }

                meizuFlags.setInt(attributes, value);
                // The changed attributes take effect only once they are handed back to the window.
                window.setAttributes(attributes);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
