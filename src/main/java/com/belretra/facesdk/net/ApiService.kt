/*
 * Declares Retrofit POST calls whose endpoint comes from each call's url argument, sending the
 * request object as the body; each returns an RxJava Observable, so the request runs only on
 * subscription.
 */
package com.belretra.facesdk.net

import com.belretra.facesdk.net.request.CheckRequest
import com.belretra.facesdk.net.request.FaceResultRequest
import com.belretra.facesdk.net.request.WakeUpFaceRequest
import com.belretra.facesdk.net.response.FaceResultResponse
import com.belretra.facesdk.net.response.WakeUpResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url
import io.reactivex.Observable

interface ApiService {

    @POST
    fun wakeUp(@Url url: String, @Body request: WakeUpFaceRequest): Observable<WakeUpResponse>

    @POST
    fun checkFace(@Url url: String, @Body request: CheckRequest): Observable<String>

    @POST
    fun fetchFaceResult(@Url url: String, @Body request: FaceResultRequest): Observable<FaceResultResponse>
}
