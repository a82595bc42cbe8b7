/*
 * Adds Kotlin extension helpers for Android views, strings, numbers, lists and drawables. The
 * yes/no/otherwise chain turns a nullable Boolean into a BooleanExt: yes or no wraps the block's
 * value in TransferData when the Boolean matches, and otherwise returns the Otherwise object. The
 * otherwise function then unwraps that data or runs its own fallback block, and the visibility
 * helpers use this chain to pick a View state. The drawable helpers all build on getSvg, which
 * mutates the loaded drawable before any tint is applied. Several list, string and number helpers
 * return null, an empty string or zero for null or out-of-range input rather than throwing.
 */
package com.calledor.android.lib_common

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.calledor.android.lib_common.utils.BeanUtils
import com.calledor.android.lib_common.utils.ColorTools

import java.math.BigDecimal

/**
 * TrueOrFalse扩展函数
 *
 */
fun <T> Boolean?.yes(block: () -> T): BooleanExt<T> = if (this == true)
    TransferData(block()) else Otherwise

fun <T> Boolean?.no(block: () -> T) = if (this == false)
    TransferData(block()) else Otherwise

/**
 * 尾数判断，是否执行
 * @param block
 * @return
 */
fun <T> BooleanExt<T>.otherwise(block: () -> T): T {
    // The when needs no else branch because BooleanExt is sealed and these are its only two
    // subclasses.
    return when (this) {
        is Otherwise -> block()
        is TransferData -> data
    }
}

/**
 * 判断View可见显示
 */
fun View.isVisible(b: Boolean?) {
    // Returns early when the current visible state already equals b; a null b never matches, so
    // null always leads to GONE.
    if (visibility == View.VISIBLE == b) return
    this.visibility = b.yes { View.VISIBLE }.otherwise { View.GONE }
}

/**
 * 判断View不可见显示
 */
fun View.isInVisible(b: Boolean?) {
    if (visibility == View.VISIBLE == b) return
    this.visibility = b.yes { View.VISIBLE }.otherwise { View.INVISIBLE }
}

/**
 * @param block
 */
inline fun View.isVisible(block: () -> Boolean) {
    if (visibility == View.VISIBLE == block()) return
    this.visibility = block().yes { View.VISIBLE }.otherwise { View.GONE }
}

fun TextView.setColorRes(@ColorRes colorRes: Int) {
    this.setTextColor(ContextCompat.getColor(context, colorRes))
}

/**
 * 脱敏手机号码
 *
 */
fun String?.blurPhone(): String {
    // If matching throws, the original string is returned; null input yields an empty string.
    try {
        return this?.let {
            // Each run of eleven digits keeps its first three and last four, e.g. 13812345678
            // becomes 138****5678.
            val pattern = "(\\d{3})\\d{4}(\\d{4})".toRegex()
            return this.replace(pattern, "$1****$2")
        } ?: ""
    } catch (e: Exception) {
        e.printStackTrace()
        return this ?: ""
    }
}

/**
 * 格式化手机号码
 *
 */
fun String?.formatPhone(): String {
    // Strings of eight or more characters are split 3-4-rest, e.g. 13812345678 gives "138 1234
    // 5678"; shorter strings come back unchanged and null becomes empty.
    return this?.takeIf {
        this.length > 7
    }?.let {
        StringBuilder().append(this.substring(0, 3)).append(" ").append(this.substring(3, 7))
            .append("  ")
            .append(this.substring(7)).toString().trim()
    } ?: this ?: ""
}

/**
 *unicode字符转换成UTF8
 */

fun String?.unicodeToUTF_8(): String {
    if (this == null) return ""
    println("src: $this")
    val stringBuilder = StringBuilder()
    var i = 0
    while (i < this.length) {
        val c = this[i]
        // Checking i + 6 <= length first keeps this[i + 1] and the four hex digits inside the
        // string.
        if (i + 6 <= this.length && c == '\\' && this[i + 1] == 'u') {
            val cc = this.substring(i + 2, i + 6)
            try {
                val ch = cc.toInt(16).toChar()
                stringBuilder.append(ch)
            } catch (e: NumberFormatException) {
                e.fillInStackTrace()
                // Not a unicode escape: the six characters are kept as they are.
                stringBuilder.append(this, i, i + 6)
            }
            // Together with the i++ below, this skips all six characters of the escape.
            i += 5
        } else {
            stringBuilder.append(this[i])
        }
        i++
    }
    return stringBuilder.toString()
}

/**
 * A null Int gives the text "null", not an empty string.
 */
fun Int?.slToString(): String = this.toString()

fun String?.slToString(): String = this ?: ""

/***
 * 更精确的四舍五入的小数点位
 */
fun Float?.slAccurate(newScale: Int = 2): Float = this?.let {
    // BigDecimal(double) keeps the exact binary value, so 2.345f (about 2.3450000286) rounds
    // half-up to 2.35; null gives 0f.
    BigDecimal(it.toDouble()).setScale(newScale, BigDecimal.ROUND_HALF_UP).toFloat()
} ?: 0f

fun Double?.slAccurate(newScale: Int = 2): Double = this?.let {
    BigDecimal(it).setScale(newScale, BigDecimal.ROUND_HALF_UP).toDouble()
} ?: 0.0

/**
 * Divides by the screen density, e.g. 300 px at density 2.0 gives 150 dp.
 */
fun Float.px2dp(context: Context): Float = this / context.resources.displayMetrics.density

fun Int.px2dp(context: Context): Float = this / context.resources.displayMetrics.density

/**
 * 安全取值
 */
public fun <T> ArrayList<T>?.getOrNull(index: Int): T? {
    var r: T? = null
    // An out-of-range index is caught and logged, leaving r null; a null list or a null element
    // also yields null.
    try {
        if (this != null) {
            r = this[index]
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return r
}

/**
 * @see getSvg
 */
fun Context.getDrawable(@DrawableRes src: Int): Drawable? {
    return getSvg(src)
}

/**
 * 获取支持SVG矢量图的Mutate Drawable，避免color混染
 */
fun Context.getSvg(@DrawableRes src: Int): Drawable? {
    // Ids of zero or below return null without a resource lookup.
    return@getSvg if (src <= 0) {
        null
    } else {
        // mutate gives this drawable its own state, so a later tint does not change other
        // drawables loaded from the same resource.
        ContextCompat.getDrawable(this, src)?.mutate()
    }
}

fun Context.getSvg(@DrawableRes src: Int, @ColorInt color: Int): Drawable? {

    // Reuses the mutated drawable from getSvg, then wraps it with DrawableCompat and tints it with
    // color; a missing drawable stays null.
    val drawable: Drawable? = getSvg(src)

    return@getSvg drawable?.let {
        DrawableCompat.wrap(it).let {
            it.setTint(color)
            it
        }
    }
}

fun ImageView.setSvg(@DrawableRes src: Int, color: Int) {
    // color is first passed through ColorTools.getColor with this view's context, and the result
    // is used as the tint.
    setImageDrawable(this.context.getSvg(src, ColorTools.getColor(this.context, color)))
}

fun <T> ArrayList<T>.getBean(pos: Int?): T? {
    // A null pos, or one that BeanUtils.containIndex rejects, gives null instead of indexing the
    // list.
    return if (pos == null || !BeanUtils.containIndex(this, pos)) null else this[pos]
}

/**
 * Holds no members; the extensions above live in this file's facade, ComExtKt.
 */
class ComExt
