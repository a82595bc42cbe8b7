package com.belretra.facesdk.jsbridge

/**
 * A native handler the page calls by name; it answers through the function.
 */
interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction)
}

interface CallBackFunction {
    fun onCallBack(data: String?)
}
