/*
 * Holds completion and pass flags plus an error code and message, all nullable.
 */
package com.belretra.facesdk.net.response

import androidx.annotation.Keep

@Keep
data class FaceResultResponse(
    var completed: Boolean?,
    var passed: Boolean?,
    val errCode: String?,
    var msg: String?
)
