package com.calledor.android.lib_common

/**
 * Holds no members; the extensions live in the ImageExtKt file facade.
 */
class ImageExt
