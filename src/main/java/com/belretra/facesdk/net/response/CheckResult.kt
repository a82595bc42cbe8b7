/*
 * License check result; status and expiredTime default to 0, but appSdkLicenseInfo has no default
 * and must be passed, possibly null.
 */
package com.belretra.facesdk.net.response

import androidx.annotation.Keep

@Keep
data class CheckResult (
    // 检查状态
    var status          : Int    = 0,
    // 过期时间
    var expiredTime     : Long   = 0,
    // 许可证id
    var licenseId       : String? = null,
    // 许可证签名
    var signature       : String? =null,
    // app SDK许可证信息
    var appSdkLicenseInfo : String?,
)
