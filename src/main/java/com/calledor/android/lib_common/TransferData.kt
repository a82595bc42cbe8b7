package com.calledor.android.lib_common

/**
 * TransferData的class类，定义一个泛型data和获取data的方法
 */
class TransferData<T>(val data: T) : BooleanExt<T>()
