/*
 * Carries the SDK version; client type defaults to Android, needTryRetry to null.
 */
package com.belretra.facesdk.net.request

import androidx.annotation.Keep

@Keep
data class QueryContext(
    /**
     * SDK版本
     */
    var esignAppSdkVersion: String?,
    var clientType: String = "Android",
    var needTryRetry: Int? = null
)
