/*
 * Debug logging to Android Log that tags each message with a timestamp, the thread name and the
 * calling class, method, file and line. The v, d, i, w and e methods write only while isDebug is
 * true. Each passes its text through getMsgFormat, which appends the caller location found by
 * getFunctionName. d with a tag goes through print, which splits long text into chunks, and print
 * itself does not check isDebug.
 */
package com.calledor.android.lib_common.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date

object LogUtil {

    private val APP_TAG = "mcl"
    /**
     * Starts false, so the level methods write nothing until a caller sets it.
     */
    var isDebug = false
    var dateFormat = SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒 E")
    /**
     * Walks the current stack from the top and skips native frames, Thread frames and every
     * LogUtil frame. The first remaining frame is therefore the code that called the logger.
     */
    private fun getFunctionName(): String? {
        val sts = Thread.currentThread().stackTrace ?: return null
        for (st in sts) {
            if (st.isNativeMethod) {
                continue
            }
            if (st.className == Thread::class.java.name) {
                continue
            }
            if (st.className == LogUtil::class.java.name) {
                continue
            }
            val time = Date()
            // Each lookup also writes a separate info line under tag "md", whatever isDebug is set
            // to.
            Log.i("md","时间time为： "+time.toLocaleString())
            return dateFormat.format(time) + "[ Thread:" + Thread.currentThread().name + ", at " + st.className + "." + st.methodName + "(" + st.fileName + ":" + st.lineNumber + ")" + " ]"
        }
        return null
    }

    @JvmStatic
    fun v(msg: String) {
        if (isDebug) {
            Log.v(APP_TAG, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun v(tag: String?, msg: String) {
        if (isDebug) {
            Log.v(tag, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun d(msg: String) {
        if (isDebug) {
            Log.d(APP_TAG, getMsgFormat(msg))
        }
    }
    @JvmStatic
    fun d(tag: String?, msg: String) {
        if (isDebug) {
            print(tag, msg)
        }
    }
    // 按长度分段打印日志
    fun print(tag: String?, msg: String) {
        // Messages over 3072 characters are split. For example, 7000 characters log as 3072, 3072
        // and 856, and each chunk gets its own caller suffix.
        val maxLength = 3 * 1024
        if (msg.length <= maxLength) {
            // 打印完整日志
            Log.d(tag, getMsgFormat(msg))
        } else {
            // 分段打印日志
            var remainingMsg = msg
            while (remainingMsg.length > maxLength) {
                val logChunk = remainingMsg.substring(0, maxLength)
                remainingMsg = remainingMsg.substring(maxLength)
                Log.d(tag, getMsgFormat(logChunk))
            }
            // 打印剩余部分
            Log.d(tag, getMsgFormat(remainingMsg))
        }
    }

    @JvmStatic
    fun i(msg: String) {
        if (isDebug) {
            Log.i(APP_TAG, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun i(tag: String?, msg: String) {
        if (isDebug) {
            Log.i(tag, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun w(msg: String) {
        if (isDebug) {
            Log.w(APP_TAG, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun w(tag: String?, msg: String) {
        if (isDebug) {
            Log.w(tag, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun e(msg: String) {
        if (isDebug) {
            Log.e(APP_TAG, getMsgFormat(msg))
        }
    }

    @JvmStatic
    fun e(tag: String?, msg: String) {
        if (isDebug) {
            Log.e(tag, getMsgFormat(msg))
        }
    }

    private fun getMsgFormat(msg: String): String? {
        // Calls getFunctionName once per logged line. When no caller frame is found, the suffix
        // reads "null".
        return "$msg ;${getFunctionName()}"
    }
}
