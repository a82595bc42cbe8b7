/*
 * Sealed result of the yes/no chain: wrapped value or Otherwise.
 */
package com.calledor.android.lib_common

sealed class BooleanExt<out T>//定义一个封闭类，取名BooleanExt
