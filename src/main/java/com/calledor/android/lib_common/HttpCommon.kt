/*
 * Holds the fixed base URL and the response code meaning success.
 */
package com.calledor.android.lib_common

import android.content.Context

object HttpCommon {

    fun getBaseUrl(context: Context): String = "https://www.sample-host.example/"

    const val HTTP_SUCCESS = 0
}
