/*
 * Converts between dp and px using the display density cached once by init; both conversions
 * ignore their Context argument and need init to have run.
 */
package com.calledor.android.util;

import android.content.Context;

/**
 * 设备信息相关工具类
 */
public class DensityUtil {

    private static float ms_scale;

    public static void init(Context context) {
        ms_scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, so 26.
        return (int) (dpValue * ms_scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dp(Context context, float pxValue) {
        return (int) (pxValue / ms_scale + 0.5f);
    }

}
