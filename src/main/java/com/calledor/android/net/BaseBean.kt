/*
 * Generic response envelope: a code of 0 marks success, errorMsg prefers message over errmsg, and
 * data holds the typed payload.
 */
package com.calledor.android.net

import android.text.TextUtils

open class BaseBean<T: Any> {
    var code = 0
    private var message = ""
    private var errmsg = ""
    /**
     * Reading data before it is set, including through toString, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: T

    val isSuccess: Boolean
        get() = code == 0

    val errorMsg: String
        get() = if (TextUtils.isEmpty(message)) {
            errmsg
        } else message

    override fun toString(): String {
        return "BaseBean{" +
                "ret=" + code +
                ", errMsg='" + message + "'" +
                ", errmsg='" + errmsg + "'" +
                ", data=" + data +
                "}"
    }
}
