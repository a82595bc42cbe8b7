/*
 * Requests Android permissions for one or more permission groups, one group after another, and
 * reports the combined outcome to a caller's listener. While the system prompt is up, it shows a
 * hint dialog over it. permissionApply queues the groups and, for each one, installs a step
 * listener in mOnListener and then calls execute. execute either reports an already granted group
 * at once or starts the system request. The hosting activity must pass its permission result, or
 * its activity result for the all-files case, to permissionsResult, which closes the dialog and
 * drives mOnListener on to the next group; once the queue is empty the results are reported once
 * and the shared state is reset.
 */
package com.meldara.support.permission

import android.Manifest
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
import android.text.TextUtils
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.meldara.support.permission.common.PermissionData
import com.meldara.support.permission.common.PermissionState
import com.meldara.support.permission.dialog.PermissionAttentionDialog
import com.meldara.support.permission.dialog.PermissionHintDialog
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import pub.devrel.easypermissions.EasyPermissions

/**
 * One run at a time lives in shared fields: requestCode, the hint dialog, the delayed runnable and
 * mOnListener. Starting a second run before the first ends replaces the first run's step listener.
 */
class PmManager private constructor() {

    companion object {

        private const val TAG = "PmManager_Dragon"
        private const val SEND_SMS_PERMISSION_REQUEST_CODE = 10010
        private const val SP_KEY = "pm_sp"
        private lateinit var mPmManager: PmManager

        /**
         * Creates the instance on the first call and returns that same instance afterwards.
         */
        fun single() = if (this::mPmManager.isInitialized) mPmManager else {
            mPmManager = PmManager()
            mPmManager
        }

    }

    /**
     * Code of the request in flight. It is 0 after overPermission, so a result that arrives late
     * or twice fails the match in permissionsResult and is ignored.
     */
    private var requestCode = 0

    private var hintDialog: PermissionHintDialog? = null

    /**
     * Reset at the start of each run. over uses it to spot a run that failed less than 300 ms
     * after it began.
     */
    private var startTime = System.currentTimeMillis()

    /**
     * True until the first delayed hint dialog of a run actually appears. over sets it back for
     * the next run.
     */
    private var isFirst = true
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    fun permissionApply(activity: Activity, rationale: String, requestCode: Int = SEND_SMS_PERMISSION_REQUEST_CODE, vararg permissionGroups: PermissionData) {
        permissionApply(activity, rationale, requestCode, *permissionGroups, onListener = null)
    }

    /**
     * Checks each group's permission string. Returns true only when all are granted, and also
     * returns true when no groups are passed.
     */
    fun hasPermissions(activity: Activity, vararg permissionGroups: PermissionData): Boolean {
        var hasPermission = true
        for (permissionData in permissionGroups) {
            val state = judgmentState(activity, permissionData.permission)
            hasPermission = hasPermission && state == PermissionState.HAS_GRANTED
        }
        return hasPermission
    }

