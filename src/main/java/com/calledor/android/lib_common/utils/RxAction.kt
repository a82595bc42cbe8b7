/*
 * Single-method callback, so callers can pass a lambda as the action.
 */
package com.calledor.android.lib_common.utils

fun interface RxAction
{
    /**
     * 你需要的执行事件
     */
    fun action()
}
