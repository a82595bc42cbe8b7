/*
 * Wraps RxTimer creation: one call builds a new timer, starts it and returns it. The caller can
 * later pass it to clearTimer or clearInterval, which both call cancel.
 */
package com.calledor.android.lib_common.utils

object TimerUtil {

    fun sleep(delay: Long, action: RxAction): RxTimer {
        return RxTimer().apply {
            timer(delay, action)
        }
    }

    fun interval(period: Long, action: RxAction): RxTimer {
        return RxTimer().apply {
            interval(period, action)
        }
    }

    fun clearTimer(timer: RxTimer) {
        timer.cancel()
    }

    fun clearInterval(timer: RxTimer) {
        clearTimer(timer)
    }

}
