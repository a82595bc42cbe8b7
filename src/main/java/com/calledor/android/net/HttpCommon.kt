/*
 * Holds the success code, the same zero value that BaseBean.isSuccess checks for.
 */
package com.calledor.android.net

object HttpCommon {

    /**
     * 请求成功
     */
    const val HTTP_SUCCESS = 0
}
