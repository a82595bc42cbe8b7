/*
 * Defines the log report endpoint, its numeric log levels, and the shapes of a log item and of the
 * reply.
 */
package com.calledor.android.lib_net.entity

object LoggerEntity {

    const val URL = "/go/SupportTools/logreport"

    const val LOGGER_TYPE_INFO = 1
    const val LOGGER_TYPE_WARN = 2
    const val LOGGER_TYPE_ERROR = 3

    /**
     * The timestamp default is taken when the item is constructed, in epoch milliseconds, not when
     * it is sent.
     */
    data class LogItem(
        val logLevel: Int,
        val userAgent: String,
        val traceId: String,
        val url: String,
        val content: String,
        val ext: String = "",
        val timestamp: Long = System.currentTimeMillis()
    ) {
        /**
         * Maps logLevel to text, e.g. 2 gives "warn"; any value other than 1 to 3 gives an empty
         * string.
         */
        fun getLevel(): String = when (logLevel) {
            LOGGER_TYPE_INFO -> "info"
            LOGGER_TYPE_WARN -> "warn"
            LOGGER_TYPE_ERROR -> "error"
            else -> ""
        }
    }

    class ResponseBean(var errCode: Int = -1, var errMsg: String = "") {
        override fun toString(): String {
            return "BaseBean{" +
                    "errCode=" + errCode +
                    ", errMsg='" + errMsg + '\'' +
                    '}'
        }
    }
}
