/*
 * Turns any throwable from a Retrofit call into an ApiException with an integer code and a
 * user-facing message. wrap sorts by type: HTTP errors go to mapHttpError, JSON parse errors get
 * -3 and other IOExceptions get -2. An existing ApiException passes through unless its code is
 * 10000021.
 */
package com.belretra.facesdk.net

import android.util.MalformedJsonException
import retrofit2.HttpException
import com.google.gson.JsonSyntaxException
import java.io.IOException

class ApiException : RuntimeException {

    private var code: Int? = 0
    private var errorMessage: String? = null

    /**
     * Prefers the explicit message; when built from a cause, it falls back to the Throwable
     * message, which Java derives from the cause's toString().
     */
    override val message: String?
        get() = errorMessage ?: super.message

    constructor(code: Int?, message: String?) {
        this.code = code
        this.errorMessage = message
    }

    /**
     * code keeps its initializer value 0 here, so exceptions built this way report code 0.
     */
    constructor(message: String?) : super() {
        this.errorMessage = message
    }

    constructor(throwable: Throwable) : super(throwable)

    fun getCode(): Int? {
        return code
    }

    companion object {

        @JvmStatic
        fun wrap(th: Throwable): ApiException {
            th.printStackTrace()
            return when {
                th is HttpException -> mapHttpError(th)
                // Json解析异常
                th is MalformedJsonException || th is JsonSyntaxException || th is com.google.gson.stream.MalformedJsonException -> {
                    // This JSON branch is checked before the IOException one because both
                    // MalformedJsonException types are IOExceptions and would otherwise get -2.
                    if (isDebugMode()) ApiException(-3, th.toString()) else ApiException(-3, "服务异常，请稍后重试")
                }
                //属于IOException异常
                th is IOException -> {
                    if (isDebugMode()) ApiException(-2, th.message) else ApiException(-2, "当前网络不可用，请检查您的网络设置")
                }
                th is ApiException -> {
                    when (th.getCode()) {
                        // Rebuilt through the message-only constructor, so the result carries code
                        // 0.
                        10000021 -> ApiException("服务繁忙，请稍后重试")
                        else -> th
                    }
                }
                else -> {
                    if (th is ApiException) th else ApiException(th)
                }
            }
        }


        // 自定义异常处理
        private fun mapHttpError(e: HttpException): ApiException {
            // Listed status codes keep their number as the code with a fixed message; e.g. 418
            // falls to else and becomes -1.
            return when (e.code()) {
                504 -> ApiException(504, "服务繁忙(504)，请稍后重试")
                503 -> ApiException(503, "服务异常(503)，请稍后重试")
                502 -> ApiException(502, "服务异常(502)，请稍后重试")
                500 -> ApiException(500, "服务异常(500)，请稍后重试")
                429 -> ApiException(429, "服务繁忙，请稍后重试")
                404 -> ApiException(404, "服务异常(404)，请稍后重试")
                403 -> ApiException(403, "服务异常(403)，请稍后重试")
                401 -> ApiException(401, "登录信息失效，请重新登录")
                400 -> ApiException(400, "服务异常(400)，请稍后重试")
                else -> if (isDebugMode()) ApiException(e.code(), e.toString()) else ApiException(-1, "服务异常，请稍后重试")
            }
        }

        private fun isDebugMode(): Boolean {
            return false
        }
    }

}
