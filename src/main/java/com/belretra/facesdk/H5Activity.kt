/*
 * Hosts a BridgeWebView that loads a URL passed in by the companion launchers, and routes the
 * page's navigations to result handling, the esign callback schemes or an external alipays launch.
 * The launchers put url, resultH5Url and h5Scene extras into the intent; onCreate binds the
 * layout, initWebView installs the clients and the JS bridge, and only then does handleIntent read
 * either those extras or a data URI coming back from the external app. H5ChromeClient and
 * onActivityResult share the pending upload callbacks, uploadMessage and uploadMessageAboveL; each
 * one is answered once and then set to null. Camera permission requests pass the choice of flow
 * through request codes 11 and 12, and belowApi21 is stored for when the result returns. In
 * onDestroy, h5Scene and faceFlowContinued decide whether EsignSDK is told that the agreement was
 * declined or the face state was reset.
 */
package com.belretra.facesdk

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import com.belretra.facesdk.databinding.H5ActivityBinding
import com.belretra.facesdk.util.Logger
import com.belretra.facesdk.jsbridge.BridgeWebView
import com.belretra.facesdk.jsbridge.BridgeWebViewClient
import com.belretra.facesdk.jsbridge.NotificationHandler

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import kotlin.jvm.JvmStatic

class H5Activity : AppCompatActivity() {

    private lateinit var binding: H5ActivityBinding
    /**
     * Stored by requestCameraPermission before any request goes out, so the later permission
     * result or settings return can pass the same value to delegateFileChooser.
     */
    private var belowApi21: Boolean = false
    private var webChromeClient: H5ChromeClient? = null
    /**
     * Pending file-input callbacks from the WebView, in the single-Uri form and the array form.
     * Each is nulled right after it is answered, so no callback receives a second value.
     */
    var uploadMessage: ValueCallback<Uri>? = null
    var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    private var webView: BridgeWebView? = null
    private var currentUrl: String? = ""
    /**
     * Prefix of the face-verify result page; while empty, handleUrl never treats a navigation as
     * the result page.
     */
    private var resultH5Url: String = ""
    /**
     * One of "normal", "face_agreement" or "face_verify", read from the launch intent; onDestroy
     * acts only on the latter two.
     */
    private var h5Scene: String = "normal"
    /**
     * Set once the flow reached a real outcome (result page, bridge accept or reject), so
     * onDestroy does not decline or reset again.
     */
    private var faceFlowContinued: Boolean = false

    private var dialog: AlertDialog? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Assigned first because registerJsBridge calls it with ?. and the BridgeWebViewClient
        // constructor dereferences it with !!.
        webView = binding.webview
        UploadManager.getInstance().attach(binding.webview, this)
        // 注册JSBridge处理器
        registerJsBridge()
        // 设置WebViewClient来监听协议
        binding.webview.webViewClient = object : BridgeWebViewClient(webView!!) {
            // Returning true means handleUrl consumed the navigation; false lets the WebView load
            // it normally.
            override fun shouldOverride(url: String?): Boolean {
                return handleUrl(binding.webview, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Logger.log("页面开始加载: $url")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Logger.log("页面加载错误: ${error?.description}, 错误代码: ${error?.errorCode}, URL: ${request?.url}")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                Logger.log("SSL错误: ${error?.toString()}")
            }

            override fun onPageLoaded(view: WebView?, url: String?) {
                Logger.log("页面加载完成: $url")
            }
        }

        // 设置WebChromeClient以支持文件选择
        webChromeClient = H5ChromeClient(this)
        binding.webview.webChromeClient = webChromeClient
    }

