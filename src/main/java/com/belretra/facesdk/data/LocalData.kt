/*
 * Pairs an optional AppDate with an optional pituLicense string, both null by default.
 */
package com.belretra.facesdk.data

import androidx.annotation.Keep

@Keep
data class LocalData(var appDate: AppDate? = null, var pituLicense: String? = null)
