/*
 * Retrofit API that POSTs a list of log items as the request body to LoggerEntity.URL and returns
 * an RxJava Observable of the response bean.
 */
package com.calledor.android.lib_net.api

import com.calledor.android.lib_net.entity.LoggerEntity
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface LoggerService {

    @POST(LoggerEntity.URL)
    fun logReport(@Body data: List<LoggerEntity.LogItem>): Observable<LoggerEntity.ResponseBean>?

}
