/*
 * Lists the Android permissions the app requests. Each permission is paired with a Chinese title
 * and explanation that are shown to the user when it is requested.
 */
package com.meldara.support.permission.common

import android.Manifest

enum class PermissionData(val permission: String, val title: String, val content: String) {
    CAMERA(Manifest.permission.CAMERA, "示例应用申请获取您的摄像头权限",
        "以拍摄照片、视频并上传用于理赔和反馈问题"),
    LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION, "示例应用申请获取您的位置信息权限",
        "使用的时候访问你的位置"),
    AUDIO(Manifest.permission.RECORD_AUDIO, "示例应用申请获取您的麦克风权限",
        "以在客服咨询中录制音频并上传"),
    EXTERNAL(Manifest.permission.WRITE_EXTERNAL_STORAGE, "示例应用申请获取您的存储权限",
        "用于在反馈问题、更换头像、投保及理赔流程中上传照片、发布图片以及保存内容到设备")
}
