/*
 * Holds host and language strings that default to empty, so MegviiV3Config() needs no arguments.
 */
package com.belretra.facesdk.data

import androidx.annotation.Keep

@Keep
data class MegviiV3Config(
    var host: String = "",
    var language: String = "",
)
