/*
 * Common contract for status-bar tint helpers; implementations return whether the change was
 * applied.
 */
package com.calledor.android.util;

import android.app.Activity;

public interface IHelper {
    boolean setStatusBarLightMode(Activity activity, boolean dark);
}
