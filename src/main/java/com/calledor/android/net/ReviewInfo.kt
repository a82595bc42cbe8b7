/*
 * Request and response shapes for the review-info endpoint: the body sends version and
 * channel_name, and the reply carries a nullable gl flag.
 */
package com.calledor.android.net

object ReviewInfo {
    const val URL = "appbase/getReviewInfo"

    class ResponseBean : BaseBean<ResponseBean.DataBean>() {
        data class DataBean(val gl: Boolean?)
    }

    class BodyBean(
        private val version: String,
        private val channel_name: String
    ) {
        fun parameter(): HashMap<String, String> {
            return HashMap<String, String>().apply {
                put("version", version)
                put("channel_name", channel_name)
            }
        }
    }
}
