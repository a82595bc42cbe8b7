/*
 * Groups the fields of a network reply into one mutable data class: an auth mode, a downgrade
 * flag, a required config, and optional URLs, ticket and contexts.
 */
package com.belretra.facesdk.net.response

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class; megviiContext is the only
 * parameter with a default, so only it may be omitted.
 */
@Keep
data class WakeUpResponse(
    //请求返回的人脸参数
    var faceAuthMode: String,
    var downgrade: Boolean,
    var identityUrl: String?,
    var identityName: String?,
    var ticket: String?,

    /**
     *config对象
     */
    var config: Config,

    /**
     *FaceContext对象
     */
    var faceContext: FaceContext?,

    /***
     * 相关协议
     * */
    var agreementUrl: String?,

    /**
     * Megvii 人脸识别上下文
     */
    var megviiContext: MegviiContext? = null,

    )
