package com.evmetra.sido.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager

object DeviceUtils {
    /**
     * The versionName of this package, or null when it is not known.
     */
    @JvmStatic
    fun getAppVersionName(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * True unless a running process of this package is in the foreground.
     */
    @JvmStatic
    fun isAppIsInBackground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.runningAppProcesses?.none {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && context.packageName in it.pkgList
        } ?: true
    }
}
