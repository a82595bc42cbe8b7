/*
 * Prepares and starts a V5 liveness detection. getModelPath copies the bundled model asset into
 * app-specific external storage on first use and returns that path afterwards. A null result means
 * no external directory was available or the copy failed. startDetect builds a MegLiveDetectConfig
 * from the server-issued context, the model path, an optional timeout and the optional
 * MegviiV5Config. It then hands that config, with the listener, to the SDK manager, which reports
 * results straight to that listener.
 */
package com.belretra.facesdk

import android.app.Activity
import android.content.Context
import com.belretra.facesdk.data.MegviiV5Config
import com.belretra.facesdk.net.response.MegviiContext
import com.megvii.lv5.sdk.manager.MegLiveDetectConfig
import com.megvii.lv5.sdk.manager.MegLiveDetectListener
import com.megvii.lv5.sdk.manager.MegLiveManager
import java.io.File
import java.io.FileOutputStream

object FaceLiveV5Helper {

    /**
     * 将 assets 中的离线模型复制到外部存储目录，返回模型路径；失败时返回 null
     */
    fun getModelPath(context: Context): String? {
        // getExternalFilesDir gives null when external storage is unavailable, and then no model
        // path is produced.
        val dir = context.getExternalFilesDir("face") ?: return null
        val modelDir = File(dir, "model")
        if (!modelDir.exists()) {
            modelDir.mkdirs()
        }
        val modelFile = File(modelDir, "facelivemodel.bin")
        // An existing copy is reused, so the asset is read only on the first successful call.
        if (modelFile.exists()) {
            return modelFile.absolutePath
        }
        return try {
            context.assets.open("facelivemodel.bin").use { input ->
                FileOutputStream(modelFile).use { output ->
                    input.copyTo(output)
                }
                modelFile.absolutePath
            }
        } catch (e: Exception) {
            // Any failure to read the asset or write the copy gives null, and a partial copy is
            // removed so that a later call copies again.
            modelFile.delete()
            null
        }
    }

    fun startDetect(
        activity: Activity,
        megviiContext: MegviiContext,
        modelPath: String,
        listener: MegLiveDetectListener,
        config: MegviiV5Config?,
        retryTimes: Int
    ) {

        // 定制化参数
        val detectConfig = MegLiveDetectConfig()

        detectConfig.apply {
            // The token and host come from the server context, not from the optional config.
            bizToken = megviiContext.bizToken
            setHost(megviiContext.host)
            // 离线模型文件地址
            this.modelPath = modelPath
            // Only a positive retryTimes is stored as uploadTimeout. For example, 0 leaves the
            // field as MegLiveDetectConfig set it, while 3 sets it to 3.
            if (retryTimes > 0) {
                uploadTimeout = retryTimes
            }
            // With a null config, only the token, host, model path and timeout are set.
            if (config != null) {
                // An empty language string leaves the language field unchanged.
                config.language.takeIf { it.isNotEmpty() }?.let { language = it }
                // Boolean options are always copied from the config, whatever their value.
                isLandscape = config.isLandscape
                isMute = config.isMute
                isShowLogo = config.isShowLogo
                isAutoAdjustVolume = config.isAutoAdjustVolume
                // Numeric options here and below are copied only when above zero, so 0 keeps the
                // existing value. For example, customTimeout 0 is skipped and 30 sets 30.
                if (config.suggestVolume > 0) {
                    suggestVolume = config.suggestVolume
                }
                showExitPopup = config.showExitPopup
                isHiddenActionTime = config.isHiddenActionTime
                isDistanceTipsDown = config.isDistanceTipsDown
                setFontFollow(config.isFontFollow)
                setSplitScreenLivenessExited(config.isSplitScreenLivenessExited)
                isEnterLoadingPage = config.isShowEnterLoading
                if (config.customTimeout > 0) {
                    customTimeout = config.customTimeout
                }
                if (config.configRetryCount > 0) {
                    config_re_request = config.configRetryCount
                }
                if (config.configMaxTime > 0) {
                    config_max_time = config.configMaxTime
                }
                if (config.verticalDetection > 0) {
                    verticalDetection = config.verticalDetection
                }
                isLivenessVideoSeparate = config.isLivenessVideoSeparate
            }
        }

        // 开始检测
        MegLiveManager.getInstance().startDetect(activity, detectConfig, listener)
    }
}
