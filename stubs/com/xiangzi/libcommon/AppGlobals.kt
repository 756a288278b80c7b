// Stand-in for AppGlobals of the app's common library (com.xiangzi.libcommon), which no registry
// serves. Written from its callers in this module.
package com.xiangzi.libcommon

import android.annotation.SuppressLint
import android.app.Application

object AppGlobals {
    /**
     * The running Application, the one that Android created from the manifest. It is asked of
     * the process's ActivityThread on every read, so it works on any thread and is never stale.
     */
    val application: Application
        @SuppressLint("PrivateApi")
        get() = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
}
