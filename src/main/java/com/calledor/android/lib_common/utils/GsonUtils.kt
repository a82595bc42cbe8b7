package com.calledor.android.lib_common.utils

import com.google.gson.Gson

/**
 * One shared Gson for the callers that only need plain conversion.
 */
object GsonUtils {

    private val gson = Gson()

    @JvmStatic
    fun <T> fromJson(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)

    @JvmStatic
    fun toJson(any: Any?): String = gson.toJson(any)
}
