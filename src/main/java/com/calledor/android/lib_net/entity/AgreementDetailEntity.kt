/*
 * Describes the request and response for fetching the latest user protocols from the endpoint in
 * URL. ResponseBean supplies DataBean as BaseBean's generic payload.
 */
package com.calledor.android.lib_net.entity

import com.calledor.android.lib_net.BaseBean

object AgreementDetailEntity {

    const val URL = "App/getLatestUserProtocol"

    class ResponseBean : BaseBean<ResponseBean.DataBean>() {
        data class DataBean(
            val versionId: String?,
            val protocolList: ArrayList<AgreementDetail>?
        )

        data class AgreementDetail(
            val protocolName: String?,
            val protocol: String?,
            val businessType: Int?,
            val isUpdate: Int?
        )
    }

    class BodyBean {
        /**
         * Builds a new empty map on each call, so the request carries no parameters.
         */
        fun parameter(): HashMap<String, Any> {
            return hashMapOf()
        }
    }

}
