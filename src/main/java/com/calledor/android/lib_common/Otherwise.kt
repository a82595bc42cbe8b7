package com.calledor.android.lib_common

/**
 * Otherwise的class类，定义空类
 */
object Otherwise : BooleanExt<Nothing>()
