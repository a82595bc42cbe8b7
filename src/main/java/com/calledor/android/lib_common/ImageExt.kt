package com.calledor.android.lib_common

import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide

fun ImageView.setImg(url: Any?) {
    // A null url leaves the current image in place.
    url?.let {
        Glide.with(this).load(url).into(this)
    }
}

fun ImageView.setSvg(@DrawableRes src: Int) {
    setImageDrawable(this.context.getSvg(src))
}

/**
 * Holds no members; the extensions above live in this file's facade, ImageExtKt.
 */
class ImageExt
