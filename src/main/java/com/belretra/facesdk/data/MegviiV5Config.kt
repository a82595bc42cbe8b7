/*
 * Holds the settings for one liveness check as a mutable data class, covering language,
 * orientation, sound and volume, on-screen prompts, timeout, retry limits and the vertical
 * split-screen boundary. Every field defaults to an empty string, false or zero, except automatic
 * volume adjustment, which defaults to true.
 */
package com.belretra.facesdk.data

import androidx.annotation.Keep

/**
 * Stops code shrinking from removing or renaming this class and its properties, so they keep the
 * same names in minified builds.
 */
@Keep
data class MegviiV5Config(
    var language: String = "",                       // 语言支持
    var isLandscape: Boolean = false,                 // 是否旋转界面
    var isMute: Boolean = false,                      // 是否静音
    var isShowLogo: Boolean = false,                  // 是否显示Logo
    var isAutoAdjustVolume: Boolean = true,          // 是否自动调节音量
    var suggestVolume: Int = 0,                      // 建议音量
    var showExitPopup: Boolean = false,              // 活体检测退出时是否弹出确认框
    var isHiddenActionTime: Boolean = false,         // 隐藏检测过程进度条提示
    var isDistanceTipsDown: Boolean = false,         // 距离提示表现形式
    var isFontFollow: Boolean = false,               // 配置字体粗细是否随系统切换
    var isSplitScreenLivenessExited: Boolean = false,// 当使用分屏模式闭眼进行退出时，点击是否进行退出提醒
    var isShowEnterLoading: Boolean = false,         // 进入活体页面前是否展示loading
    var customTimeout: Int = 0,                      // 超时时间
    var configRetryCount: Int = 0,                   // 控制连续重试最大次数值
    var configMaxTime: Int = 0,                      // 控制出错后等待多久才能继续
    var verticalDetection: Int = 0,                  // 设置垂直分屏模式上下分界线
    var isLivenessVideoSeparate: Boolean = false,    // 视频和图片匹配方式是否计算独立
)
