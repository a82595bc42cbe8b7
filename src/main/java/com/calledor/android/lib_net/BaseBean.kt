/*
 * Generic response envelope in which ret of 0 means success and data holds the payload, with error
 * text kept in two differently cased fields.
 */
package com.calledor.android.lib_net

import com.calledor.android.lib_common.otherwise
import com.calledor.android.lib_common.yes

open class BaseBean<T> {
    var ret = 0
    var data:T?=null
    private var errMsg:String=""
    private var errmsg:String=""

    val isSuccess: Boolean
        get() = ret == 0

    /**
     * Returns errmsg or errMsg, chosen by whether errMsg is empty.
     */
    fun getErrorMsg():String =
        errMsg.isEmpty().yes { errmsg }.otherwise { errMsg }

    override fun toString(): String {
        return ("BaseBean{" +
                "ret=" + ret +
                ", errMsg='" + errMsg + "'" +
                ", errmsg='" + errmsg + "'" +
                ", data=" + data +
                "}")
    }
}
