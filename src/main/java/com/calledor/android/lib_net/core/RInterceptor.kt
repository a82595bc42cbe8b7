package com.calledor.android.lib_net.core

import com.calledor.android.lib_common.utils.UserAgent
import okhttp3.HttpUrl
import okhttp3.Interceptor

/**
 * Common request headers, and the one setting that points the app's server hosts elsewhere: the
 * system property "calledor.server" (e.g. http://127.0.0.1:8080/). Unset, the hosts the code names
 * are used as they are.
 */
object RInterceptor {

    private val SERVER_HOSTS = setOf("www.app-host.example", "www.sample-host.example")

    @JvmStatic
    fun addHeaderIntercept(): Interceptor = Interceptor { chain ->
        var request = chain.request()
        val server = System.getProperty("calledor.server")?.let { HttpUrl.parse(it) }
        if (server != null && request.url().host() in SERVER_HOSTS) {
            request = request.newBuilder().url(request.url().newBuilder()
                    .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build()
        }
        if (request.header("User-Agent") == null) {
            request = request.newBuilder().header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context)).build()
        }
        chain.proceed(request)
    }
}
