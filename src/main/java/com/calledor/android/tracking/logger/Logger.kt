/*
 * Buffers app log entries in memory, batches them into JSON files under a logs folder, and uploads
 * them to a logging endpoint. i, w and e build an entry on the caller's thread and hand it to a
 * single-thread executor that appends it to sLogList; the first entry after a quiet period arms a
 * 10-second timer whose expiry runs reportAll on that executor. reportAll moves the buffer into a
 * randomly named file, records its key in a JSON index kept in shared preferences, then uploads
 * every indexed file; only a response with errCode 0 removes keys and files. init must run first:
 * until then mContext is null and every entry is dropped, and its start step retries files left
 * from earlier runs.
 */
package com.calledor.android.tracking.logger

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.calledor.android.lib_common.HttpCommon
import com.calledor.android.lib_common.utils.FileUtils
import com.calledor.android.lib_common.utils.GsonUtils
import com.calledor.android.lib_common.utils.LogUtil
import com.calledor.android.lib_common.utils.RxTimer
import com.calledor.android.lib_common.utils.SharedUtils
import com.calledor.android.lib_common.utils.StringUtils
import com.calledor.android.lib_common.utils.TimerUtil
import com.calledor.android.lib_common.utils.UserAgent
import com.calledor.android.lib_net.api.LoggerService
import com.calledor.android.lib_net.core.HttpHelper
import com.calledor.android.lib_net.core.RxSubscriber
import com.calledor.android.lib_net.entity.LoggerEntity
import java.io.File
import java.util.Collections
import java.util.concurrent.Executors

class Logger {

