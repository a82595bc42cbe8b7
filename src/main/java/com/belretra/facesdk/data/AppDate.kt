/*
 * Holds six nullable string properties, all defaulting to null; @Keep stops shrinking from
 * removing or renaming them.
 */
package com.belretra.facesdk.data

import androidx.annotation.Keep

@Keep
data class AppDate(
    var bundleId: String? = null,
    var feature: String? = null,
    var platform: String? = null,
    var production: String? = null,
    var type: String? = null,
    var url: String? = null
)
