/*
 * Request payload pairing a face auth code with a QueryContext; mode defaults to APP_FACE_SDK,
 * client type to Android.
 */
package com.belretra.facesdk.net.request

import androidx.annotation.Keep

@Keep
data class WakeUpFaceRequest(
    var faceAuthCode: String?,
    var faceAuthMode: String? = "APP_FACE_SDK",
    var queryContext: QueryContext,
    var clientType: String = "Android",
    var sdkEnvInfo: SdkEnvInfo? = null
)
