/*
 * Sends logging through android.util.Log under the tag "CLOG", except error(tag, msg), which logs
 * under the caller's tag. @JvmStatic lets Java call CLOG.debug(...) without INSTANCE.
 */
package com.evmetra.sido.util

import android.util.Log

/**
 * The app's log, written to android.util.Log under one tag.
 */
object CLOG {
    private const val TAG = "CLOG"

    @JvmStatic
    fun debug(msg: String) { Log.d(TAG, msg) }
    @JvmStatic
    fun info(msg: String) { Log.i(TAG, msg) }
    @JvmStatic
    fun warning(msg: String) { Log.w(TAG, msg) }
    @JvmStatic
    fun verbose(msg: String) { Log.v(TAG, msg) }
    @JvmStatic
    fun error(msg: String) { Log.e(TAG, msg) }
    @JvmStatic
    fun error(e: Throwable) { Log.e(TAG, e.toString(), e) }
    @JvmStatic
    fun error(msg: String, e: Throwable) { Log.e(TAG, msg, e) }
    @JvmStatic
    fun error(tag: String, msg: String) { Log.e(tag, msg) }
}
