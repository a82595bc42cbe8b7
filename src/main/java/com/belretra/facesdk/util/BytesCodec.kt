/*
 * Turns bytes into single-line Base64 text, with no line breaks.
 */
package com.belretra.facesdk.util

import android.util.Base64

object BytesCodec {
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
