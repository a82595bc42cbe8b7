/*
 * With no arguments it is unsuccessful, with code "0" and an empty message.
 */
package com.belretra.facesdk.net.response

import androidx.annotation.Keep

@Keep
data class InitResponse(var success: Boolean = false, val code: String="0", var msg: String = "")
