/*
 * Groups a key string, a license string and three nested config objects, each given a default so
 * Config() builds with no arguments.
 */
package com.belretra.facesdk.data

import androidx.annotation.Keep

@Keep
data class Config(
    var key: String = "",
    var license: String = "",
    var tencentConfig: TencentConfig = TencentConfig(),
    var megviiV5Config: MegviiV5Config = MegviiV5Config(),
    var megviiV3Config: MegviiV3Config = MegviiV3Config(),
)
