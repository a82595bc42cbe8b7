/*
 * Carries five required string identifiers plus three optional strings, which default to null when
 * omitted.
 */
package com.belretra.facesdk.net.response

import androidx.annotation.Keep

@Keep
data class FaceContext(
    var userId: String,
    var orderNo: String,
    var nonce: String,
    var faceId: String,
    var version: String,
    var megviiSdkUplodeLivenessTime: String? = null,
    var needTryRetry: String? = null,
    var retryTime: String? = null
)
