/*
 * OkHttp interceptor that times each call and logs the request, the form fields of POST form
 * bodies, the response text and the elapsed milliseconds. It reads the whole response body into a
 * string for logging. Because a body can be consumed only once, it returns a copy of the response
 * rebuilt with a new body made from that string.
 */
package com.calledor.android.lib_net.core

import android.util.Log
import com.google.gson.Gson
import com.calledor.android.lib_common.unicodeToUTF_8
import com.calledor.android.lib_common.utils.LogUtil
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException

class LogInterceptor : Interceptor {
    var TAG = "http"

    /** *
     * post请求的RequestBody是这3种类型中的一种：
     * 1: RequestBody.create(MediaType.parse("text/plain; charset=utf-8"),String)
     * <p>
     * 2: RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),String)
     * <p>
     * 3: new FormBody.Builder().add(String,String).build(); okhttp3中FormBody继承于RequestBody
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val startTime = System.currentTimeMillis()
        val response = chain.proceed(chain.request())
        // The elapsed time covers everything later in the chain, including the network exchange.
        val duration = System.currentTimeMillis() - startTime
        // Throws if the response has no body.
        val mediaType = response.body()!!.contentType()
        val content = response.body()!!.string()
        LogUtil.d(TAG, "\n")
        LogUtil.d(TAG, "----------Start----------------")
        LogUtil.d(TAG, "| " + Gson().toJson(request.toString()).unicodeToUTF_8())
        val method = request.method()
        if ("POST" == method) {
            val sb = StringBuilder()
            // Only FormBody bodies are logged, so other POST bodies, such as plain-text or JSON
            // ones, produce no parameter line.
            when (request.body()) {
                is FormBody -> {
                    val body = request.body() as FormBody?
                    val size = body!!.size()
                    for (i in 0 until size) {
                        sb.append(body.encodedName(i) + "=" + body.encodedValue(i) + ",")
                    }
                    // Drops the trailing comma left by the loop, if any field was written.
                    if (sb.isNotEmpty()) sb.delete(sb.length - 1, sb.length)
                    // Fields a=1 and b=2 log as "| RequestParams:{a=1,b=2}", using the encoded
                    // names and values.
                    Log.d(TAG, "| RequestParams:{$sb}")
                }
            }
        }
        LogUtil.d(TAG, "| Response:" + content.unicodeToUTF_8())
        LogUtil.d(TAG, "----------End:" + duration + "毫秒" + "----------")
        // Keeps the original media type so later converters see the same content type on the
        // re-created body.
        return response.newBuilder()
                .body(ResponseBody.create(mediaType, content))
                .build()
    }
}