    /**
     * onListener comes after the vararg, so callers have to pass it by name.
     */
    fun permissionApply(activity: Activity, rationale: String, requestCode: Int = SEND_SMS_PERMISSION_REQUEST_CODE, vararg permissionGroups: PermissionData, onListener: OnListener? = null) {
        // The capacity equals the group count, so add never runs out of room.
        val queue: BlockingQueue<PermissionData> = ArrayBlockingQueue(permissionGroups.size)
        for (permissionData in permissionGroups) {
            queue.add(permissionData)
        }
        // Holds one result per group. A group passed twice shares one key, so the later outcome
        // overwrites the earlier one.
        val map: HashMap<PermissionData, Boolean> = HashMap()
        startTime = System.currentTimeMillis()
        // The step listener records this group's outcome and then polls the next group, or calls
        // over when the queue is empty, so groups are handled strictly in order.
        fun dispose(permissionData: PermissionData, over: () -> Unit) {
            fun nextPermissionData() = queue.poll()?.let { dispose(it, over) } ?: over()

            mOnListener = object: OnListener {
                override fun onSuccess() {
                    map[permissionData] = true
                    nextPermissionData()
                }

                override fun onFailure(failPermissions: ArrayList<String>) {
                    map[permissionData] = false
                    nextPermissionData()
                }
            }
            // An already granted group never reaches permissionsResult, so the step listener's
            // onSuccess is triggered here directly.
            execute(activity, requestCode, rationale, permissionData) {
                mOnListener?.onSuccess()
            }
        }

        fun over() {
            // The run is over, so the singleton lets go of its listener (and the activity it holds).
            mOnListener = null
            var allSuccess = true
            val failPermissions = ArrayList<String>()
            // Each failed group adds its whole Android permission list from permissions(). For
            // example, a failed LOCATION adds both coarse and fine location.
            for (entry in map.entries) {
                if (!entry.value) failPermissions.addAll(permissions(entry.key))
                allSuccess = allSuccess && entry.value
            }
            if (allSuccess) {
                Log.d(TAG, "多组权限申请成功")
                onListener?.onSuccess()
            } else {
                Log.d(TAG, "多组权限申请失败")
                onListener?.onFailure(failPermissions)
                // Failed almost immediately: send the user to the app's settings page
                if (startTime + 300 > System.currentTimeMillis()) {
                    showJumpSystem(activity)
                }
            }
            // Lets the next run delay its first hint dialog again.
            isFirst = true
        }

        // With no groups, over runs at once; the map is empty, allSuccess stays true and onSuccess
        // is called.
        queue.poll()?.let { dispose(it, ::over) } ?: over()
    }

