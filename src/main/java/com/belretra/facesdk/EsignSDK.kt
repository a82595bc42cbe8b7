/*
 * Runs identity face verification in two phases that must happen in order: init, then faceVerify.
 * init strips prefixes from the key and license, decrypts the license, checks it against the host
 * package, and calls a check endpoint whose encrypted reply supplies the service domain and
 * channel licenses. faceVerify posts wakeup-face with the channels both the server allows for
 * Android and this app can load. The reply either opens an agreement page, which is resumed later
 * by onAgreementAccepted or onAgreementDeclined, or goes straight to an H5 flow or a native Megvii
 * or Tencent flow. Every native or H5 outcome is posted to face-result, and the server's reply
 * reaches the caller's callback. All of this shares the singleton's fields, and the verifying flag
 * allows only one verification at a time.
 */
package com.belretra.facesdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.belretra.facesdk.data.Config
import com.belretra.facesdk.data.LocalData
import com.belretra.facesdk.data.MegviiV3Config
import com.belretra.facesdk.data.MegviiV5Config
import com.belretra.facesdk.data.TencentConfig
import com.belretra.facesdk.jsbridge.JsBridgeInjector
import com.belretra.facesdk.net.ApiException
import com.belretra.facesdk.net.NetClient
import com.belretra.facesdk.net.request.CheckRequest
import com.belretra.facesdk.net.request.FaceResultRequest
import com.belretra.facesdk.net.request.QueryContext
import com.belretra.facesdk.net.request.SdkEnvInfo
import com.belretra.facesdk.net.request.WakeUpFaceRequest
import com.belretra.facesdk.net.response.AppSdkLicense
import com.belretra.facesdk.net.response.AppSdkLicenseInfo
import com.belretra.facesdk.net.response.CheckResult
import com.belretra.facesdk.net.response.FaceResultResponse
import com.belretra.facesdk.net.response.InitResponse
import com.belretra.facesdk.net.response.MegviiContext
import com.belretra.facesdk.net.response.WakeUpResponse
import com.belretra.facesdk.util.AESUtil
import com.belretra.facesdk.util.BytesCodec
import com.belretra.facesdk.util.HashUtil
import com.belretra.facesdk.util.Logger
import com.google.gson.Gson
import com.megvii.lv5.sdk.bean.MegliveLocalFileInfo
import com.megvii.lv5.sdk.manager.MegLiveDetectListener
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton with a private constructor. Every field below is process-wide state shared by all
 * callers, and no call here locks it apart from getInstance.
 */
class EsignSDK private constructor(){