    /**
     * 处理URL拦截
     * @return false不拦截
     */
    private fun handleUrl(view: WebView?, url: String?): Boolean {
        if (url == null) {
            return false
        }
        Logger.log("拦截URL: $url")
        val uri = url.toUri()

        // 检查是否以http或https开头
        if (uri.scheme == "http" || uri.scheme == "https") {
            // With resultH5Url set to R, a navigation to R?passed=true&result=x is caught here:
            // the callback fires and the activity closes, so the result page itself is never
            // shown.
            if (h5Scene == "face_verify" && resultH5Url.isNotEmpty() && url.startsWith(resultH5Url)) {
                // Uri.getBooleanQueryParameter yields false when the parameter is missing, "false"
                // or "0", and true for any other value.
                val allPassed = uri.getBooleanQueryParameter("passed", false)
                val result = uri.getQueryParameter("result")
                Logger.log("H5刷脸结果页回调: passed=${allPassed}, result=${result}")
                // Set before finish so that onDestroy sees the flow as completed and leaves
                // EsignSDK state alone.
                faceFlowContinued = true
                callback?.onH5Finished()
                finish()
                return true
            }

            // Pages on the host checked by isZmxyHost are handed to the external app; if that
            // launch fails, false lets the WebView load the page itself.
            if (isZmxyHost(uri)) {
                return launchAlipayH5(url)
            }
            // Any other http or https link is loaded explicitly in the same view and reported as
            // handled.
            view?.loadUrl(url)
            return true
        }

        // 检查是否是人脸认证回调
        if (url.startsWith(SCHEMA_REAL)) {
            if (uri.getBooleanQueryParameter("status", false)) {
                Toast.makeText(this@H5Activity, "认证成功", Toast.LENGTH_LONG).show()
                finish()
            }
            return true
        } else if (url.startsWith(SCHEMA_SIGN)) {
            if (url.contains("signResult")) {
                Toast.makeText(this@H5Activity, "签署结果：  signResult = ${uri.getBooleanQueryParameter("signResult", false)}", Toast.LENGTH_LONG).show()
            } else if (url.contains("tsignCode")) {
                val tsignCode = uri.getQueryParameter("tsignCode")
                Toast.makeText(this@H5Activity, "签署结果： ${if (tsignCode == "0") "签署成功" else "签署失败"}", Toast.LENGTH_LONG).show()
            }
            finish()
            return true
        }

        // Of the remaining schemes, only alipays is opened externally; anything else returns false
        // and is left to the WebView.
        val scheme = uri.scheme
        when {
            scheme == "alipays" -> {
                // 跳转到支付宝
                return openAlipay(url)
            }

            else -> {
                return false
            }
        }
    }

    /**
     * Swaps only that exact scheme and package clause for the esign scheme with this app's
     * package, so the return lands here; any URL without the clause passes through unchanged.
     */
    private fun rewriteAlipayScheme(url: String): String {
        return if (url.contains("scheme=alipays;package=com.eg.android.AlipayGphone")) {
            url.replace("scheme=alipays;package=com.eg.android.AlipayGphone", "scheme=esign;package=${packageName}")
        } else {
            url
        }
    }

