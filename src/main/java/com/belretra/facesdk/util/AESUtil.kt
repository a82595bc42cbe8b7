package com.belretra.facesdk.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES/ECB/PKCS5 over Base64 text, keyed by the UTF-8 bytes of the caller's key (16, 24 or 32 bytes).
 */
object AESUtil {

    /** Null when the key or the text does not decrypt. */
    fun decrypt(key: String?, cipherText: String?): String? {
        if (key.isNullOrEmpty() || cipherText.isNullOrEmpty()) return null
        return try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
            String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (e: Exception) {
            Logger.log("decrypt failed: ${e.message}")
            null
        }
    }
}
