/*
 * Runnable that captures a view through its drawing cache, copies the result into the fragment's
 * previewBitmap and then composes the preview. PixelCopyListener submits it when PixelCopy fails.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.graphics.Bitmap;
import android.view.View;

// 通过 drawing cache 截取 view 画面
public class DrawingCacheTask implements Runnable {

    public final View view;

    public final WillExpressionFragment owner;

    public DrawingCacheTask(WillExpressionFragment owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        view.setDrawingCacheEnabled(true);
        Bitmap viewBmp = view.getDrawingCache();
        // The cache bitmap is copied because disabling the drawing cache on the next line releases
        // the cached bitmap.
        owner.previewBitmap = Bitmap.createBitmap(viewBmp);
        view.setDrawingCacheEnabled(false);
        owner.composePreviewBitmap();
    }
}