    /**
     * Result path for the all-files settings screen that requestPermissions opens. The activity
     * has to pass its activity result here.
     */
    fun permissionsResult(requestCode: Int) {
        // Checked before overPermission, because overPermission zeroes the stored code.
        if (this.requestCode != requestCode) return
        overPermission()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Environment.isExternalStorageManager()){
                Log.d(TAG, "获取权限成功")
                mOnListener?.onSuccess()
            } else {
                Log.d(TAG, "获取权限失败")
                mOnListener?.onFailure(arrayListOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
            }
        }
    }

    fun permissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d(TAG, "权限回调：requestCode = $requestCode ，permissions = $permissions ，grantResults = $grantResults")
        val failPermissions = ArrayList<String>()
        // An empty grantResults (an interrupted or cancelled request) counts as refused.
        fun checkGrants(): Boolean {
            var allSuccess = true
            // Reads permissions by the same index as grantResults, relying on the two arrays
            // lining up as the platform delivers them.
            for ((index, result) in grantResults.withIndex()) {
                if (result != PackageManager.PERMISSION_GRANTED) failPermissions.add(permissions[index])
                allSuccess = allSuccess && result == PermissionChecker.PERMISSION_GRANTED
            }
            return allSuccess && grantResults.isNotEmpty()
        }

        // Checked before overPermission, because overPermission zeroes the stored code.
        if (this.requestCode != requestCode) return
        // Also hands the raw result to EasyPermissions, with this object as the receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        overPermission()
        if (checkGrants()) {
            Log.d(TAG, "获取权限成功")
            mOnListener?.onSuccess()
        } else {
            Log.d(TAG, "获取权限失败")
            mOnListener?.onFailure(failPermissions)
        }
    }

    /**
     * Ends the current step: it forgets the request code, closes the hint dialog and cancels a
     * hint dialog still waiting out its 300 ms delay.
     */
    private fun overPermission() {
        this.requestCode = 0
        hintDialog?.hide()
        hintDialog?.dismiss()
        hintDialog = null

        runnable?.let {
            handler?.removeCallbacks(it)
        }
        handler = null
        runnable = null
    }


    /**
     * The granted path reports through onSuccess. Otherwise the outcome arrives later through
     * permissionsResult and never through onSuccess.
     */
    internal fun execute(activity: Activity, requestCode: Int = SEND_SMS_PERMISSION_REQUEST_CODE, rationale: String, permissionData: PermissionData, onSuccess: () -> Unit) {
        val state = judgmentState(activity, permissionData.permission)
        Log.d(TAG, "当前权限是：${permissionData.title}，状态为：${state.hint}")
        when (state) {
            PermissionState.HAS_GRANTED -> {
                onSuccess.invoke()
            }
            else -> {
                val perms = permissions(permissionData)
                requestPermissions(activity, requestCode, rationale, *perms)
                // Within a run, the first group that needs a request waits 300 ms before its
                // dialog. If the result comes sooner, overPermission removes the runnable; no
                // dialog shows, isFirst stays true, and the next group is delayed as well.
                if (isFirst) {
                    handler = Handler(Looper.getMainLooper())
                    runnable = Runnable {
                        isFirst = false
                        showHintDialog(activity, permissionData)
                    }
                    handler?.postDelayed(runnable!!, 300)
                } else {
                    showHintDialog(activity, permissionData)
                }
            }
        }
    }

    /**
     * MORE_REQUEST means not granted but with a rationale to show. ASKING covers both never asked
     * and denied with do-not-ask-again, since the rationale check returns false in both cases.
     */
    private fun judgmentState(activity: Activity, permission: String): PermissionState {
        return if (ContextCompat.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED) {
            PermissionState.HAS_GRANTED
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                PermissionState.MORE_REQUEST
            } else {
                PermissionState.ASKING
            }
        }
    }

    private fun checkSP(activity: Activity, permission: String): Boolean {
        return activity.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).getBoolean(permission, false)
    }

    private fun requestPermissions(activity: Activity, requestCode: Int = SEND_SMS_PERMISSION_REQUEST_CODE, rationale: String, vararg perms: String) {
        Log.d(TAG, "申请权限：$perms")
        // Stored so that permissionsResult accepts only the result of this request.
        this.requestCode = requestCode

        // All-files access is granted on a settings page rather than through the runtime dialog.
        // The app's page is opened for a result, and the answer returns through
        // permissionsResult(requestCode).
        if (containsElement(Manifest.permission.MANAGE_EXTERNAL_STORAGE, *perms)) {
            val intent = Intent(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            val uri: Uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            activity.startActivityForResult(intent, requestCode)
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode)
        }
    }

    private fun containsElement(target: String, vararg array: String): Boolean {
        for (value in array) {
            // TextUtils.equals treats two nulls as equal and a single null as different.
            if (TextUtils.equals(value, target)) return true
        }
        return false
    }

    private fun showHintDialog(activity: Activity, permissionData: PermissionData) {
        Log.d(TAG, "展示弹窗：${permissionData.title}")
        hintDialog = PermissionHintDialog(activity, permissionData.title, permissionData.content)
        hintDialog?.show()
    }

    /**
     * Expands a group into the Android permissions actually requested. The when has no else
     * branch, so it must name every PermissionData value.
     */
    private fun permissions(permissionData: PermissionData): Array<String> {
        return when(permissionData) {
            PermissionData.CAMERA -> {
                arrayOf(CAMERA)
            }
            PermissionData.AUDIO -> arrayOf(RECORD_AUDIO)
            PermissionData.LOCATION -> arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            PermissionData.EXTERNAL -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
    }

    /**
     * Shows an attention dialog and hands it jump, which opens the system app-details page for
     * this package so the user can grant permissions by hand.
     */
    private fun showJumpSystem(activity: Activity) {
        fun jump() {
            val intent = Intent()
            intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
            val uri: Uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            activity.startActivity(intent)
        }
        PermissionAttentionDialog(activity, "授权提醒", "获取权限失败，请手动授予权限", ::jump).show()
    }

    /**
     * Step listener, set by dispose for each group and cleared in over. permissionsResult reports
     * only through it, so a result that arrives with no run in progress reaches no one.
     */
    internal var mOnListener: OnListener? = null
    interface OnListener {
        fun onSuccess()
        fun onFailure(failPermissions: ArrayList<String>)
    }

}