    /**
     * 判断是否芝麻刷脸H5地址
     */
    private fun isZmxyUrl(url: String): Boolean {
        // A URL that fails to parse counts as not matching instead of throwing.
        return try {
            isZmxyHost(url.toUri())
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Two modes: a data URI means the external app returned to this activity, and its absence
     * means a fresh launch driven by extras.
     */
    private fun handleIntent() {
        val intent: Intent = intent
        // 处理支付宝返回的scheme
        val data = intent.data
        if (data != null) {
            // If the returned URI carries no loadable page, the activity tells the user to query
            // the result and closes.
            if (handleResultUri(data)) return
            Toast.makeText(this, "认证完成请调用接口查询结果", Toast.LENGTH_LONG).show()
            finish()
        } else {
            // 处理普通url
            val url = intent.getStringExtra("url")
            // Read before the redirect checks below, so the scene is already set for onDestroy
            // even when the page is handed straight to the external app.
            resultH5Url = intent.getStringExtra("resultH5Url") ?: ""
            h5Scene = intent.getStringExtra("h5Scene") ?: "normal"

            // A plain string prefix test; the URL is not parsed here.
            if (url != null && url.startsWith("alipays")) {
                // 跳转到支付宝
                openAlipay(url)
                return
            }

            if (url != null && isZmxyUrl(url)) {
                launchAlipayH5(url)
                return
            }

            currentUrl = url
            Logger.log("准备加载URL: $url")
            // A null url loads nothing and leaves the WebView empty.
            if (url != null) {
                Logger.log("开始加载WebView URL: $url")
                binding.webview.loadUrl(url)
            }
        }
    }

    /**
     * 注册JSBridge处理器
     */
    private fun registerJsBridge() {
        // 注册通知处理器
        webView?.registerHandler("notification", NotificationHandler(this, object : NotificationHandler.NotificationCallback {
            // The agreement callback is installed before onAgreementAccepted is called, so the
            // close event cannot be missed, and finish waits until EsignSDK reports it;
            // runOnUiThread keeps finish on the main thread whichever thread reports.
            override fun onAccept() {
                faceFlowContinued = true
                // 设置回调，确保协议关闭后再finish
                EsignSDK.getInstance().setAgreementCallback(object : EsignSDK.AgreementCallback {
                    override fun onCallbackClosed() {
                        runOnUiThread {
                            finish()
                        }
                    }
                })
                EsignSDK.getInstance().onAgreementAccepted(this@H5Activity)
            }

            // Declines and closes at once; the flag stops onDestroy from declining a second time.
            override fun onReject() {
                faceFlowContinued = true
                EsignSDK.getInstance().onAgreementDeclined()
                finish()
            }
        })
        )
        Logger.log("JSBridge处理器注册完成")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The app settings screen answers canceled with no data, so the camera permission is
        // checked again on any return from it.
        if (requestCode == PERMISSION_QUEST_TRTC_CAMERA_VERIFY || requestCode == PERMISSION_QUEST_OLD_CAMERA_VERIFY) {
            requestCameraPermission(requestCode == PERMISSION_QUEST_TRTC_CAMERA_VERIFY, belowApi21)
            return
        }
        // Only successful results that carry a data URI reach the per-code branches; a cancel or
        // an empty result answers any pending upload callbacks with null so the page's input can
        // be used again.
        if (resultCode == RESULT_OK && data != null && data.data != null) {
            if (requestCode == REQUEST_CODE_H5) {
                // Results for REQUEST_CODE_H5 go to UploadManager; when it does not handle them,
                // nothing else happens here.
                val handledByAdapter = UploadManager.getInstance().handleActivityResult(requestCode, resultCode, data)
                if (handledByAdapter) return
            } else if (requestCode == PERMISSION_QUEST_TRTC_CAMERA_VERIFY) {
                requestCameraPermission(true, belowApi21)
            } else if (requestCode == PERMISSION_QUEST_OLD_CAMERA_VERIFY) {
                requestCameraPermission(false, belowApi21)
            } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (uploadMessage == null && uploadMessageAboveL == null) {
                    return
                }
                val result = if (resultCode != RESULT_OK) null else data.data
                // 5.0及以上
                if (uploadMessageAboveL != null) {
                    handleFileChooserResult(requestCode, resultCode, data)
                } else if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(result)
                    uploadMessage = null
                }
            } else if (requestCode == RECORD_VIDEO_REQUEST_CODE) {
                val videoUri = data.data // 获取视频的Uri
                // The recorded video's Uri is wrapped as a one-item array for the array-form
                // callback.
                val results = if (videoUri != null) arrayOf(videoUri) else null // 转换为Uri数组
                uploadMessageAboveL?.onReceiveValue(results)
                uploadMessageAboveL = null
            }
        } else {
            resetUploadCallbacks()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = H5ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before handleIntent: the clients and bridge handlers have to be installed
        // before the first loadUrl.
        initWebView()
        handleIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the view is kept in a try block so the dialog and SDK cleanup below still run
        // if it throws.
        try {
            binding.webview.removeAllViews()
            binding.webview.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismiss()
        }
        dialog = null

        // Leaving without an outcome is reported by scene: a face_agreement closed without a
        // bridge answer counts as declined, a face_verify left before its result page resets the
        // SDK state, and the normal scene does nothing.
        if ((h5Scene == "face_agreement" || h5Scene == "face_verify") && !faceFlowContinued) {
            if (h5Scene == "face_agreement") {
                EsignSDK.getInstance().onAgreementDeclined()
            } else {
                EsignSDK.getInstance().resetState()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so handleIntent reads the new data URI instead of the
        // original launch extras.
        setIntent(intent)
        handleIntent()
    }

    override fun onPause() {
        super.onPause()
        binding.webview.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A camera grant for a file upload goes on to the chooser, which needs the pending callback.
        if (requestCode != PERMISSION_QUEST_OLD_CAMERA_VERIFY || grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            resetUploadCallbacks()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On the face request code, a grant lets the chrome client grant the page's pending
        // request. A denial the system will no longer prompt for opens the settings dialog, and
        // any other denial shows a toast and cancels. Empty grant results do nothing beyond the
        // reset above.
        if (requestCode == PERMISSION_QUEST_TRTC_CAMERA_VERIFY) {
            if (grantResults.isNotEmpty()) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED -> {
                        webChromeClient?.grantOrGoBack()
                    }

                    PackageManager.PERMISSION_DENIED -> {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            // 点击了拒绝，再次申请时不再提示框。因此需要弹框提示用户去开启（弹框）
                            promptPermission(PERMISSION_QUEST_TRTC_CAMERA_VERIFY)
                        } else {
                            onPermissionDenied()
                        }
                    }

                    else -> {
                        onPermissionDenied()
                    }
                }
            }
        } else if (requestCode == PERMISSION_QUEST_OLD_CAMERA_VERIFY) {
            if (grantResults.isNotEmpty()) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED -> {
                        // The upload flow resumes with the belowApi21 value stored before the
                        // request went out.
                        webChromeClient?.delegateFileChooser(belowApi21)
                    }

                    else -> {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            // 点击了拒绝，再次申请时不再提示框。因此需要弹框提示用户去开启（弹框）
                            // 提示到设置中开启APP权限
                            Toast.makeText(
                                this,
                                "请前往设置->应用->权限中打开相机权限，否则功能无法正常运行",
                                Toast.LENGTH_LONG
                            ).show()
                            promptPermission(PERMISSION_QUEST_OLD_CAMERA_VERIFY)
                        } else {
                            onPermissionDenied()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        binding.webview.onResume()
    }

    override fun onStop() {
        super.onStop()
        // Stops network loading while the activity is not visible; onResume does not restart it.
        binding.webview.stopLoading()
    }

    /**
     * Answers each pending callback with null and clears it; with none pending, it returns at
     * once.
     */
    private fun resetUploadCallbacks() {
        if (uploadMessage == null && uploadMessageAboveL == null) {
            return
        }
        if (uploadMessage != null) {
            uploadMessage!!.onReceiveValue(null)
            uploadMessage = null
        }
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL!!.onReceiveValue(null)
            uploadMessageAboveL = null
        }
        if (uploadMessageAboveL != null) {
            val results: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(RESULT_OK, null)
            uploadMessageAboveL!!.onReceiveValue(results)
            uploadMessageAboveL = null
        } else if (uploadMessage != null) {
            uploadMessage!!.onReceiveValue(null)
            uploadMessage = null
        }
    }

    /**
     * 打开支付宝
     */
    private fun openAlipay(url: String): Boolean {
        // The resolve check only logs; startActivity is attempted regardless, and its exception
        // decides the result.
        if (!isAlipayInstalled()) {
            Logger.log("resolveActivity未发现支付宝，继续尝试拉起: $url")
        }
        return try {
            val rewrittenUrl = rewriteAlipayScheme(url)
            startActivity(Intent(Intent.ACTION_VIEW, rewrittenUrl.toUri()))
            true
        } catch (_: ActivityNotFoundException) {
            Logger.log("未找到支付宝可处理页面: $url")
            // 没有安装应用
            Toast.makeText(this, "当前设备未安装支付宝，请选择其他方式完成认证", Toast.LENGTH_SHORT).show()
            false
        } catch (e: Exception) {
            Logger.log("拉起支付宝失败: ${e.message}")
            false
        }
    }

    private fun isAlipayInstalled(): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, "alipays://platformapi/startApp".toUri())
        return intent.resolveActivity(packageManager) != null
    }

