/*
 * Defines the endpoint path, an empty request body and the response shape for the latest user
 * protocol list, which is wrapped in the shared BaseBean envelope.
 */
package com.calledor.android.net

/**
 * @Description: 当前协议
 */
object AgreementDetailEntity {
    const val URL = "Appbase/getLatestUserProtocol"

    class ResponseBean : BaseBean<ResponseBean.DataBean>() {
        data class DataBean(val versionId: String?, val protocolList: ArrayList<AgreementDetail>?)

        /**
         * protocolName    协议名称
         * protocol    协议url
         * businessType    协议顺序
         * isUpdate    是否需要更新
         */
        data class AgreementDetail(
            val protocolName: String?,
            val protocol: String?,
            val businessType: Int?,
            val isUpdate: Int?
        )
    }

    class BodyBean {

        fun parameter(): HashMap<String, Any> {
            // The request sends no parameters, so the map is always empty.
            return HashMap()
        }
    }
}
