/*
 * Bitmap helpers that convert dp to pixels using the screen density and compress a bitmap to a
 * Base64 JPEG string.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * bitmap 处理工具类
 */
public class BitmapUtils {

    /**
     * 将单位dp转换成对应的px。
     *
     * @param context 上下文
     * @param dpValue dp值
     * @return 换算后的px值
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
        // 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 将bitmap转出base64字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Null or recycled bitmaps return null instead of reaching compress.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // Compresses to JPEG at quality 80. NO_WRAP below keeps the Base64 output on one line
            // with no newline characters.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            baos.flush();
            baos.close();
            byte[] bitmapBytes = baos.toByteArray();
            result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any exception is only printed, and the method returns null.
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
