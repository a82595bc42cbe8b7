package com.belretra.facesdk.net

import android.content.Context
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The SDK's Retrofit client, made again whenever the base url changes. The licence check answers
 * encrypted text, so plain strings are read before JSON. HTTP errors reach the caller as
 * ApiException with the status as code.
 */
class NetClient private constructor() {

    private var baseUrl: String? = null
    private var service: ApiService? = null

    fun configure(context: Context, baseUrl: String?) {
        if (baseUrl.isNullOrEmpty() || (baseUrl == this.baseUrl && service != null)) return
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val response = chain.proceed(chain.request())
                if (!response.isSuccessful) {
                    throw ApiException(response.code(), response.message())
                }
                response
            }
            .build()
        service = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
        this.baseUrl = baseUrl
    }

    fun service(): ApiService = checkNotNull(service) { "NetClient.configure must come first" }

    companion object {
        val shared = NetClient()
    }
}
