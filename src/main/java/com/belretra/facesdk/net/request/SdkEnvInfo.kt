/*
 * Client environment data: supported face modes and bundle identifier, both required.
 */
package com.belretra.facesdk.net.request

import androidx.annotation.Keep

@Keep
data class SdkEnvInfo(
    var supportedFaceModes: List<String>,

    var bundleId: String
)
