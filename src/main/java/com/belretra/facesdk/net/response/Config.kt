/*
 * Response config holding only an optional result H5 URL, null by default.
 */
package com.belretra.facesdk.net.response

import androidx.annotation.Keep

@Keep
data class Config (

    // resultH5Url
    var resultH5Url : String? = null,

    )
