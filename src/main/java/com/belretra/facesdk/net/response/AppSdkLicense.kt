package com.belretra.facesdk.net.response

import androidx.annotation.Keep

/**
 * @Desc      : app SDK许可证信息
 */
@Keep
data class AppSdkLicense(

    // SDK渠道
    var sdkChannel: String? = null,
    // android许可证
    var appSdkLicense: String? = null,
    // 鸿蒙许可证
    var harmonyOsLicense: String? = null,
    var wbAppId: String? = null,
    // app支持的系统
    var supportOsList: MutableList<String>? = null,

    )
