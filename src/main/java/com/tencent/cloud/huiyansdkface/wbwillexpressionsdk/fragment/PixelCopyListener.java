/*
 * Receives the PixelCopy result for a screenshot of the fragment's view. On success, the filled
 * bitmap is encoded to Base64 JPEG and stored in mergedBitmapBase64. On any other result, it sets
 * useDrawingCache and submits a DrawingCacheTask for the same view to the screenshot executor.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.View;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.util.BitmapUtils;

public class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {

    /**
     * Destination bitmap given to PixelCopy; it holds the captured pixels only when the result is
     * SUCCESS.
     */
    public final Bitmap bitmap;

    public final View view;

    public final WillExpressionFragment owner;

    public PixelCopyListener(WillExpressionFragment owner, Bitmap bitmap, View view) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.view = view;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        if (copyResult == PixelCopy.SUCCESS) {
            WLogger.d(WillExpressionFragment.TAG, "PixelCopy SUCCESS!");
            owner.mergedBitmapBase64 = BitmapUtils.bitmapToBase64(bitmap);
        } else {
            WLogger.w(WillExpressionFragment.TAG, "PixelCopy FAILED!");
            // PixelCopy 失败时改用 drawing cache 截图
            WLogger.d(WillExpressionFragment.TAG, "bitmapScreenshot");
            // Records on the fragment that this capture switched to the drawing-cache path.
            owner.useDrawingCache = true;
            owner.screenshotExecutor.submit(new DrawingCacheTask(owner, view));
        }
    }
}
