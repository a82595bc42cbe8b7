/*
 * Gathers the options for one face check session into a single mutable data class, with a default
 * for every field, covering text and look, sound and video recording, screen layout, environment
 * choice, logging, video return and a user key with an AES IV.
 */
package com.belretra.facesdk.data

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming the class and its members. Since every
 * parameter has a default, Kotlin also emits a no-argument constructor. Most values start empty or
 * false, but isRecordVideo and videoCheck start true and compareType starts as "idCard".
 */
@Keep
data class TencentConfig(
    var language: String = "",
    var color: String = "",           // 样式
    var isRecordVideo: Boolean = true,
    var isPlayVoice: Boolean = false, // 是否播放提示音
    var tipLive: String = "",
    var tipUpload: String = "",
    var longTip: String = "",
    var compareType: String = "idCard",
    var ytModelLoc: String = "",
    var isLandScape: Boolean = false, // 是否横屏显示
    var isAbroad: Boolean = false,    // 是否出国
    var videoCheck: Boolean = true,   // 是否视频质检
    var blinkSafety: Boolean = false,
    var uiType: Int = 0,
    var customerCamReason: String = "",
    var isSimpleMode: Boolean = false,// 是否启用界面简单模式
    var dialogTitle: String = "",
    var dialogText: String = "",
    var dialogYes: String = "",
    var dialogNo: String = "",
    var isShowEnvChoose: Boolean = false,// 是否显示 sit or uat 选择按钮
    var isSitEnv: Boolean = false,    // 是否是sit环境
    var pathEnv: String = "",
    var isEnableLog: Boolean = false, // 是否展示log
    var enableTrackLog: Boolean = false,
    var isUni: Boolean = false,       // 是否是通过uniapp 调用
    var returnVideo: Boolean = false, // 是否需要返回视频地址
    var recordWillVideo: Boolean = false,
    var checkWillVideo: Boolean = false,
    var uploadAndReturnWillVideo: Boolean = false,
    var willMaxPlayVolume: Int = 0,

    var userPublicKey: String = "",
    var userAESIv: String = "",
)
