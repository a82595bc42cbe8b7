/*
 * Prepares and starts a V3 liveness check. getModelPath copies the bundled model from assets into
 * app-specific external storage on first use and reuses that copy afterwards. startPreDetect
 * passes the token, language, host, model path and options to the SDK manager. The SDK reports the
 * outcome to a PreCallbackAdapter, which forwards each event to the given FaceLiveCallback and
 * starts detection once pre-detection succeeds.
 */
package com.belretra.facesdk

import android.app.Activity
import android.content.Context
import com.belretra.facesdk.data.MegviiV3Config
import com.megvii.meglive_sdk.manager.MegLiveManager
import java.io.File
import java.io.FileOutputStream

object FaceLiveV3Helper {

    /**
     * 将 assets 中的离线模型复制到外部存储目录，返回模型路径；失败时返回 null
     */
    fun getModelPath(context: Context): String? {
        val dir = context.getExternalFilesDir("face_v3") ?: return null
        val modelDir = File(dir, "model_v3")
        if (!modelDir.exists()) {
            modelDir.mkdirs()
        }
        val modelFile = File(modelDir, "facelive_still_model.bin")
        // Once the file exists, it is returned as is and the asset is not read again.
        if (modelFile.exists()) {
            return modelFile.absolutePath
        }
        return try {
            context.assets.open("facelive_still_model.bin").use { input ->
                FileOutputStream(modelFile).use { output ->
                    input.copyTo(output)
                }
                modelFile.absolutePath
            }
        } catch (e: Exception) {
            // A failed read or write deletes any partial copy so that a later call copies again.
            modelFile.delete()
            null
        }
    }

    fun startPreDetect(
        activity: Activity,
        bizToken: String,
        host: String,
        modelPath: String,
        config: MegviiV3Config?,
        listener: FaceLiveCallback,
        retryTimes: Int
    ) {
        // 预检测，语言为空时默认 "zh"
        val language = if (config?.language.isNullOrEmpty()) "zh" else config?.language
        val optionsMap = hashMapOf<String?, Any?>().apply {
            // Only a positive retryTimes is sent, under the upload_timeout_time key. Zero or a
            // negative value leaves the options map empty.
            if (retryTimes > 0) {
                put("upload_timeout_time", retryTimes)
            }
        }

        // The same manager instance is given to the adapter, which uses it to start detection
        // after a successful pre-detection.
        val manager = MegLiveManager.getInstance()
        manager.preDetect(
            activity,
            bizToken,
            language,
            /** V3主机  */host,  /** V3离线模型  */modelPath,
            optionsMap,  /** V3初始化/预检测回调  */
            PreCallbackAdapter(listener, manager)
        )
    }


}