    /**
     * Receives the outcome of init. Local failures carry initErrorCode, and server ApiExceptions
     * carry the server's code and message.
     */
    interface InitCallback {
        fun onInitResult(result: InitResponse)
    }
    /**
     * Receives a verification outcome. faceVerify wraps the caller's instance so that delivery
     * also clears the busy flag.
     */
    interface FaceVerifyCallback {
        fun onFaceResult(result: FaceResultResponse)
    }
    /**
     * Registered with H5Activity just before an H5 verify page is launched. Its onH5Finished
     * uploads a result that has only the faceAuthCode and no channel data.
     */
    interface H5ResultCallback {
        fun onH5Finished()
    }
    /**
     * Notified once through clearAgreementCallback when the flow leaves the agreement stage.
     * onAgreementDeclined and resetState drop it without notifying.
     */
    interface AgreementCallback {
        fun onCallbackClosed()
    }
    /**
     * Set by init after prefix stripping. Its key later decrypts the check response, and its
     * channel configs feed the Megvii and Tencent launches.
     */
    private var config: Config? = null
    /**
     * Decrypted license payload. Its appDate supplies the feature, bundleId, platform and check
     * URL.
     */
    private var localData: LocalData? = null
    /**
     * Host activity from init. release nulls it, so faceVerify then fails its init check until
     * init runs again.
     */
    private var activity: Activity? = null
    /**
     * Service domain from the check response, not the host used for the check request. Non-null
     * only after a successful init, and it gates faceVerify, wake-up and upload.
     */
    private var baseUrl: String? = null
    /**
     * Channel licenses from the check response, non-empty whenever set. They are used for channel
     * negotiation and for per-channel credentials.
     */
    private var licenses: List<AppSdkLicense>? = null
    private var bundleId: String?= null
    /**
     * Last code passed to faceVerify. Uploads and the expired-agreement retry read it from here
     * instead of taking it as a parameter.
     */
    private var faceAuthCode:String?=null
    /**
     * True while a verification is in progress. faceVerify sets it with compareAndSet. It is
     * cleared by the guarded callback, release or resetState.
     */
    private val verifying = AtomicBoolean(false)
    /**
     * True from launching the agreement page until onAgreementAccepted or onAgreementDeclined
     * consumes it. It decides whether a decline delivers a result.
     */
    private val agreementPending = AtomicBoolean(false)
    /**
     * Despite its name, this code tags every locally produced failure, including verification,
     * upload and network errors, not only init failures.
     */
    private val initErrorCode = "10000001"
    private val agreementClosedCode = "10000002"
    private val agreementClosedMessage = "用户关闭协议页"
    /**
     * Sent both in the check request and in the wake-up query context.
     */
    private val sdkVersion="esign-2.0.3"
    /**
     * Maps each faceAuthMode to a class that is probed with Class.forName. Both Tencent modes
     * share one class, so linking the Tencent library enables both. Both getSupportedChannels and
     * startFaceVerify read this table.
     */
    private val faceModeChannelMap = mapOf(
        "FACE_MEGVII_SDK"         to "com.megvii.lv5.sdk.manager.MegLiveManager",
        "FACE_MEGVII_SDK_V3"      to "com.megvii.meglive_sdk.manager.MegLiveManager",
        "FACE_TECENT_SDK_BASIC"   to "com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk",
        "FACE_TECENT_SDK_PLUS"    to "com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk",
    )
    // 当前活跃的合规回调
    private var agreementCallback: AgreementCallback? = null
    // WebView 预加载标记，防止重复预加载
    private val launching = AtomicBoolean(false)
    // 收到 wakeup-face 响应的时间戳，用于 faceContext 有效期检查
    private var agreementAcceptTime: Long = 0L
    // RxJava 请求管理
    private val disposables = CompositeDisposable()
    // 线程安全的单例
    companion object {
        // Volatile so that a thread taking the lock-free path at the return below sees a fully
        // constructed instance published by another thread.
        @Volatile
        private var instance: EsignSDK? = null
        /**
         * 单例
         * @return EsignSDK
         */
        fun getInstance(): EsignSDK {
            // Double-checked locking. The second null check inside synchronized stops two racing
            // first callers from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: EsignSDK().also { instance = it }
            }
        }
        var group:String = ""
    }
    /**
     * 初始化
     * @param activity Activity
     * @param config Config
     * @param callback InitCallback
     */
    fun init(activity: Activity, config: Config, callback: InitCallback) {
        // Rejects null or empty credentials before touching any stored state, so a previous
        // successful init's config and activity stay in place.
        if (config.key.isNullOrEmpty() || config.license.isNullOrEmpty()){
            //返回初始化失败
            callback.onInitResult(InitResponse(false,initErrorCode,"key或lincese不能为空"))
            return
        }

        // 统一剥离 key 和 license 的 t_、s_、p_ 前缀
        if (config.key.startsWith("t_")) config.key = config.key.replace("t_", "")
        else if (config.key.startsWith("s_")) config.key = config.key.replace("s_", "")
        else if (config.key.startsWith("p_")) config.key = config.key.replace("p_", "")
        // Handled independently of the key, so the key and the license may carry different
        // prefixes.
        if (config.license.startsWith("t_")) config.license = config.license.replace("t_", "")
        else if (config.license.startsWith("s_")) config.license = config.license.replace("s_", "")
        else if (config.license.startsWith("p_")) config.license = config.license.replace("p_", "")

        // Stored before decryption and validation, so a failed init after this point still
        // replaces the previous config and activity.
        this.config = config
        this.activity = activity
        var  data :String?
        try {
            // The stripped key decrypts the stripped license. A thrown exception and a null result
            // both report the same message.
            data = AESUtil.decrypt(this.config?.key,this.config?.license).also {
                Logger.log(it)
            }
        }catch (e:Exception){
            e.printStackTrace()
            callback.onInitResult(InitResponse(false,initErrorCode,"key或lincese异常"))
            return
        }
        if (data == null){
            //key或lincese异常
            callback.onInitResult(InitResponse(false,initErrorCode,"key或lincese异常"))
            return
        }
        Logger.log(data)
         //Gson解析data
        this.localData = Gson().fromJson(data, LocalData::class.java)
        // A payload without appDate is treated like undecryptable credentials.
        if (localData?.appDate == null) {
            callback.onInitResult(InitResponse(false,initErrorCode,"key或lincese异常"))
            return
        }
        //判断bundleId,key是否一致
        if (localData?.appDate?.let {
                config.key != it.feature
            } == true || localData?.appDate?.let { !it.bundleId.equals(activity.packageName) } == true){
            callback.onInitResult(InitResponse(false,initErrorCode,"数据校验失败"))
            return
        }
        //获取pituLicense
        val pituLicense = localData?.pituLicense
        //获取bundleId
        bundleId = localData?.appDate?.bundleId
        //获取platform
        val platform = localData?.appDate?.platform
        //获取timestamp
        val timestamp = System.currentTimeMillis()
        //构造hash字符串
        val hashString = "${pituLicense}${bundleId}${platform}${timestamp}${"deviceId"}"
        //构造hash
        val hash = HashUtil.hash(BytesCodec.encode(hashString.toByteArray()))
        //构造请求参数
        val requestData = CheckRequest(
            pituLicense = pituLicense,
            bundleId = bundleId,
            platform = platform,
            timestamp = "$timestamp",
            deviceId = "deviceId",
            signature = hash,
            sdkVersion=sdkVersion
        )
        //获取地址
        val url = localData?.appDate?.url ?: return
        //解析url
        val hostUrl: URL? = try {
            // A malformed URL is turned into null here, and the null check below reports it.
            URL(url)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            null
        }
        if (hostUrl == null) {
            callback.onInitResult(InitResponse(false, initErrorCode, "解析校验地址为空"))
            return
        }
        val host = hostUrl.host
        // Keeps only the protocol and host, dropping any port and path. NetClient is configured
        // with this host, while checkFace still receives the full URL.
        val baseUrl = hostUrl.protocol+"://"+host
        Logger.log(baseUrl)
        // Must run before service() so that the check request is built against this host.
        NetClient.shared.configure(activity,baseUrl)
        url.let {
            Logger.log(it)
            // The request runs on an io thread and its result is observed on the main thread, so
            // InitCallback is always invoked on the main thread from here.
            val disposable = NetClient.shared.service()
                .checkFace(it, requestData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { responseData ->
                        val decrypt = AESUtil.decrypt(this.config?.key, responseData)
                        Logger.log(decrypt)
                        val checkResult = Gson().fromJson(decrypt, CheckResult::class.java)
                        Logger.log(checkResult.toString())

                        // appSdkLicenseInfo is itself a JSON string inside CheckResult, so it is
                        // parsed a second time below.
                        if (checkResult.appSdkLicenseInfo == null) {
                            callback.onInitResult(InitResponse(false, initErrorCode, "数据校验失败"))
                            return@subscribe
                        }

                        Logger.log(checkResult.appSdkLicenseInfo)
                        val appSdkLicenseInfo = Gson().fromJson(
                            checkResult.appSdkLicenseInfo,
                            AppSdkLicenseInfo::class.java,
                        )
                        // Success needs both urlDomain and a license list. A present but empty
                        // list reports "服务端数据异常", while a missing field reports "数据校验失败".
                        if (appSdkLicenseInfo?.let { it.urlDomain != null && it.inlayAppSdkLicenseList != null } == true) {
                            if (appSdkLicenseInfo?.let { it.inlayAppSdkLicenseList?.size != 0 } == true) {
                                // From this point faceVerify, wake-up and upload all use this
                                // domain instead of the host from the license URL.
                                this.baseUrl = appSdkLicenseInfo.urlDomain
                                this.licenses = appSdkLicenseInfo.inlayAppSdkLicenseList
                                // The WebView preload is queued before success is reported. Its
                                // launching flag means only the first successful init in the
                                // process actually preloads.
                                preloadWebViewAsync(activity)
                                callback.onInitResult(InitResponse(true))
                                return@subscribe
                            }

                            callback.onInitResult(InitResponse(false, initErrorCode, "服务端数据异常"))
                        } else {
                            callback.onInitResult(InitResponse(false, initErrorCode, "数据校验失败"))
                        }
                    },
                    { throwable ->
                        throwable.printStackTrace()
                        // An ApiException keeps the server's code and message. Any other error
                        // collapses to initErrorCode with a generic message.
                        if (throwable is ApiException) {
                            callback.onInitResult(
                                InitResponse(
                                    false,
                                    throwable.getCode().toString(),
                                    throwable.message.toString(),
                                ),
                            )
                        } else {
                            callback.onInitResult(InitResponse(false, initErrorCode, "接口请求失败"))
                        }
                    },
                )
            // Tracked so that release can cancel the request. A cancelled request never calls its
            // callback.
            disposables.add(disposable)
        }
    }

    /**
     * 人脸核身
     * @param faceAuthCode String
     * @param callback FaceVerifyCallback
     */
    fun faceVerify(faceAuthCode:String,callback: FaceVerifyCallback) {
        // If a verification is already running, this call returns at once and its callback is
        // never invoked.
        if (!verifying.compareAndSet(false, true)) return
        // Every exit below goes through this wrapper. It clears agreementAcceptTime and then
        // clears verifying in finally, even if the caller's callback throws. A path that never
        // calls it leaves verifying set until release or resetState runs.
        val guardedCallback = object : FaceVerifyCallback {
            override fun onFaceResult(result: FaceResultResponse) {
                agreementAcceptTime = 0L
                try { callback.onFaceResult(result) } finally { verifying.set(false) }
            }
        }
        // licenses and baseUrl are set only by a successful check response, so this detects an
        // init that has not finished or has failed, as well as an activity cleared by release.
        if (activity == null || config == null || config?.key == null || config?.license ==null || licenses == null || baseUrl ==null ){
            //返回初始化失败
            guardedCallback.onFaceResult(FaceResultResponse(false,false,initErrorCode,"请先调用init方法初始化SDK"))
            return
        }

        if (faceAuthCode.isEmpty()){
            guardedCallback.onFaceResult(FaceResultResponse(false,false,initErrorCode,"faceAuthCode不能为空"))
            return
        }
        // Stored for uploadFaceResult and for the wake-up retry in onAgreementAccepted, which do
        // not receive it as a parameter.
        this.faceAuthCode = faceAuthCode
        startWakeUp(faceAuthCode, guardedCallback)
    }
    /**
     * 释放SDK相关资源
     */
    fun release() {
        // clear, unlike dispose, leaves the container usable, so init and faceVerify still work
        // after release.
        disposables.clear()
        // config, baseUrl, licenses and bundleId are kept. faceVerify then fails only because
        // activity is null, until init is called again.
        activity = null
        faceVerifyCallback = null
        agreementCallback = null
        H5Activity.setCallback(null)
        faceAuthCode = null
        agreementAcceptTime = 0L
        verifying.set(false)
        agreementPending.set(false)
        // Any exception from the Tencent SDK's release is printed and ignored, so the rest of the
        // cleanup above is not undone.
        try {
            WbCloudFaceVerifySdk.getInstance().release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * 根据当前项目实际集成的依赖，计算本机支持的人脸模式渠道
     */
    private fun getSupportedChannels(): Set<String> {
        // Keeps the modes whose class loads. For example, with only the Tencent library linked,
        // the result is {FACE_TECENT_SDK_BASIC, FACE_TECENT_SDK_PLUS}.
        return faceModeChannelMap.filter { (_, className) ->
            try {
                Class.forName(className)
                true
            } catch (_: ClassNotFoundException) {
                false
            }
        }.keys
    }
    /**
     * 设置合规回调
     */
    fun setAgreementCallback(callback: AgreementCallback) {
        // Replaces any previous callback without calling its onCallbackClosed.
        this.agreementCallback = callback
    }

    /**
     * 清除合规回调，触发 onCallbackClosed
     */
    private fun clearAgreementCallback() {
        // Notifies the callback, then nulls it, so repeated calls from several exit paths close it
        // only once.
        agreementCallback?.onCallbackClosed()
        agreementCallback = null
    }
    /**
     * 用户关闭协议页时调用，清理状态
     */
    fun onAgreementDeclined() {
        // When no agreement page is pending, for example because it was already accepted, no
        // result is delivered and only the state is reset. Otherwise the stashed guarded callback
        // receives agreementClosedCode, which also clears verifying.
        if (!agreementPending.compareAndSet(true, false)) {
            resetState()
            return
        }
        faceVerifyCallback?.onFaceResult(
            FaceResultResponse(false, false, agreementClosedCode, agreementClosedMessage)
        )
        // Dropped without onCallbackClosed, unlike clearAgreementCallback.
        agreementCallback = null
    }
    /**
     * 重置所有内部状态，清理未完成的回调，确保不会影响后续业务
     */
    fun resetState() {
        // Does not cancel requests or clear faceVerifyCallback, so a response that is still in
        // flight can still deliver to the old callback.
        agreementAcceptTime = 0L
        verifying.set(false)
        agreementPending.set(false)
        agreementCallback = null
    }
    /**
     * 监听首个非 H5Activity 的 Activity 恢复，即认为 SDK 页面已关闭
     */
    private fun waitForActivityResume(sourceActivity: Activity) {
        // Closes the agreement callback at whichever comes first: the first resumed activity that
        // is neither the source nor an H5Activity, or a 1500 ms fallback.
        val application = sourceActivity.application
        // Whichever trigger fires first wins the compareAndSet. It removes the other trigger and
        // the lifecycle registration, so clearAgreementCallback runs at most once per call.
        val fired = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        // lateinit because onResume refers to both values before they are assigned just below.
        lateinit var fallback: Runnable
        lateinit var lifecycleCallbacks: Application.ActivityLifecycleCallbacks

        fun onResume() {
            if (fired.compareAndSet(false, true)) {
                handler.removeCallbacks(fallback)
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
                clearAgreementCallback()
            }
        }

        fallback = Runnable { onResume() }
        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Uses identity comparison, so only the exact source instance is excluded, plus
                // any H5Activity.
                if (activity !== sourceActivity && !(activity is H5Activity)) {
                    onResume()
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // Ensures the callback is closed even if no qualifying activity ever resumes.
        handler.postDelayed(fallback, 1500)
    }
    /**
     * 在主线程异步预加载 WebView
     */
    private fun preloadWebViewAsync(activity: Activity) {
        // Only one preload per process. The flag is reset only when setup throws, which lets a
        // later successful init try again.
        if (!launching.compareAndSet(false, true)) return
        Handler(Looper.getMainLooper()).post {
            try {
                // Uses the application context, so this throwaway WebView does not reference the
                // activity.
                val webView = WebView(activity.applicationContext)
                WebViewConfigurer.getInstance().configure(webView, activity.applicationContext)
                JsBridgeInjector.inject(webView, JsBridgeInjector.ASSET_NAME)
                // The WebView is configured, gets the bridge injected, loads a blank page and is
                // destroyed 500 ms later. It is never attached to a view.
                webView.loadUrl("about:blank")
                webView.postDelayed({
                    try {
                        webView.stopLoading()
                        webView.removeAllViews()
                        webView.destroy()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, 500)
            } catch (e: Exception) {
                launching.set(false)
                e.printStackTrace()
            }
        }
    }
    /**
     * 处理wake-up-face response
     */
    private fun handleWakeUpResponse(data: WakeUpResponse, faceVerifyCallback: FaceVerifyCallback, isRetryResponse: Boolean = false, launchActivity: Activity? = null) {
        Logger.log(data.toString())
        // Stamped on every wake-up response, including retries. isAgreementExpired measures
        // elapsed time from this moment.
        agreementAcceptTime = System.currentTimeMillis()
        val agreementUrl = data.agreementUrl
        // The agreement page is shown only on a first response. A retry comes only from
        // onAgreementAccepted, after the user has already agreed, so its agreementUrl is ignored.
        if (!agreementUrl.isNullOrEmpty() && !isRetryResponse) {
            Logger.log("发现协议链接: ${data.agreementUrl}")
            // Stashed so that onAgreementAccepted can resume from this response and
            // onAgreementDeclined can report to this callback.
            wakeUpResponse = data
            this.faceVerifyCallback = faceVerifyCallback
            agreementPending.set(true)
            activity?.let { H5Activity.launchFaceAgreement(it, agreementUrl) }
        }else{
            if (isRetryResponse) {
                // 重试响应（有或无 agreementUrl），需存储最新 response 供 onAgreementAccepted 使用
                wakeUpResponse = data
                this.faceVerifyCallback = faceVerifyCallback
            }
            routeFaceAuthMode(data, faceVerifyCallback, isRetryResponse, launchActivity)
        }
    }
    /**
     * Holds the guarded callback between the agreement page and its accept or decline. release
     * nulls it, which makes a later onAgreementAccepted only close the agreement callback.
     */
    private var faceVerifyCallback: FaceVerifyCallback?= null
    /**
     * Set only by handleWakeUpResponse. onAgreementAccepted reads it, so it must have been
     * assigned by at least one wake-up response before then.
     */
    private lateinit var wakeUpResponse: WakeUpResponse
    /**
     * Splits wake-up responses into H5 modes, which run in H5Activity, and native SDK modes, which
     * run in startFaceVerify on the UI thread. Retry responses also close the agreement callback
     * on the H5 path.
     */
    private fun routeFaceAuthMode(
        data: WakeUpResponse,
        faceVerifyCallback: FaceVerifyCallback,
        isRetryResponse: Boolean,
        launchActivity: Activity? = null,
    ) {
        // "BYTEDANCE" and "TENCENT" are H5 flows and are kept apart from the FACE_TECENT_SDK_*
        // native modes.
        if (data.faceAuthMode == "BYTEDANCE" || data.faceAuthMode == "TENCENT"){
            val launcher = launchActivity ?: activity
            // Needs a launcher, an identityUrl and a resultH5Url. If any is missing, the result is
            // the generic request failure.
            if (launcher != null && data.identityUrl != null && data.config.resultH5Url != null) {
                // Set before the launch so that H5Activity has a callback when it finishes. The
                // later upload carries only faceAuthCode.
                H5Activity.setCallback(object : H5ResultCallback {
                    override fun onH5Finished() {
                        uploadFaceResult(faceAuthCode, null, null,faceVerifyCallback,null)
                    }
                })
                H5Activity.launchFaceVerify(launcher, data.identityUrl!!, data.config.resultH5Url!!)
                // On the retry path the agreement page is still open, so its callback is closed
                // once the verify page starts.
                if (isRetryResponse) clearAgreementCallback()
            }else{
                faceVerifyCallback.onFaceResult(
                    FaceResultResponse(false, false, initErrorCode, "接口请求失败")
                )
                if (isRetryResponse) clearAgreementCallback()
            }
        }else{
            // A launchActivity from onAgreementAccepted takes precedence over the activity stored
            // by init.
            val launcher = launchActivity ?: activity
            if (launcher != null) {
                launcher.runOnUiThread { startFaceVerify(data , faceVerifyCallback,launcher) }
            }
        }
    }
    /**
     * 执行人脸核身，runOnUiThread，根据 faceAuthMode 选择渠道，并在回调时上传人脸核身结果
     */
    private fun startFaceVerify(wakeUpResponse: WakeUpResponse, callback:FaceVerifyCallback, launchActivity: Activity? = null){
        Logger.log(Thread.currentThread().toString())
        // May be the H5Activity that hosts the agreement page. The Megvii branches check for that
        // to delay closing the agreement callback.
        val activity = launchActivity ?: this.activity
        wakeUpResponse.let {
            val faceAuthMode = it.faceAuthMode

            // ── 1. 渠道查表 ──────────────────────────────
            val requiredClass = faceModeChannelMap[faceAuthMode]
            if (requiredClass == null) {
                failWithMessage(callback, "当前SDK暂不支持该渠道")
                return@let
            }
            try {
                Class.forName(requiredClass)
            } catch (_: ClassNotFoundException) {
                failWithMessage(callback, "当前faceToken对应的渠道没有被集成")
                return@let
            }

            // 开始人脸核身 meglive-sdk
            if ("FACE_MEGVII_SDK" == faceAuthMode){


                // For Megvii the wake-up ticket serves as the bizToken.
                val bizToken = it.ticket
                if (bizToken.isNullOrEmpty()) {
                    callback.onFaceResult(FaceResultResponse(false, false, initErrorCode, "bizToken 为空"))
                    clearAgreementCallback()
                    return@let
                }
                // Takes the first license for this channel. If there is none, it falls back to a
                // fixed host string.
                val appSdkLicense = licenses?.firstOrNull { it.sdkChannel == "FACE_MEGVII_SDK" }?.appSdkLicense ?: "https://api.megvii.com"
                val megviiContext = MegviiContext(bizToken, appSdkLicense)
                val modelPath: String? = activity?.let { FaceLiveV5Helper.getModelPath(it) }
                if (modelPath == null) {
                    callback.onFaceResult(FaceResultResponse(false, false, initErrorCode, "模型文件初始化失败"))
                    clearAgreementCallback()
                    return@let
                }
                // Both onPreDetectFinish and onDetectFinish can report an outcome. This flag lets
                // only the first of them upload.
                val verifyDone = AtomicBoolean(false)
                // Passed as retryTimes. A missing or non-numeric value becomes 0.
                val megviiDelay = it.faceContext?.megviiSdkUplodeLivenessTime?.toIntOrNull() ?: 0
                val megviiListener = object: MegLiveDetectListener {
                    override fun onLivenessFileCallback(path: String?) {}
                    override fun onLivenessLocalFileCallBack(info: MegliveLocalFileInfo?) {}
                    override fun onPreDetectFinish(errorCode: Int, errorMessage: String?) {
                        Logger.log("Megvii onPreDetectFinish: $errorCode $errorMessage")
                        // A pre-detect code other than 1000 is treated as final and uploaded. Code
                        // 1000 leaves the outcome to onDetectFinish.
                        if (errorCode != 1000 && verifyDone.compareAndSet(false, true)) {
                            val resultMap = mapOf(
                                "errorCode" to errorCode.toString(),
                                "errorMessage" to (errorMessage ?: ""),
                                "bizToken" to bizToken
                            )
                            uploadFaceResult(faceAuthCode, null, null, callback, resultMap)
                        }
                    }
                    // Reports the bizToken given by the SDK, or an empty string if that is null,
                    // unlike pre-detect, which uses the ticket.
                    override fun onDetectFinish(errorCode: Int, errorMessage: String?, bizToken: String?) {
                        Logger.log("Megvii onDetectFinish: $errorCode $errorMessage")
                        if (!verifyDone.compareAndSet(false, true)) return
                        val resultMap = mapOf(
                            "errorCode" to errorCode.toString(),
                            "errorMessage" to (errorMessage ?: ""),
                            "bizToken" to (bizToken ?: "")
                        )
                        uploadFaceResult(faceAuthCode, null, null, callback, resultMap)
                    }
                }
                // An empty MegviiV5Config is used when the integrator supplied none.
                val megConfig = config?.megviiV5Config ?: MegviiV5Config()
                FaceLiveV5Helper.startDetect(
                    activity = activity!!,
                    megviiContext = megviiContext,
                    modelPath = modelPath,
                    listener = megviiListener,
                    config = megConfig,
                    retryTimes = megviiDelay
                )
                // When launched from the agreement H5Activity, closing is delayed until the user
                // returns to another activity or 1500 ms pass. Otherwise the callback is closed at
                // once.
                if (activity is H5Activity) waitForActivityResume(activity) else clearAgreementCallback()
            }
            else if ("FACE_MEGVII_SDK_V3" == faceAuthMode){

                val bizToken = it.ticket
                if (bizToken.isNullOrEmpty()) {
                    callback.onFaceResult(FaceResultResponse(false, false, initErrorCode, "bizToken 为空"))
                    clearAgreementCallback()
                    return@let
                }
                // For V3 the license value is passed to the helper as its host.
                val appSdkLicense = licenses?.firstOrNull { it.sdkChannel == "FACE_MEGVII_SDK_V3" }?.appSdkLicense ?: "https://api.megvii.com"
                val modelPath: String? = activity?.let {
                    FaceLiveV3Helper.getModelPath(it)
                }
                if (modelPath ==null) {
                    callback.onFaceResult(FaceResultResponse(false, false, initErrorCode, "模型文件初始化失败"))
                    clearAgreementCallback()
                    return@let
                }
                val verifyDone = AtomicBoolean(false)
                val megviiDelay = it.faceContext?.megviiSdkUplodeLivenessTime?.toIntOrNull() ?: 0
                val megConfigV3 = config?.megviiV3Config ?: MegviiV3Config()
                FaceLiveV3Helper.startPreDetect(
                    activity = activity!!,
                    bizToken = bizToken,
                    host = appSdkLicense,
                    modelPath = modelPath,
                    config = megConfigV3,
                    listener = object : FaceLiveCallback {
                        override fun onPreStart() {
                            Logger.log("MegviiV3 onPreStart")
                        }
                        override fun onPreFinish(token: String?, errorCode: Int, errorMsg: String?) {
                            Logger.log("MegviiV3 onPreFinish: $errorCode $errorMsg")
                            // Pre-detect code 1000 only handles the agreement callback, as in V5.
                            // The outcome comes later through onDetectFinish.
                            if (errorCode == 1000) {
                                if (activity is H5Activity) waitForActivityResume(activity) else clearAgreementCallback()
                                return
                            }
                            // A failed pre-detect uploads with the SDK token, falling back to the
                            // ticket. The agreement callback is closed whether or not this upload
                            // happened.
                            if (verifyDone.compareAndSet(false, true)) {
                                val resultMap = mapOf(
                                    "errorCode" to errorCode.toString(),
                                    "errorMessage" to (errorMsg ?: ""),
                                    "bizToken" to (token ?: bizToken)
                                )
                                uploadFaceResult(faceAuthCode, null, null, callback, resultMap)
                            }
                            clearAgreementCallback()
                        }
                        override fun onDetectFinish(token: String?, errorCode: Int, errorMsg: String?, result: String?) {
                            Logger.log("MegviiV3 onDetectFinish: $errorCode $errorMsg $result")
                            if (!verifyDone.compareAndSet(false, true)) return
                            val resultMap = mapOf(
                                "errorCode" to errorCode.toString(),
                                "errorMessage" to (errorMsg ?: ""),
                                "bizToken" to (token ?: "")
                            )
                            // The raw result string is Base64-encoded as UTF-8 without line
                            // breaks. An empty or null result gives "", which uploadFaceResult
                            // then omits.
                            val megliveData = if (!result.isNullOrEmpty()) {
                                Base64.encodeToString(result.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                            } else ""
                            uploadFaceResult(faceAuthCode, null, null, callback, resultMap, megliveData)
                        }
                    },
                    retryTimes = megviiDelay
                )
            }else{
                //查找与 faceAuthMode 对应的渠道授权
                val licensesFilter = licenses?.lastOrNull { it!=null && it.sdkChannel == faceAuthMode }
                Logger.log(licensesFilter?.toString())
                //licensesFilter 为空时，返回渠道未集成
                if (licensesFilter == null) {
                    callback.onFaceResult(FaceResultResponse(false,false,initErrorCode,"当前faceToken对应的渠道没有被集成"))
                    clearAgreementCallback()
                    return@let
                }
                val tencentConfig = config?.tencentConfig ?: TencentConfig()
                val bundle = Bundle()

                // Built from faceContext fields, the matched license and the ticket, with a fixed
                // "1.0.0" version argument and GRADE mode. Missing faceContext fields are passed
                // as null.
                val inputData = WbCloudFaceVerifySdk.InputData(
                    it.faceContext?.faceId,
                    it.faceContext?.orderNo,
                    licensesFilter.wbAppId,
                    "1.0.0",
                    it.faceContext?.nonce,
                    it.faceContext?.userId,
                    it.ticket,
                    FaceVerifyStatus.Mode.GRADE,
                    licensesFilter.appSdkLicense)

                Logger.log(inputData.toString())
                bundle.putSerializable("inputData",inputData)

                // Language defaults to "zh-CN" when the config gives an empty string.
                if (tencentConfig.language.isNotEmpty()){
                    bundle.putString("WBFaceVerifyLanguage", tencentConfig.language)
                }else{
                    bundle.putString("WBFaceVerifyLanguage", "zh-CN")
                }

                // Most flags are written only when true, and strings only when non-empty.
                // colorMode, videoUpload, playVoice, compareType and videoCheck are always
                // written.
                if (tencentConfig.isLandScape){
                    bundle.putBoolean("isLandscape",true)
                }

                bundle.putString("colorMode", tencentConfig.color)
                bundle.putBoolean("videoUpload", tencentConfig.isRecordVideo)
                bundle.putBoolean("playVoice", tencentConfig.isPlayVoice)
                if (tencentConfig.tipLive.isNotEmpty()){
                    bundle.putString("customerTipsInLive", tencentConfig.tipLive)
                }
                if (tencentConfig.tipUpload.isNotEmpty()){
                    bundle.putString("customerTipsInUpload", tencentConfig.tipUpload)
                }
                if (tencentConfig.longTip.isNotEmpty()){
                    bundle.putString("customerLongTip", tencentConfig.longTip)
                }

                bundle.putString("compareType", tencentConfig.compareType)
                if (tencentConfig.ytModelLoc.isNotEmpty()){
                    bundle.putString("ytModelLoc", tencentConfig.ytModelLoc)
                }
                if (tencentConfig.isAbroad){
                    bundle.putBoolean("isAbroad", true)
                }
                bundle.putBoolean("videoCheck", tencentConfig.videoCheck)

                if (tencentConfig.blinkSafety){
                    bundle.putBoolean("blinkSafety", true)
                }
                // uiType is written only when non-zero, and willMaxPlayVolume only when positive.
                // Otherwise the Tencent SDK's own defaults apply.
                if (tencentConfig.uiType != 0){
                    bundle.putInt("uiType", tencentConfig.uiType)
                }
                if (tencentConfig.customerCamReason.isNotEmpty()){
                    bundle.putString("customerCamReason", tencentConfig.customerCamReason)
                }
                if (tencentConfig.isSimpleMode){
                    bundle.putBoolean("isSimpleMode", true)
                }
                if (tencentConfig.dialogTitle.isNotEmpty()){
                    bundle.putString("dialogTitle", tencentConfig.dialogTitle)
                }
                if (tencentConfig.dialogText.isNotEmpty()){
                    bundle.putString("dialogText", tencentConfig.dialogText)
                }
                if (tencentConfig.dialogYes.isNotEmpty()){
                    bundle.putString("dialogYes", tencentConfig.dialogYes)
                }
                if (tencentConfig.dialogNo.isNotEmpty()){
                    bundle.putString("dialogNo", tencentConfig.dialogNo)
                }
                if (tencentConfig.isShowEnvChoose){
                    bundle.putBoolean("isShowEnvChoose", true)
                }
                if (tencentConfig.isSitEnv){
                    bundle.putBoolean("isSitEnv", true)
                }
                if (tencentConfig.pathEnv.isNotEmpty()){
                    bundle.putString("pathEnv", tencentConfig.pathEnv)
                }
                if (tencentConfig.isEnableLog){
                    bundle.putBoolean("isEnableLog", true)
                }
                if (tencentConfig.enableTrackLog){
                    bundle.putBoolean("enableTrackLog", true)
                }
                if (tencentConfig.isUni){
                    bundle.putBoolean("isUni", true)
                }
                if (tencentConfig.returnVideo){
                    bundle.putBoolean("returnVideo", true)
                }
                if (tencentConfig.recordWillVideo){
                    bundle.putBoolean("recordWillVideo", true)
                }
                if (tencentConfig.checkWillVideo){
                    bundle.putBoolean("checkWillVideo", true)
                }
                if (tencentConfig.uploadAndReturnWillVideo){
                    bundle.putBoolean("uploadAndReturnWillVideo", true)
                }
                if (tencentConfig.willMaxPlayVolume > 0){
                    bundle.putInt("willMaxPlayVolume", tencentConfig.willMaxPlayVolume)
                }
                if (tencentConfig.userPublicKey.isNotEmpty()){
                    bundle.putString("userPublicKey", tencentConfig.userPublicKey)
                }
                if (tencentConfig.userAESIv.isNotEmpty()){
                    bundle.putString("userAESIv", tencentConfig.userAESIv)
                }
                // BASIC logs in through initSdk and PLUS through initAdvSdk. Both use the same
                // bundle and the same pattern: upload on failure, start on success.
                if (it.faceAuthMode == "FACE_TECENT_SDK_BASIC"){
                    WbCloudFaceVerifySdk.getInstance().initSdk(this.activity, bundle, object : WbCloudFaceVerifyLoginListener{
                        override fun onLoginFailed(error: WbFaceError?) {
                            Logger.log("onLoginFailed $error")
                            //返回人脸核身结果
                            uploadFaceResult(faceAuthCode, null, error, callback,null)
                            clearAgreementCallback()
                        }

                        override fun onLoginSuccess() {
                            Logger.log("onLoginSuccess")
                            //启动腾讯人脸基础版
                            WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(this@EsignSDK.activity,
                                object : WbCloudFaceVerifyResultListener {
                                    override fun onFinish(resultInfo: WbFaceVerifyResult) {
                                        //返回人脸核身结果
                                        uploadFaceResult(faceAuthCode, resultInfo, null, callback,null)
                                        // The SDK is released after the upload request has been
                                        // queued. The upload itself uses only the serialized
                                        // result.
                                        WbCloudFaceVerifySdk.getInstance().release()
                                    }
                                }
                            )
                            // The agreement callback closes as soon as the Tencent flow has
                            // started, before any result arrives.
                            clearAgreementCallback()
                        }

                    })
                }
                else if (it.faceAuthMode == "FACE_TECENT_SDK_PLUS"){
                    WbCloudFaceVerifySdk.getInstance().initAdvSdk(this.activity,bundle,object : WbCloudFaceVerifyLoginListener{
                        override fun onLoginFailed(error: WbFaceError?) {
                            //返回人脸核身结果
                            uploadFaceResult(faceAuthCode, null, error, callback,null)
                            clearAgreementCallback()
                        }
                        override fun onLoginSuccess() {
                            //启动腾讯人脸高级版
                            WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(this@EsignSDK.activity,
                                object : WbCloudFaceVerifyResultListener {
                                    override fun onFinish(resultInfo: WbFaceVerifyResult) {
                                        //返回人脸核身结果
                                        Logger.log(resultInfo.toString())
                                        uploadFaceResult(faceAuthCode, resultInfo, null, callback,null)
                                        WbCloudFaceVerifySdk.getInstance().release()
                                    }
                                })
                            clearAgreementCallback()
                        }
                    })
                }

            }

        }
    }
    /**
     * 报错信息返回并清理回调
     */
    private fun failWithMessage(callback: FaceVerifyCallback, message: String) {
        // Delivers a local failure and closes the agreement callback. It performs no upload.
        callback.onFaceResult(
            FaceResultResponse(false, false, initErrorCode, message)
        )
        clearAgreementCallback()
    }
    /**
     * 统一上传人脸核身结果，回调最终结果给用户
     */
    private fun uploadFaceResult(
        faceAuthCode: String?,
        wbFaceVerifyResult: WbFaceVerifyResult?,
        error: WbFaceError?,
        callback: FaceVerifyCallback,
        megviiResultMap: Map<String, String>?,
        megliveData: String? = null
    ) {
        // Without a baseUrl nothing is uploaded and callback is not called.
        val baseUrl = baseUrl ?: return
        val current = activity
        // Reconfigures NetClient with the service domain, because init last configured it with the
        // host of the license URL.
        if (current != null) NetClient.shared.configure(current, baseUrl)
        val originalReturnDataMap = HashMap<String, String>()
        // Only one source fills originalReturnData, checked in the order Megvii map, Tencent
        // result, Tencent error. The H5 path supplies none and sends an empty map.
        if (megviiResultMap != null) {
            val originalReturnDataJson = Gson().toJson(megviiResultMap)
            originalReturnDataMap["originalReturnData"] = originalReturnDataJson
        } else if (wbFaceVerifyResult != null) {
            val originalReturnDataJson = Gson().toJson(wbFaceVerifyResult)
            originalReturnDataMap["originalReturnData"] = originalReturnDataJson
        }else if (error != null) {
            val originalReturnDataJson = Gson().toJson(error)
            originalReturnDataMap["originalReturnData"] = originalReturnDataJson
        }

        // Sent under its own key, separate from originalReturnData, and only when non-empty.
        if (!megliveData.isNullOrEmpty()) {
            originalReturnDataMap["megliveData"] = megliveData
        }

        // Uses the same "APP_FACE_SDK" mode label as the wake-up request.
        val request = FaceResultRequest(
            faceAuthCode,
            "APP_FACE_SDK",
            originalReturnDataMap,
        )
        // The server's FaceResultResponse goes straight to the callback. Errors are mapped exactly
        // as in reportThrowable.
        val disposable = NetClient.shared.service()
            .fetchFaceResult("$baseUrl/webserver/v2/identity/auth/web/faceauth/face-result", request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { resp ->
                    callback.onFaceResult(resp)
                },
                { e ->
                    e.printStackTrace()
                    if (e is ApiException) {
                        callback.onFaceResult(FaceResultResponse(false, false, e.getCode().toString(), e.message.toString()))
                    } else {
                        callback.onFaceResult(FaceResultResponse(false, false, initErrorCode, "接口请求失败"))
                    }
                }
            )
        disposables.add(disposable)
    }
    /**
     * 请求 wakeup-face，调用 faceVerify 或 onAgreementAccepted 时触发
     */
    private fun startWakeUp(faceAuthCode: String, faceVerifyCallback: FaceVerifyCallback, isRetryFaceContext: Boolean = false, launchActivity: Activity? = null) {
        // Without a service domain it returns without calling faceVerifyCallback.
        val baseUrl = baseUrl ?: return
        //服务端返回HttpAppLicense列表 筛选出支持ANDROID系统的 取值
        val serverSdkTypeList = licenses?.filter { it.supportOsList?.contains("ANDROID") == true }?.mapNotNull { it.sdkChannel }?.toSet() ?: emptySet()
        //计算本机支持的人脸模式渠道
        val supportedChannels = getSupportedChannels()
        //取交集
        val uploadedChannels = serverSdkTypeList.intersect(supportedChannels)
        Logger.log("渠道取交集前 - 服务端ANDROID渠道: $serverSdkTypeList")
        Logger.log("渠道取交集前 - 本机已集成渠道: $supportedChannels")
        Logger.log("渠道取交集后 - 上报渠道: $uploadedChannels")
        //重试时 needTryRetry 为1
        Logger.log("wakeup-face needTryRetry=${if(isRetryFaceContext) 1 else 0}")
        val sdkEnvInfo = SdkEnvInfo(
            supportedFaceModes = uploadedChannels.toList(),
            bundleId = bundleId ?: ""
        )
        val queryContext = QueryContext(
            esignAppSdkVersion = sdkVersion
        )
        // needTryRetry stays unset on first requests and is 1 only when onAgreementAccepted found
        // the faceContext expired.
        if (isRetryFaceContext) {
            queryContext.needTryRetry = 1
        }
        val request = WakeUpFaceRequest(
            faceAuthCode = faceAuthCode,
            faceAuthMode = "APP_FACE_SDK",
            queryContext = queryContext,
            sdkEnvInfo = sdkEnvInfo
        )
        val current = activity
        if (current != null) NetClient.shared.configure(current, baseUrl)
        val disposable = NetClient.shared.service()
            .wakeUp("$baseUrl/webserver/v2/identity/auth/web/faceauth/wakeup-face", request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data ->
                    handleWakeUpResponse(data, faceVerifyCallback, isRetryFaceContext, launchActivity)
                },
                { e ->
                    reportThrowable(e, faceVerifyCallback)
                    // On a retry, the agreement page is still open, so its callback is closed here
                    // because no channel will start.
                    if (isRetryFaceContext) clearAgreementCallback()
                }
            )
        disposables.add(disposable)
    }
    /**
     * 解析异常
     */
    private fun reportThrowable(e: Throwable, callback: FaceVerifyCallback) {
        e.printStackTrace()
        if (e is ApiException) {
            callback.onFaceResult(FaceResultResponse(false, false, e.getCode().toString(), e.message.toString()))
        } else {
            callback.onFaceResult(FaceResultResponse(false, false, initErrorCode, "接口请求失败"))
        }
    }
    /**
     * 检查 faceContext 是否在有效期内。
     * needTryRetry == "1" 时，应在 retryTime 秒内发起重试。
     * 若超过 retryTime 秒，faceContext 已失效，需要重新调用 wakeUpFace 获取新的 ticket。
     */
    private fun isAgreementExpired(data: WakeUpResponse): Boolean {
        // Example: needTryRetry "1", retryTime "60", and a response received 61 s ago give 61000
        // >= 60000, which is expired.
        val needTryRetry = data.faceContext?.needTryRetry == "1"
        val retryTimeSec = data.faceContext?.retryTime?.toLongOrNull() ?: 0L
        // Never expired when retries are not requested, when retryTime is missing, zero or
        // non-numeric, or when the timestamp has been cleared to 0.
        if (!needTryRetry || retryTimeSec <= 0 || agreementAcceptTime <= 0) return false
        val elapsedMs = System.currentTimeMillis() - agreementAcceptTime
        val expired = elapsedMs >= retryTimeSec * 1000
        Logger.log("协议确认时faceContext有效期检查: elapsed=${elapsedMs/1000}s retryTime=${retryTimeSec}s expired=$expired")
        return expired
    }

    /**
     * 协议同意后恢复执行人脸核身流程
     * @param activity 用于继续后续流程的 Activity，可为空
     */
    fun onAgreementAccepted(activity: Activity?) {
        Logger.log("用户同意协议，继续执行人脸识别流程")
        // Cleared first, so a later onAgreementDeclined only resets state instead of delivering a
        // second result.
        agreementPending.set(false)
        val resp = wakeUpResponse
        val cb = faceVerifyCallback
        // No stashed callback, for example after release, so there is nobody to report to. Only
        // the agreement callback is closed.
        if (cb == null) {
            clearAgreementCallback()
            return
        }
        // 检查 faceContext 是否在有效期内，过期需重新调用 wakeUpFace
        if (isAgreementExpired(resp)) {
            val code = faceAuthCode
            if (code.isNullOrEmpty()) {
                cb.onFaceResult(FaceResultResponse(false, false, initErrorCode, "faceAuthCode不能为空"))
                clearAgreementCallback()
                return
            }
            startWakeUp(code, cb, true, activity)
            return
        }
        // Mirrors the H5 branch of routeFaceAuthMode but launches from the activity stored by
        // init, and uses an empty resultH5Url instead of failing when it is missing.
        if (resp.faceAuthMode == "BYTEDANCE" || resp.faceAuthMode == "TENCENT"){
            if (this.activity != null && resp.identityUrl != null) {
                H5Activity.setCallback(object : H5ResultCallback {
                    override fun onH5Finished() {
                        uploadFaceResult(faceAuthCode, null, null,cb,null)
                    }
                })
                H5Activity.launchFaceVerify(this.activity!!, resp.identityUrl!!, resp.config.resultH5Url?:"")
                clearAgreementCallback()
            }else{
                cb.onFaceResult(
                    FaceResultResponse(false, false, initErrorCode, "接口请求失败")
                )
                clearAgreementCallback()
            }
            Logger.log("开始云端人脸识别1111")
        }else{
            Logger.log("开始云端人脸识别2222")
            // Prefers the given activity, which may be the agreement H5Activity. That lets the
            // Megvii branches wait for it to close before closing the agreement callback.
            val launcher = activity ?: this.activity
            if (launcher != null) {
                launcher.runOnUiThread { startFaceVerify(resp , cb,launcher) }
            }
        }
    }
}
