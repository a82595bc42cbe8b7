/*
 * Returns true when the device runs Android 10 (API level 29) or later, otherwise false.
 */
package com.calledor.android.util;

import android.os.Build;

public class VersionUtil {
    public static Boolean isPrivateDirectory(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            return true;
        }else {
            return false;
        }
    }
}
