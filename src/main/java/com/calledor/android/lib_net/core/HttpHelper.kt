/*
 * Keeps one process-wide Retrofit and one shared OkHttpClient.Builder in companion state, set up
 * through the nested Builder. init(context, baseUrl) has to run before any Retrofit is created,
 * because the cache reads context.cacheDir and createRetrofit reads baseUrl, and both are
 * lateinit. The usual order is initOkHttp, which creates the shared builder once with a cache, 15
 * s timeouts and the header and log interceptors, then createRetrofit, then build. build applies
 * any timeouts or interceptor given to the setters, and a second createRetrofit makes the client
 * pick them up. Those settings live in companion fields, so they carry over to every later
 * Builder.
 */
package com.calledor.android.lib_net.core

import android.content.Context
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

class HttpHelper {
    companion object {
        var retrofit: Retrofit? = null
        var okHttpBuilder: OkHttpClient.Builder? = null
        lateinit var context: Context
        lateinit var baseUrl:String
        const val API_RET_EXCEPTION = 99999
        var httpHelper: HttpHelper? = null

        private var connectTimeout: Long? = null
        private var writeTimeout: Long? = null
        private var readTimeout: Long? = null
        private var interceptor: Interceptor? = null

        /**
         * Lazily creates the single HttpHelper under a class-level lock, checking for null again
         * inside the lock so concurrent first callers still create only one.
         */
        fun getInstance(): HttpHelper? {
            if (httpHelper == null) {
                synchronized(HttpHelper::class.java) {
                    if (httpHelper == null) {
                        httpHelper = HttpHelper()
                    }
                }
            }
            return httpHelper
        }

        fun init(context: Context, baseUrl: String){
            this.context = context
            this.baseUrl = baseUrl
        }

        fun init(){
            Builder()
                    .initOkHttp()
                    .createRetrofit()
                    .build()
            // Built again so the client carries the settings that build() applied, as in create().
            Builder().createRetrofit()
        }

        /**
         * 根据传入的baseUrl，和apiService创建retrofit
         */
        fun <T> create(clazz: Class<T>?, baseUrl: String): T {
            // Overwrites the shared baseUrl, so later init() or createRetrofit calls also target
            // this URL, and the Retrofit is rebuilt on every create call.
            this.baseUrl = baseUrl
            Builder()
                    .initOkHttp()
                    .createRetrofit()
                    .build()
            Builder().createRetrofit()
            // Throws IllegalStateException for a null clazz, but only after the shared Retrofit
            // has already been rebuilt.
            checkNotNull(clazz)
            return checkNotNull(retrofit).create(clazz)
        }
    }

    /**
     * Instances hold only the default duration, and the setters write companion fields, so a value
     * set on one Builder applies to every later build().
     */
    class Builder {

        /**
         * Applied with TimeUnit.SECONDS: each default timeout is 15 s.
         */
        private var duration: Long = 15

        fun initOkHttp(): Builder {
            // Uses the same double-checked lock as getInstance, so the cache and default
            // interceptors are attached to the shared builder only once.
            if (okHttpBuilder == null) {
                synchronized(HttpHelper::class.java) {
                    if (okHttpBuilder == null)
                        okHttpBuilder = createOkHttpClient()
                }
            }
            return this
        }

        fun setConnectTimeout(timeout: Long): Builder {
            connectTimeout = timeout
            return this
        }

        fun setWriteTimeout(timeout: Long): Builder {
            writeTimeout = timeout
            return this
        }

        fun setReadTimeout(timeout: Long): Builder {
            readTimeout = timeout
            return this
        }

        fun addInterceptor(mInterceptor: Interceptor): Builder {
            interceptor = mInterceptor
            return this
        }

        fun createRetrofit(): Builder {
            // Builds a fresh client from the shared builder, so initOkHttp must already have
            // created it for the Retrofit to get the configured client.
            retrofit = createRetrofit(baseUrl)
                    .client(okHttpBuilder?.build())
                    .build()
            return this
        }

        /**
         * Changes the shared builder in place, and the client built at the end is not kept, so
         * these settings reach requests only through a later createRetrofit.
         */
        fun build() {
            if (okHttpBuilder != null) {
                // Values are in seconds: setReadTimeout(30) gives a 30 s read timeout, and unset
                // timeouts keep 15 s. callTimeout has no setter, so it stays at 15 s.
                if (null != connectTimeout) okHttpBuilder!!.connectTimeout(connectTimeout!!, TimeUnit.SECONDS)
                if (null != writeTimeout) okHttpBuilder!!.writeTimeout(writeTimeout!!, TimeUnit.SECONDS)
                if (null != readTimeout) okHttpBuilder!!.readTimeout(readTimeout!!, TimeUnit.SECONDS)
                // The interceptor is added to the shared builder once, however often it builds.
                if (null != interceptor && !okHttpBuilder!!.interceptors().contains(interceptor!!)) okHttpBuilder!!.addInterceptor(interceptor!!)
                okHttpBuilder!!.build()
            }
        }

        /**
         * Interceptors run in the order they are added, so the header interceptor runs before
         * LogInterceptor, and one added through build() runs after both.
         */
        private fun createOkHttpClient(): OkHttpClient.Builder {
            return OkHttpClient.Builder()
                    .cache(cache)
                    .connectTimeout(duration, TimeUnit.SECONDS)//连接超时
                    .writeTimeout(duration, TimeUnit.SECONDS)//写入超时
                    .readTimeout(duration, TimeUnit.SECONDS)//读取超时
                    .callTimeout(duration, TimeUnit.SECONDS)//请求超时
                    .addInterceptor(RInterceptor.addHeaderIntercept())
                    .addInterceptor(LogInterceptor())
        }

        /**
         * 创建retrofit
         * @param baseUrl String
         * @return Retrofit.Builder
         */
        private fun createRetrofit(baseUrl: String): Retrofit.Builder {
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        }

        /**
         * Each read creates a new Cache, and it is read only when the shared builder is first
         * made. The size is 1024 * 1024 * 10L = 10,485,760 bytes.
         */
        private val cache: Cache
            get() = Cache(File(context.cacheDir, "HttpCache"), 1024 * 1024 * 10.toLong()) //10M
    }
}
