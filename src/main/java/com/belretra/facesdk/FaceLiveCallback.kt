/*
 * Receives pre-detection start and finish events and the final detection result, with token and
 * error details.
 */
package com.belretra.facesdk

interface FaceLiveCallback {
    /**
     * 预检测开始
     */
    fun onPreStart()
    fun onPreFinish(token: String?, errorCode: Int, errorMsg: String?)
    fun onDetectFinish(token: String?, errorCode: Int, errorMsg: String?, result: String?)
}
