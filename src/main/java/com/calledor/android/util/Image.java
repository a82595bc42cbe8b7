/*
 * Wraps Glide, a network download helper and Luban compression behind FinishListener callbacks,
 * where code 0 means success. getBitmapFromUrlAsync loads a bitmap with a Referer header.
 * getCacheFromUrlAsync keeps a file copy of a URL under the app's files directory and reuses it
 * when present. Both compressImages overloads compress one JPEG-typed image with Luban, decode the
 * result and shrink it through fitIn to the given limits. Failures carry non-zero codes: 1 for
 * Glide or compression errors, 10003 or 10004 for an empty compression result, and the download's
 * own code for a failed fetch.
 */
package com.calledor.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.luck.picture.lib.compress.Luban;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.compress.OnCompressListener;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Image {

    /**
     * Values for the scaleType argument of getBitmapFromUrlAsync; any value other than
     * SCALE_CENTERCROP gets fitCenter.
     */
    public static int SCALE_CENTERCROP = 1;
    public static int SCALE_FITCENTER = 2;

    /**
     * @param context context
     * @param url url
     * @param referer referer
     * @param width width
     * @param height height
     * @param scaleType SCALE_CENTERCROP or SCALE_FITCENTER
     * @param listener listener
     */
    public static void getBitmapFromUrlAsync(Context context, final String url, final String referer, int width, int height, int scaleType, final FinishListener<Bitmap> listener) {
        // A width or height of 0 asks Glide for the source's own size in that dimension.
        int w = width == 0 ? Target.SIZE_ORIGINAL : width;
        int h = height == 0 ? Target.SIZE_ORIGINAL : height;

        RequestOptions options = new RequestOptions();
        RequestOptions requestOptions;
        if (scaleType == SCALE_CENTERCROP)
            requestOptions = options.centerCrop();
        else
            requestOptions = options.fitCenter();

        // The Headers object is built per call, so each load sends its own referer as the Referer
        // header.
        GlideUrl glideUrl = new GlideUrl(url, new Headers(){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Referer", referer);
                return map;
            }
        });

        // submit starts the load in the background; both listener methods return false, so Glide
        // still goes on to notify its own target after FinishListener has been called.
        Glide.with(context)
                .asBitmap()
                .apply(requestOptions)
                .load(glideUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        listener.onFinish(1, "加载图片" + url + "失败" + e.getMessage(), null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        listener.onFinish(0, "", resource);
                        return false;
                    }
                })
                .submit(w, h);
    }

    /**
     * 下载网络图片到本地 返回路径
     * @param context context
     * @param url url地址
     * @param listener listener 成功时代表成功后的路径
     */
    public static void getCacheFromUrlAsync(Context context, final String url, final FinishListener<String> listener) {
        String cachePath = context.getFilesDir().getAbsolutePath() + "/img_" + Coding.encodeBase64(url) + ".jpg";
        File file = new File(cachePath);
        // If a file already sits at the path derived from the URL, it is reported at once with no
        // download.
        if (file.exists()) {
            listener.onFinish(0, "", cachePath);
            return ;
        }

        // On a non-zero code the download's code and message pass through with an empty path;
        // progress updates are ignored.
        Network.getFile(context, url, cachePath, new FinishListener<Object>() {
            @Override
            public void onFinish(int code, String msg, Object data) {
                if (code != 0) {
                    listener.onFinish(code, msg, "");
                    return ;
                }

                listener.onFinish(0, "", cachePath);
            }
        }, new ProgressListener<Object>() {
            @Override
            public void onProgress(int phase, int total, Object data) {

            }
        });
    }


    /**
     * Scaled down, keeping its proportions, to lie within maxWidth x maxHeight; a limit of 0 or
     * less does not apply.
     */
    private static Bitmap fitIn(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The height check uses the already-scaled height, so the tighter limit wins. With limits
        // 1000x1000, a 4000x3000 bitmap gets 0.25 from the width, 750 fits the height, giving
        // 1000x750; with limits 2000x500, width gives 0.5, 1500 exceeds 500, so scale becomes
        // 500/3000 and the result is 667x500.
        float scale = 1;
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            scale = (float) maxWidth / bitmap.getWidth();
        }
        if (maxHeight > 0 && bitmap.getHeight() * scale > maxHeight) {
            scale = (float) maxHeight / bitmap.getHeight();
        }
        // An unscaled bitmap is returned as the same object rather than as a new one.
        if (scale == 1) {
            return bitmap;
        }
        // Math.max keeps each side at least one pixel when the scale is tiny.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * 压缩单张图片
     * @param context context
     * @param path path
     * @param listener listener
     */
    public static void compressImages(Context context, String path, int maxWidth, int maxHeight, int scale, FinishListener<Bitmap> listener) {
        // Luban receives a one-item list marked as JPEG, whatever the file's real format.
        LocalMedia localMedia = new LocalMedia();
        localMedia.setPath(path);
        localMedia.setMimeType(PictureMimeType.ofJPEG());
        List<LocalMedia> list = new ArrayList<>();
        list.add(localMedia);

        Luban.with(context)
                .loadMediaData(list)
                .ignoreBy(scale)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() { }

                    @Override
                    public void onSuccess(List<LocalMedia> list) {
                        // Only the first entry of the compressed list is decoded.
                        if (list != null && list.size() > 0) {
                            // The bitmap is read from the compressed copy at getCompressPath, not
                            // from the original path.
                            Bitmap bitmap = BitmapFactory.decodeFile(list.get(0).getCompressPath());
                            listener.onFinish(0, "", fitIn(bitmap, maxWidth, maxHeight));
                        } else {
                            // A null or empty result list is reported as 10003 with no bitmap.
                            listener.onFinish(10003, "图片压缩失败", null);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("koma", "onError" + throwable.getLocalizedMessage());
                        listener.onFinish(1, "图片压缩失败：" + throwable.getMessage(), null);
                    }
                }).launch();
    }


    /**
     * 压缩图片
     * @param context context
     * @param listener listener
     */
    public static void compressImages(Context context, LocalMedia media, int maxWidth, int maxHeight, int scale, FinishListener<Bitmap> listener) {
        // Same as the path overload, but takes an existing LocalMedia and reports an empty result
        // as 10004. Each call compresses on its own thread and answers on the main one: Luban's
        // launch() cancels the other compressions of its shared pool when one of them finishes.
        List<LocalMedia> list = new ArrayList<>();
        list.add(media);

        // This listener is called directly by the worker thread below rather than registered with
        // Luban, so it keeps the same success and error handling as the path overload.
        OnCompressListener compressListener = new OnCompressListener() {
                    @Override
                    public void onStart() { }

                    @Override
                    public void onSuccess(List<LocalMedia> list) {
                        if (list != null && list.size() > 0) {
                            Bitmap bitmap = BitmapFactory.decodeFile(list.get(0).getCompressPath());
                            listener.onFinish(0, "", fitIn(bitmap, maxWidth, maxHeight));
                        } else {
                            listener.onFinish(10004, "图片压缩失败", null);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        Log.e("koma", "onError" + throwable.getLocalizedMessage());
                        listener.onFinish(1, "图片压缩失败：" + throwable.getMessage(), null);
                    }
                };
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // get() compresses synchronously on this worker thread and returns the compressed
                // list, so no launch() pool is involved.
                List<LocalMedia> result = Luban.with(context).loadMediaData(list).ignoreBy(scale).get();
                main.post(() -> compressListener.onSuccess(result));
            } catch (Exception e) {
                // Any exception from get is routed to onError, which reports code 1 with the
                // exception's message.
                main.post(() -> compressListener.onError(e));
            }
        }).start();
    }

}
