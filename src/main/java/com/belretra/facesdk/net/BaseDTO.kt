/*
 * Generic response envelope: msg falls back to message, and isSuccess needs code 0 or success
 * true.
 */
package com.belretra.facesdk.net

class BaseDTO<T> {

    var code: Int? = null
    var message: String? = null
    var errCode: Int? = null
    var success: Boolean? = null
    var msg: String? = null
        get() = field ?: message
    var data: T? = null

    val isSuccess: Boolean
        get() = code == 0 || success == true

}
