// Stand-in for JkLogUtils of the app's common library (com.xiangzi.libcommon), which no registry
// serves. Written from its callers in this module.
package com.xiangzi.libcommon.utils

import android.util.Log

object JkLogUtils {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
