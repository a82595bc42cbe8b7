package com.calledor.android.lib_common

/**
 * Holds no members; the extensions live in the ComExtKt file facade.
 */
class ComExt