    companion object {

        /**
         * Shared by every method below; each one returns early or does nothing while it is null.
         */
        @SuppressLint("StaticFieldLeak")
        private var mContext: Context? = null
        private const val LOGGER_STORAGE_KEY_PREFIX = "log_"//本地存储，日志的key的前缀
        /**
         * The value under this key is a JSON array of snapshot keys, each naming one file
         * log_<key> in the logs folder that has not yet been uploaded.
         */
        private const val LOGGER_STORAGE_IDX_KEY = "app_state_log_storage_idx"//本地存储，记录了现在存在文件的idx
        private const val LOGGER_STORAGE_FOLDER = "/logs"
        /**
         * Guards each read-modify-write of the index, in save and in reportWithKeyList.
         */
        private val IDX_LOCK = Any()
        /**
         * Non-null while a flush is pending; startTimer checks it, so a burst of entries arms one
         * timer rather than one per entry.
         */
        private var loggerTimer: RxTimer? = null
        private const val TAG = "AppState"

        /** For callers written against the singleton form of this logger. */
        fun getInstance() = this
        /**
         * With this fixed at false, both print overloads do nothing.
         */
        private val isDebug: Boolean = false
        /**
         * Entries not yet written to a file; save copies them into a snapshot and clears this
         * list.
         */
        private var sLogList: MutableList<LoggerEntity.LogItem> =
            Collections.synchronizedList(ArrayList<LoggerEntity.LogItem>())

        @JvmStatic
        fun init(context: Context) {
            mContext = context
            try {
                // start sets isCatching, so entries logged before init are dropped rather than
                // queued.
                start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * One worker thread, so appends, history uploads and flushes run in submission order and
         * never overlap each other.
         */
        private val sLoggerPools = Executors.newFixedThreadPool(1)
        /**
         * Stays false until start runs; catch drops every entry while it is false.
         */
        private var isCatching = false

        private fun clearTimer() {
            if (loggerTimer != null) {
                print("loggerTimer TimerUtil.sleep clear")
                TimerUtil.clearTimer(loggerTimer!!)
                loggerTimer = null
            }
        }

        private fun startTimer() {
            if (loggerTimer == null) {
                // Fires once after 10 000 ms: entries logged at 0 s and 4 s both land in the flush
                // that starts at 10 s, and the next entry after that arms a new timer.
                loggerTimer = TimerUtil.sleep(10 * 1000) {
                    print("loggerTimer TimerUtil.sleep(10000) invoke")
                    sLoggerPools.submit {
                        reportAll()
                    }
                    // Clearing the field here lets the next catch arm a fresh timer.
                    loggerTimer = null
                }
            }
        }

        /**
         * Levels are 1 for i, 2 for w and 3 for e; all three drop the message while mContext is
         * null.
         */
        fun i(msg: String) {
            mContext?.let {
                catch(createLogItem(it, 1, msg))
            }
        }

        fun w(msg: String) {
            mContext?.let {
                catch(createLogItem(it, 2, msg))
            }
        }


        fun e(msg: String) {
            mContext?.let {
                catch(createLogItem(it, 3, msg))
            }
        }

        /**
         * Runs on the caller's thread, because catch receives the already built item, so
         * getFunctionName sees the real calling frame rather than the executor thread.
         */
        private fun createLogItem(context: Context, logLevel: Int, msg: String): LoggerEntity.LogItem {
            val userAgent = UserAgent.getUserAgent(context)
            val userId = UserAgent.getUUID(context)
            return LoggerEntity.LogItem(
                logLevel,
                userAgent,
                userId,
                getFunctionName() ?: "none",
                "【APP运行日志】$msg", ""
            )
        }

        private fun catch(logItem: LoggerEntity.LogItem) {
            if (!isCatching) return
            // The item is added on the pool thread, but the timer is armed at once on the caller's
            // thread.
            sLoggerPools.submit {
                print(logItem)
                sLogList.add(logItem)
            }
            startTimer()
        }

        private fun start() {
            isCatching = true
            // Uploads files left in the index from earlier runs before this session's first flush.
            sLoggerPools.submit {
                reportHistory()
            }
            i("开始收集日志")
        }

        /**
         * Detaches the buffer into a snapshot, so entries that arrive during the file write go
         * into a fresh batch.
         */
        private fun save(callback: (Boolean, String) -> Unit) {
            mContext?.let { context ->
                val logList =
                    Collections.synchronizedList<LoggerEntity.LogItem>(mutableListOf())
                logList.addAll(sLogList)
                sLogList.clear()
                // The random key names both the file and its entry in the index.
                val logSnapshotKey = StringUtils.randomString()
                storage(logSnapshotKey, logList) { ret ->
                    LogUtil.d("【日志上报】", "ret = $ret")
                    if (ret) {
                        // Read and written under one lock, so an upload's removal loses no new key.
                        synchronized(IDX_LOCK) {
                            val idxs = getIdxs(context)
                            idxs.add(logSnapshotKey)

                            setIdxs(context, idxs)
                        }
                        callback(true, logSnapshotKey)
                    } else {
                        // Puts the unsaved entries back ahead of any that arrived since, keeping
                        // their order; with an empty snapshot this adds nothing.
                        sLogList.addAll(0, logList)
                        callback(false, "")
                    }
                }

            }
        }

        fun getIdxs(context: Context): ArrayList<String> {
            val idxMapStr = SharedUtils.getString(LOGGER_STORAGE_IDX_KEY)
            // When nothing is stored yet, or the stored string is empty, the index is an empty
            // list.
            if (idxMapStr == null || idxMapStr.isEmpty()) {
                return ArrayList()
            } else {
                try {
                    return buildGson().fromJson<ArrayList<String>>(
                        idxMapStr, object : TypeToken<ArrayList<String>>() {}.type
                    )
                } catch (error: Error) {
                    return ArrayList()
                }

            }
        }

        fun setIdxs(context: Context, idxMap: ArrayList<String>) {
            SharedUtils.putString(LOGGER_STORAGE_IDX_KEY, buildGson().toJson(idxMap))
            print("save idxMap ${buildGson().toJson(idxMap)}")
        }

        fun reportHistory() {
            if (mContext == null) return
            mContext?.let { context ->
                val idxs = getIdxs(context)
                reportWithKeyList(idxs)
            }
        }

        fun reportAll() {
            if (mContext == null) return
            // The save result is ignored: even when nothing new was stored, every file still in
            // the index is uploaded again, so files whose earlier upload failed are retried on
            // each flush.
            save { success, _ ->
                mContext?.let { context ->
                    val idxs = getIdxs(context)
                    reportWithKeyList(idxs)
                }
            }
        }


        fun reportWithKeyList(keyList: List<String>) {

            if (mContext == null) return
            mContext?.let { context ->

                val list = mutableListOf<LoggerEntity.LogItem>()
                // Files that are missing or fail to parse add nothing, but if other keys supply
                // entries, those keys are still removed with the rest after a successful upload.
                keyList.map { key ->
                    val logList = read(key)

                    logList?.let { list.addAll(it) }
                }
                // When no key yields any entry, no request is made and the keys stay in the index.
                if (list.isNotEmpty()) {
                    report(list) {
                        synchronized(IDX_LOCK) {
                            val idxs = getIdxs(context)
                            // Removes only the keys this upload read; keys saved while the request
                            // was in flight stay for the next pass.
                            idxs.removeAll(keyList)
                            keyList.forEach {
                                deleteFile(it)
                            }
                            setIdxs(context, idxs)
                        }
                    }
                }
            }
        }

        private fun storage(key: String, logList: List<LoggerEntity.LogItem>, callback: (Boolean) -> Unit) {
            // An empty list reports false, so save puts nothing back and writes no empty file.
            if (mContext == null || logList.isEmpty()) {
                callback(false)
                return
            }
            mContext?.let {
                val json = buildGson().toJson(logList)
                print("save file ${LOGGER_STORAGE_KEY_PREFIX}$key logs[${logList.size}]")

                callback(FileUtils.save(it, LOGGER_STORAGE_FOLDER, "${LOGGER_STORAGE_KEY_PREFIX}$key", json))

            }

        }

        /**
         * Returns null when there is no context, no file, or JSON that Gson rejects.
         */
        private fun read(key: String): List<LoggerEntity.LogItem>? {
            return mContext?.let {
                FileUtils.read(it, LOGGER_STORAGE_FOLDER + File.separator + "${LOGGER_STORAGE_KEY_PREFIX}$key")
                    ?.let { json ->
                        // A corrupt or truncated file reads as unreadable and adds nothing.
                        try {
                            buildGson().fromJson<List<LoggerEntity.LogItem>>(
                                json,
                                object : TypeToken<List<LoggerEntity.LogItem>>() {}.type
                            )
                        } catch (e: JsonParseException) {
                            null
                        }
                    }
            }
        }

        /**
         * Builds the same logs/log_<key> path that storage writes to.
         */
        fun deleteFile(key: String) {
            mContext?.let { context ->
                FileUtils.del(context, "$LOGGER_STORAGE_FOLDER${File.separator}$LOGGER_STORAGE_KEY_PREFIX$key")
            }
        }

        private fun report(
            logList: List<LoggerEntity.LogItem>, success: () -> Unit
        ) {

            LogUtil.d(
                "【日志上报】", "基本数据：${GsonUtils.toJson(logList)}"
            )
            val observable = HttpHelper.create<LoggerService>(
                LoggerService::class.java, HttpCommon.getBaseUrl(HttpHelper.context)
            ).logReport(logList)
            observable?.subscribe(object : RxSubscriber<LoggerEntity.ResponseBean>(HttpHelper.context) {
                override fun onSuccess(t: LoggerEntity.ResponseBean) {
                    // Only errCode 0 counts as delivered; any other code, or onFailure, leaves the
                    // keys and files in place for the next reportAll or reportHistory.
                    if (t.errCode == 0) {

                        LogUtil.d(
                            "【日志上报】", "接口成功 logs[${logList.size}]  \n $t"
                        )
                        success()
                    } else {
                        LogUtil.d(
                            "【日志上报】", "接口失败 logs[${logList.size}]  \n $t"
                        )
                    }

                }

                override fun onFailure(msg: String?, code: Int) {
                    LogUtil.d(
                        "【日志上报】", "接口失败 logs[${logList.size}] "
                    )
                    print("report logs[${logList.size}] onFailure:$code $msg")
                }
            })
        }

        private fun print(logItem: LoggerEntity.LogItem) {
            if (isDebug) print("${logItem.content} ${logItem.url}")
        }

        private fun print(msg: String) {
            if (isDebug) Log.d(TAG, msg)
        }

        private fun getFunctionName(): String? {
            val st = Thread.currentThread().stackTrace
            if (st == null) {
                return null
            }
            for (e in st) {
                if (e.isNativeMethod) {
                    continue
                }
                if (e.className == Thread::class.java.name) {
                    continue
                }
                if (e.className == Logger::class.java.name) {
                    continue
                }
                if (e.className == Logger::class.java.name + "\$Companion") {
                    continue
                }
                return "Thread:" + Thread.currentThread().name + ", at " + e.className + "." + e.methodName + "(" + e.fileName + ":" + e.lineNumber + ")"
            }
            return null
        }

        /**
         * Gson that handles Map values through MapTypeAdapter
         * */
        private fun buildGson(): Gson {
            // A new Gson is built on every call; nothing caches it.
            return GsonBuilder().registerTypeAdapter(object : TypeToken<Map<String, Any>>() {
            }.type, MapTypeAdapter()).create()
        }

    }
}
