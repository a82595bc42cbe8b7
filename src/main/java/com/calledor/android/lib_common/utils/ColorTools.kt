/*
 * Turns color strings and color resource ids into ARGB ints. String input goes to Color.parseColor
 * after a leading '#' is ensured, and any parse failure is logged and yields Color.WHITE. The
 * two-argument variant first normalizes both strings through disposeColorStr and uses the default
 * string when the main one comes out empty.
 */
package com.calledor.android.lib_common.utils

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import com.calledor.android.lib_common.otherwise
import com.calledor.android.lib_common.yes

object ColorTools {

    fun getColor(colorStr: String?): Int {
        val tempStr = colorStr ?: ""
        var color = Color.WHITE
        try {
            // "ff0000" becomes "#ff0000". Null or empty input stays empty, which parseColor
            // rejects, so the result is white.
            color = Color.parseColor(if (!TextUtils.isEmpty(tempStr) && !tempStr.startsWith("#")) {
                "#$tempStr"
            } else tempStr)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("getColor 异常", e.message.toString())
        }
        return color

    }

    /**
     * @param defaultColor 默认颜色
     */
    fun getColor(colorStr: String?, defaultColor: String?): Int {
        val tempStr = disposeColorStr(colorStr)
        val defaultColorStr = disposeColorStr(defaultColor)
        var color = Color.WHITE
        // If both strings normalize to empty, parseColor gets an empty string and the result stays
        // white.
        try {
            color = Color.parseColor(TextUtils.isEmpty(tempStr).yes {
                defaultColorStr
            }.otherwise {
                tempStr
            })//解析背景颜色

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("getColor 异常", e.message.toString())
        }
        return color
    }


    /**
     * 获取颜色值
     *
     * @param colorInt 例：R.color.black.
     */
    fun getColor(context: Context?, colorInt: Int): Int {
        // A null context gives white instead of reading the resource.
        return context?.run { ContextCompat.getColor(this, colorInt) } ?: getColor("#FFFFFF")
    }

    /**
     * 处理颜色值
     */
    private fun disposeColorStr(colorStr: String?): String {
        // Every '#' is removed first. An empty result returns "", a three-character shorthand is
        // doubled ("f0a" becomes "#ff00aa"), and any other length just gets one '#' in front.
        var colorStrTemp = colorStr.run {
            this?.replace("#", "")
        } ?: ""
        try {
            if (TextUtils.isEmpty(colorStrTemp)) return ""
            if (colorStrTemp.length == 3) {
                return "#" + colorStrTemp[0] + colorStrTemp[0] + colorStrTemp[1] + colorStrTemp[1] + colorStrTemp[2] + colorStrTemp[2]
            }
        } catch (e: Exception) {
            Log.e("getColor 异常", e.message.toString())
        }
        return "#$colorStrTemp"
    }
}
