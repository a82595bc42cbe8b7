/*
 * Adapts the picture picker's ImageEngine to Glide. Each load asks Glide, bound to the given
 * context, to fetch the URL into the ImageView. Folder covers and grid cells are center-cropped to
 * fill their square cells, while full images keep Glide's default fit.
 */
package com.calledor.android.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * The picker draws its thumbnails and previews with Glide, as the rest of the app does.
 */
public class GlideEngine implements ImageEngine {
    /**
     * A single shared engine, created when the class loads; it holds no state between loads.
     */
    private static final GlideEngine ms_instance = new GlideEngine();

    public static GlideEngine getInstance() {
        return ms_instance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).centerCrop().into(imageView);
    }
}
