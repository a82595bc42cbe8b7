package com.meldara.support.permission.common

/**
 * Where a permission stands before it is asked for; hint is the text PmManager logs.
 */
enum class PermissionState(val hint: String) {
    HAS_GRANTED("已授权"),
    MORE_REQUEST("已拒绝，需再次申请"),
    ASKING("未授权，申请中")
}
