/*
 * Built-in AppSdkLicense entries plus an optional URL domain; the list field itself is nullable.
 */
package com.belretra.facesdk.net.response

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
data class AppSdkLicenseInfo (
    // 内置app SDK许可证列表
    var inlayAppSdkLicenseList  : ArrayList<AppSdkLicense>?,
    // urlDomain
    var urlDomain : String? = null,
    )
