package com.belretra.facesdk.net.request

import androidx.annotation.Keep

/**
 * 校验证书参数
 */
@Keep
data class CheckRequest(

    /** 授权码 */
    var pituLicense: String?,
    /** APP包名 */
    var bundleId: String?,
    /** Android Ios */
    var platform: String?,
    /** 请求的时间戳 */
    var timestamp: String?,
    /** 安卓设备的唯一识别码、苹果UDID */
    var deviceId: String?,
    /** 签名 */
    var signature: String?,
    var sdkVersion: String = "2.0.3"
)
