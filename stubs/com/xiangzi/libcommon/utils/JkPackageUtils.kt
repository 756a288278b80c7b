// Stand-in for JkPackageUtils of the app's common library (com.xiangzi.libcommon), which no
// registry serves. Written from its callers in this module.
package com.xiangzi.libcommon.utils

import android.content.pm.PackageManager
import com.xiangzi.libcommon.AppGlobals

object JkPackageUtils {
    /** True when the package manager knows the package, that is when it is installed. */
    fun checkApkExits(packageName: String): Boolean {
        return try {
            AppGlobals.application.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
