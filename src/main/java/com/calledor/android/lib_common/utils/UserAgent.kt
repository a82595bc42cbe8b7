/*
 * Builds and caches user-agent strings that identify the device, app version, SDK version, market
 * and a per-install identifier. Each of the three strings is built on the first call and kept in
 * its own field, so later calls return the cached value without reading SystemInfo again. The
 * identifier comes from getUUID. It reads the value from SharedUtils, creates one when none is
 * stored and writes it back, so it stays the same across launches.
 */
package com.calledor.android.lib_common.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.WebSettings
import com.calledor.android.lib_common.Constant
import java.util.UUID

object UserAgent {

    private const val TAG= "UserAgent"
    /**
     * In-memory copy of the install identifier, filled by getUUID.
     */
    private var uuid:String?=null

    private var reactNativeUserAgent :String?= null

    private var netUserAgent:String?=null

    private var USER_AGENT: String? = null

    fun getReactNativeUserAgent(context: Context):String{
        // Builds only while the cache is empty. The string always starts with a fixed prefix, so
        // once it is set it is never rebuilt.
        if (TextUtils.isEmpty(reactNativeUserAgent)){
            val sb = StringBuilder("Mozilla/5.0 (Linux; ")//浏览器代理，用以表示操作系统
                .append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ")//Android 系统及其版本号
                .append(Build.BRAND).append(" ").append(Build.MODEL) //机型品牌
                .append(") ")
                .append("Mobile AppClient ").append(Constant.XYS_UA).append("/").append(SystemInfo.getVersion(context))   //应用标识和版本号
                .append(" MUCID").append("/").append(getUUID(context))
                .append(" AndroidSdk").append("/").append(SystemInfo.getSdkVersion(context))
                .append(" AndroidMarket").append("/").append(SystemInfo.getMarket(context))
            reactNativeUserAgent = sb.toString()
            LogUtil.d(TAG,"UserAgent: "+reactNativeUserAgent)
        }
        return reactNativeUserAgent?:""
    }

    @JvmStatic
    fun getUserAgent(context: Context?): String {
        try {
            // Returns an empty string, so appending it adds nothing to the built string.
            val getWebTester = fun(): String {
                return ""
            }
            val userAgentStr = fun(context: Context):String{
                // Starts from the WebView default user agent for this context, then appends the
                // app, SDK and market tokens.
                val sb = StringBuilder(WebSettings.getDefaultUserAgent(context)) //获取部分含有Android版本信息的内核
                sb.append(getWebTester())   //添加单独标志
                    .append(" ").append(Constant.XYS_UA).append("/").append(SystemInfo.getVersion(context)) //添加应用信息和版本信息
                    .append(" AndroidSdk").append("/").append(SystemInfo.getSdkVersion(context))
                    .append(" AndroidMarket").append("/").append(SystemInfo.getMarket(context))
                return  sb.toString()
            }

            if (TextUtils.isEmpty(USER_AGENT)){
                // A null context throws here. The catch logs it, and if nothing was cached earlier
                // the method returns an empty string.
                USER_AGENT = userAgentStr(context!!)
                LogUtil.d(TAG,"UserAgent: "+ USER_AGENT)
            }
        } catch (e: Exception) {
            LogUtil.e(TAG,"异常触发：${e.message}")
        }
        return USER_AGENT ?: ""
    }

    @JvmStatic
    fun getNetUserAgent(context: Context):String{
        // Same layout as getReactNativeUserAgent plus Brand and Model tokens; cached after the first
        // build.
        if (TextUtils.isEmpty(netUserAgent)) {
            val market = SystemInfo.getMarket(context)
            val sb = StringBuilder("Mozilla/5.0 (Linux; ")//用浏览器去标示操作系统
                .append("Android").append(" ")
                .append(Build.VERSION.RELEASE).append("; ")
                .append(Build.BRAND).append(" ").append(Build.MODEL) //手机品牌型号
                .append(") ")
                .append("Mobile AppClient ").append(Constant.XYS_UA).append("/")
                .append(SystemInfo.getVersion(context))
                .append(" MUCID").append("/").append(getUUID(context))
                .append(" AndroidSdk").append("/").append(SystemInfo.getSdkVersion(context))
                .append(" AndroidMarket").append("/").append(market)//加上市场和机型
                .append(" Brand").append("/").append(Build.BRAND)
                .append(" Model").append("/").append(Build.MODEL)
            netUserAgent = sb.toString()
            LogUtil.d(TAG,"netUserAgent: "+ netUserAgent)
        }
        return netUserAgent?:""
    }

    fun getUUID(context: Context):String{
        if (TextUtils.isEmpty(uuid)) {
            // This local shadows the field. The stored value is preferred, so the identifier
            // survives restarts.
            var uuid = SharedUtils.getString(Constant.UUID_SP_KEY)
            if (TextUtils.isEmpty(uuid)) {
                uuid = try {
                    // A random UUID with its dashes removed gives 32 hex characters. If that
                    // throws, randomString(32) gives a value of the same length.
                    UUID.randomUUID()?.toString()?.replace("-", "") ?: ""
                } catch (e: Exception) {
                    StringUtils.randomString(32)
                }
            }
            UserAgent.uuid = uuid
            // Writes the value back even when it was just read, which keeps storage and the field
            // equal.
            SharedUtils.putString(Constant.UUID_SP_KEY, UserAgent.uuid)
            LogUtil.d(TAG, "uuid: $uuid，length：${UserAgent.uuid!!.length}")
        }
        return uuid?:""
    }

}
