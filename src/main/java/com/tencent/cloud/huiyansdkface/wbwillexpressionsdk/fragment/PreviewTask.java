/*
 * Runnable that turns a raw camera frame into the preview bitmap. It converts the frame to JPEG
 * with the current rotation, decodes it, scales it to the preview size and stores it as
 * cameraBitmap, then composes the preview.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.tencent.cloud.huiyansdkface.facelight.common.RotateSetting;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

// 更新预览画面 的任务
public class PreviewTask implements Runnable {

    public final byte[] jpegData;

    public final WillExpressionFragment owner;

    public PreviewTask(WillExpressionFragment owner, byte[] jpegData) {
        this.owner = owner;
        this.jpegData = jpegData;
    }

    @Override
    public void run() {
        WLogger.d(WillExpressionFragment.TAG, "getPreviewPic");
        byte[] jpg = RotateSetting.rawCamDataToJpg(RotateSetting.getRotate(), jpegData,
                owner.cameraWidth, owner.cameraHeight, false);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        // If decoding fails, cameraBitmap keeps its previous value and the preview is still
        // composed.
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            if (width < height) {
                // Portrait frames are scaled on each axis separately to fill the preview exactly.
                // For example, 480x640 into a 720x960 preview uses 1.5 on both axes.
                matrix.postScale((float) owner.previewWidth / width,
                        (float) owner.previewHeight / height);
            } else {
                // 横向画面：水平镜像并按高度缩放
                float scale = (float) owner.previewHeight / height;
                matrix.setScale(-1.0f, 1.0f);
                matrix.postScale(scale, scale);
            }
            owner.cameraBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        owner.composePreviewBitmap();
    }
}
