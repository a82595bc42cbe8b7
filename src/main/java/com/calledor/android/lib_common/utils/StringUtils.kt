/*
 * Gathers stateless text helpers. They convert between bytes and strings with the platform default
 * charset and build random digit and letter strings by drawing one index at a time from a fixed
 * alphabet. A log call picks its level from a three-state flag. Span builders color the whole
 * text, or make all of it clickable, for Android text views.
 */
package com.calledor.android.lib_common.utils

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View

object StringUtils {

    /**
     * 将字节数组转换为字符串
     * 默认字符集UTF-8
     */
    fun arrayToString(data: ByteArray?): String {
        // A null array yields an empty string rather than null.
        return if (data != null) String(data) else ""
    }

    /**
     * 字符串转换为字节数组
     * 默认字符集UTF-8
     */
    fun strToBinstr(str: String?): ByteArray? {
        // Returns null only when the input is null.
        return str?.toByteArray()
    }

    private const val regEx = "[\n`~!@#\$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]"

    /**
     * 随机生成数字（len 位）
     * 默认 16 位
     */
    fun randomInt(len: Int = 16): Long {
        val stringBuffer = StringBuffer()
        val str = "0123456789"
        // Each pass appends one digit. Converting the result to Long drops leading zeros, so the
        // digits "0042" come back as 42, with fewer than len digits.
        for (i in 0 until len) {
            // Math.random() is in [0,1), so floor(random*10) stays in 0..9 and always indexes the
            // alphabet; for example 0.37*10 floors to 3 and appends '3'.
            val num: Int = Math.floor((Math.random() * str.length)).toInt()
            stringBuffer.append(str[num])
        }
        // Long holds the default 16 digits, which overflow an Int.
        return stringBuffer.toString().toLong()
    }

    /**
     * 随机生成字符串（len 位）
     */
    fun randomString(len: Int = 16): String {
        val stringBuffer = StringBuffer()
        val str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefhijklmnopqrstuvwxyz0123456789"
        for (i in 0 until len) {
            // Uses the same index rule as randomInt, bounded by this alphabet's length, so every
            // index is valid.
            val num: Int = Math.floor((Math.random() * str.length)).toInt()
            stringBuffer.append(str[num])
        }
        return stringBuffer.toString()
    }

    //打印
    fun log(index: Int, str: String, over: Boolean?) {
        // The level follows the flag: null logs at info, true at debug and false at error, all
        // under one tag.
        if (over == null) {
            Log.i("Dragon-结果", "字符：$str  角标：$index  判定结果：$over")
        } else if (over == true) {
            Log.d("Dragon-结果", "字符：$str  角标：$index  判定结果：$over")
        } else if (over == false) {
            Log.e("Dragon-结果", "字符：$str  角标：$index  判定结果：$over")
        }
    }

    /**
     * 去除字符串特殊符号
     */
    private fun wipeAllSpecialSymbol(pretreatment: String): String {
        return Regex(regEx).replace(pretreatment, "") //去除所有非法字符。
    }

    /**
     * 设置字体颜色
     */
    fun toColorSpan(charSequence: CharSequence, color: Int): CharSequence {
        // The span covers the whole text, from 0 to its length.
        val spannableString = SpannableString(charSequence)
        spannableString.setSpan(
            ForegroundColorSpan(color),
            0,
            charSequence.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     *  设置文字点击事件
     */
    fun createSpannableString(
        context: Context,
        text: String,
        textColor: Int,
        event: () -> Unit = {}
    ): SpannableString {
        val spannableString = SpannableString(text)
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                event()
            }

            // Called when the text is drawn. It keeps the default link drawing, then removes the
            // underline and sets the color that ColorTools resolves from textColor.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false //去除下划线
                ds.color = ColorTools.getColor(context, textColor)
            }
        }
        spannableString.setSpan(
            clickableSpan,
            0,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // A second foreground span with the same color is applied over the full range, next to the
        // clickable span.
        spannableString.setSpan(
            ForegroundColorSpan(
                ColorTools.getColor(context, textColor)
            ), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }
}