    /**
     * 命中芝麻刷脸H5地址时，拉起支付宝刷脸。
     */
    private fun launchAlipayH5(url: String): Boolean {
        // Uri.encode escapes the whole page URL, so its own query stays inside the mUrl parameter
        // that handleResultUri reads back on return.
        val alipayUrl = "alipays://platformapi/startapp?appId=20000067&mUrl=" + Uri.encode(url)
        Logger.log("命中芝麻H5刷脸地址，拉起支付宝: $alipayUrl")
        return openAlipay(alipayUrl)
    }

    private fun isZmxyHost(uri: Uri): Boolean {
        // Compares the exact host without regard to case; subdomains do not match, and a null host
        // gives false.
        return "zmcustprod.zmxy.com.cn".equals(uri.host, ignoreCase = true)
    }

    private fun requestCameraPermission(isTRTC: Boolean, belowApi21: Boolean) {
        // 提前赋值
        this.belowApi21 = belowApi21
        // When permission is already held, the matching flow continues directly. Before API 23 no
        // runtime request exists, so a missing permission goes straight to the settings dialog.
        if (checkCameraPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both branches send the same request; only the request code, 12 for the page's
                // camera request and 11 for uploads, differs.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) { // 用户之前点击过“拒绝”时返回true
                    if (isTRTC) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_QUEST_TRTC_CAMERA_VERIFY)
                    } else {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_QUEST_OLD_CAMERA_VERIFY)
                    }
                } else { // 首次申请或用户选择“不再提醒”后返回false
                    if (isTRTC) {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_QUEST_TRTC_CAMERA_VERIFY)
                    } else {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_QUEST_OLD_CAMERA_VERIFY)
                    }
                }
            } else {
                if (isTRTC) {
                    promptPermission(PERMISSION_QUEST_TRTC_CAMERA_VERIFY)
                } else {
                    promptPermission(PERMISSION_QUEST_OLD_CAMERA_VERIFY)
                }
            }
        } else {
            if (isTRTC) {
                webChromeClient?.grantOrGoBack()
            } else {
                webChromeClient?.delegateFileChooser(belowApi21)
            }
        }
    }

    private fun promptPermission(requestCode: Int) {
        showPermissionDialog(requestCode)
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so one of the two buttons always
     * runs. Confirm opens the settings screen with the same request code, and cancel aborts the
     * UploadManager flow.
     */
    private fun showPermissionDialog(requestCode: Int) {
        dialog = AlertDialog.Builder(this).setTitle("权限申请提示").setMessage("请前往设置->应用->权限中打开相关权限，否则功能无法正常运行！")
            .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    //dialog消失
                    if (this@H5Activity.dialog != null && this@H5Activity.dialog!!.isShowing) {
                        this@H5Activity.dialog?.dismiss()
                    }
                    this@H5Activity.dialog = null

                    // 跳转到APP设置界面
                    openAppSettings(requestCode)
                }
            }).setNegativeButton("取消", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    //dialog消失
                    if (this@H5Activity.dialog != null && this@H5Activity.dialog!!.isShowing) {
                        this@H5Activity.dialog?.dismiss()
                    }
                    this@H5Activity.dialog = null
                    UploadManager.getInstance().cancel()
                }
            }).setCancelable(false).show()
    }

    private fun handleResultUri(uri: Uri): Boolean {
        // Takes the first parameter that is present, in the order realnameUrl, mUrl, url. A
        // present but empty value still wins: with realnameUrl empty and mUrl set, the result is
        // empty and the method returns false.
        val alipayResultUrl = uri.getQueryParameter("realnameUrl")
            ?: uri.getQueryParameter("mUrl")
            ?: uri.getQueryParameter("url")
        if (alipayResultUrl.isNullOrEmpty()) {
            return false
        }
        val decodedUrl = decodeUrl(alipayResultUrl)
        // Only decoded values that begin with http are loaded; anything else returns false, and
        // handleIntent then closes the activity.
        if (decodedUrl.startsWith("http") || decodedUrl.startsWith("https")) {
            Logger.log("支付宝返回后继续加载URL: $decodedUrl")
            currentUrl = decodedUrl
            binding.webview.loadUrl(decodedUrl)
            return true
        }
        return false
    }

    private fun decodeUrl(url: String): String {
        var decodedUrl = url
        try {
            // URLDecoder also turns '+' into a space; on any failure, the input is returned
            // unchanged.
            decodedUrl = URLDecoder.decode(url, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (_: Exception) {
        }
        return decodedUrl
    }

    private fun openAppSettings(requestCode: Int) {
        val packageURI = Uri.fromParts("package", applicationContext.packageName, null)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
        // If no settings screen resolves, nothing starts and no result comes back to
        // onActivityResult.
        if (packageManager.resolveActivity(intent, 0) != null) {
            startActivityForResult(intent, requestCode)
        }
    }

    private fun onPermissionDenied() {
        Toast.makeText(this, "用户拒绝了权限,5秒后按钮可再点击", Toast.LENGTH_SHORT).show()
        // Cancels the upload flow that was waiting on the camera permission.
        UploadManager.getInstance().cancel()
    }

    /**
     * Inner so that it can read and write the activity's pending upload callbacks; initWebView
     * passes the activity itself as hostActivity.
     */
    inner class H5ChromeClient constructor(private val hostActivity: H5Activity?) : WebChromeClient() {
        /**
         * The page's media request, held until the camera permission outcome decides whether it is
         * granted.
         */
        private var permissionRequest: PermissionRequest? = null
        /**
         * Set only by onShowFileChooser; grantOrGoBack uses it to navigate back when no media
         * request is pending.
         */
        private var webView: WebView? = null
        private var pendingUrl: String? = null
        private var fileChooserParams: FileChooserParams? = null

        /**
         * Above API 21, a pending request with an origin gets every resource it asked for; with no
         * request pending, the view goes back one page if it can. At API 21 and below, nothing
         * happens.
         */
        fun grantOrGoBack() {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (permissionRequest?.origin != null) {
                    permissionRequest?.grant(permissionRequest?.resources)
                    permissionRequest?.origin
                } else if (permissionRequest == null && webView != null && webView!!.canGoBack()) {
                    webView?.goBack()
                }
            }
        }

        /**
         * Every JavaScript confirm() is accepted without showing a dialog, so the page sees true.
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            result.confirm()
            return true
        }

        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // 保存请求，先申请相机权限
            permissionRequest = request
            // The page's request is not answered here; it waits for requestCameraPermission to
            // reach grantOrGoBack.
            hostActivity?.requestCameraPermission(true, false)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Stored so delegateFileChooser can resume the same request after a permission round
            // trip.
            this.webView = webView
            uploadMessageAboveL = filePathCallback
            this.fileChooserParams = fileChooserParams
            // 判断是否可以录制视频
            var sssU = false
            val sssT = fileChooserParams.acceptTypes
            for (sss in sssT) {
                if (sss.contains("video")) {
                    sssU = true
                }
            }
            if (sssU) {
                // The manager gets the callback before it is asked to handle the chooser, so it
                // can answer it itself.
                UploadManager.getInstance().setPendingCallback(filePathCallback)
                val managerHandled = UploadManager.getInstance().handleFileChooser(webView, uploadMessageAboveL, hostActivity, this.fileChooserParams)
                if (managerHandled) {
                    return true
                }
                // 检查是否有权限录制视频
                if (ActivityCompat.checkSelfPermission(hostActivity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startVideoCapture(filePathCallback)
                } else {
                    hostActivity?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION_STORAGE) }
                }
            } else {
                val context = webView.context
                startFileChooser(context)
            }
            // Always true, so the WebView waits for the callback rather than applying its default.
            return true
        }

        private fun startVideoCapture(callback: ValueCallback<Array<Uri>>) {
            uploadMessageAboveL = callback // 保存这个callback

            try {
                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1) // 设置拍摄视频的质量为高
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1) //前置摄像头
                // A failed launch is only printed, and the callback stays pending until a later
                // reset.
                startActivityForResult(intent, RECORD_VIDEO_REQUEST_CODE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun startFileChooser(context: Context) {
            // From Android 13 the legacy storage permission is never granted, and the chooser needs none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*" // 设置为允许所有类型的文件
                // 判断是否能打开文件管理窗口
                if (intent.resolveActivity(context.packageManager) != null) {
                    hostActivity?.startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILE_CHOOSER_RESULT_CODE)
                }
            } else {
                // 请求权限
                hostActivity?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_STORAGE) }
            }
        }

        /**
         * Picks the legacy path with the single-Uri callback or the array path with the saved
         * chooser params; false means the manager handled neither.
         */
        fun delegateFileChooser(belowApi21: Boolean): Boolean {
            if (belowApi21) {
                val managerHandled = UploadManager.getInstance().handleLegacyChooser(uploadMessage, pendingUrl, hostActivity)
                if (managerHandled) {
                    return true
                }
            } else {
                val managerHandled = UploadManager.getInstance().handleFileChooser(webView, uploadMessageAboveL, hostActivity, this.fileChooserParams)
                if (managerHandled) {
                    return true
                }
            }
            return false
        }
    }

    private fun checkCameraPermission(permission: String): Int {
        var result: Int
        val manager = packageManager
        // From API 23 the runtime check is used; earlier, the package manager reports install-time
        // grants.
        result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextCompat.checkSelfPermission(this, permission)
        } else {
            manager.checkPermission(permission, packageName)
        }
        return result
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleFileChooserResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (uploadMessageAboveL == null) {
            return
        }
        var results: Array<Uri>? = null
        // With several picks, clip data gives one Uri per item, but a non-null dataString then
        // replaces them with that single Uri. A cancel or missing data delivers null.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                val dataString = data.dataString
                val clipData = data.clipData
                if (clipData != null) {
                    results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }
                if (dataString != null) results = arrayOf(dataString.toUri())
            }
        }
        uploadMessageAboveL!!.onReceiveValue(results)
        uploadMessageAboveL = null
    }

    companion object {
        const val REQUEST_PERMISSION_STORAGE: Int = 0
        /**
         * These request codes tell the flows apart in onActivityResult and
         * onRequestPermissionsResult; 11 and 12 also travel through the settings screen and back.
         */
        const val FILE_CHOOSER_RESULT_CODE: Int = 10000
        const val RECORD_VIDEO_REQUEST_CODE: Int = 2002
        const val PERMISSION_QUEST_TRTC_CAMERA_VERIFY: Int = 12 //人脸
        const val PERMISSION_QUEST_OLD_CAMERA_VERIFY: Int = 11 //人脸
        const val REQUEST_CODE_H5: Int = 17
        const val SCHEMA_REAL: String = "esign://demo/realBack" //认证成功跳转回调
        const val SCHEMA_SIGN: String = "esign://demo/signBack" //签署成功跳转回调

        /**
         * Kept in the companion, so it outlives any single activity and stays until replaced; it
         * must be set before launch for the result page to be reported.
         */
        private var callback: EsignSDK.H5ResultCallback? = null

        fun setCallback(h5ResultCallback: EsignSDK.H5ResultCallback?) {
            callback = h5ResultCallback
        }

        @JvmStatic
        fun startActivity(activity: Activity, string: String, resultStatus: String) {
            launch(activity, string, resultStatus)
        }

        /**
         * 启动协议页面
         */
        @JvmStatic
        fun startFaceAgreementActivity(activity: Activity, protocolUrl: String) {
            launchFaceAgreement(activity, protocolUrl)
        }

        /**
         * 启动H5刷脸页面
         */
        @JvmStatic
        fun startFaceVerifyActivity(activity: Activity, h5Url: String, resultH5Url: String) {
            launchFaceVerify(activity, h5Url, resultH5Url)
        }

        @JvmStatic
        fun launchFaceVerify(context: Activity, url: String, resultH5Url: String) {
            launchWithScene(context, url, resultH5Url, "face_verify")
        }

        @JvmStatic
        fun launch(context: Activity, url: String, resultH5Url: String) {
            val launcher = Intent(context, H5Activity::class.java)
            launcher.putExtra("url", url)
            launcher.putExtra("resultH5Url", resultH5Url)
            context.startActivityForResult(launcher, REQUEST_CODE_H5)

        }

        /**
         * 启动H5协议页面（带JSBridge）
         */
        @JvmStatic
        fun launchFaceAgreement(context: Activity, url: String) {
            launchWithScene(context, url, "", "face_agreement")
        }

        /**
         * Every launcher opens for result under REQUEST_CODE_H5; the scene string here selects the
         * behaviour in handleUrl and onDestroy.
         */
        private fun launchWithScene(context: Activity, url: String, resultH5Url: String, scene: String) {
            val launcher = Intent(context, H5Activity::class.java)
            launcher.putExtra("url", url)
            launcher.putExtra("resultH5Url", resultH5Url)
            launcher.putExtra("h5Scene", scene)
            context.startActivityForResult(launcher, REQUEST_CODE_H5)
        }
    }
}
