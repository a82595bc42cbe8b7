/*
 * Base RxJava observer that sends each onNext to onSuccess and turns any error into a user-facing
 * Chinese message and a code passed to onFailure. Subclasses implement only onSuccess and
 * onFailure. On error, onComplete is called before onFailure, so completion handling runs on both
 * paths.
 */
package com.calledor.android.lib_net.core

import android.content.Context
import com.google.gson.JsonParseException
import com.calledor.android.lib_common.utils.LogUtil
import io.reactivex.observers.DefaultObserver
import org.json.JSONException
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

abstract class RxSubscriber<T>(val activity: Context) : DefaultObserver<T>() {

    override fun onStart() {
        LogUtil.d("onStart")
    }

    abstract fun onSuccess(t: T)
    abstract fun onFailure(msg: String?, code: Int)
    override fun onComplete() {
    }

    private fun showLoading() {}
    private fun onNoNetWork() {}
    override fun onError(e: Throwable) {
        handleError(e)
    }

    override fun onNext(t: T) {
        onSuccess(t)
    }

    private fun handleError(e: Throwable) {
        var message: String
        // Stays -1 unless the error is an HttpException, which supplies the HTTP status: a 404
        // gives code 404 with the resource-unavailable message, while a socket timeout gives -1.
        var code = -1
        try {
            LogUtil.e("t===== ${e.message}")
            message = when (e) {
                is UnknownHostException -> {
                    "网络异常，请检查网络后重试"
                }
                is HttpException -> {
                    code = e.code()
                    when (code) {
                        403 -> "请求被拒绝，请联系客服处理"
                        404 -> "您访问的资源不可用，请联系客服处理"
                        else -> "请求失败，稍后重试"
                    }
                }
                is SocketTimeoutException -> {
                    "网络连接超时"
                }
                is JsonParseException, is JSONException -> {
                    "解析错误"
                }
                is ConnectException -> {
                    "网络连接失败"
                }
                else -> {
                    LogUtil.d("-------1 " + e.localizedMessage)
                    "请求失败，请稍后重试"
                }
            }
            LogUtil.d("message $message")
            onComplete()
            onFailure(message, code)
        } catch (e1: Exception) {
            LogUtil.d("message " + e1.message)
            onComplete()
            onFailure(e1.message, ERROR)
        }
    }

    protected fun showProgress() {
    }

    companion object {
        const val ERROR = 600
    }
}
