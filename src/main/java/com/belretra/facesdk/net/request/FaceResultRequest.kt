/*
 * Face-auth result request body; mode defaults to APP_FACE_SDK, client type to Android.
 */
package com.belretra.facesdk.net.request

import androidx.annotation.Keep

@Keep
data class FaceResultRequest(

    var faceAuthCode: String?,
    var faceAuthMode: String? = "APP_FACE_SDK",
    var extendedMap: Map<String, String>,
    var clientType: String = "Android"
)
