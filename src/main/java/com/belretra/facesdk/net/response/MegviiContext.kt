/*
 * Pairs a token string with a host string; both are required and mutable.
 */
package com.belretra.facesdk.net.response

import androidx.annotation.Keep

@Keep
data class MegviiContext(var bizToken: String, var host: String)
