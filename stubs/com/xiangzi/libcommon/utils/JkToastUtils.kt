// Stand-in for JkToastUtils of the app's common library (com.xiangzi.libcommon), which no
// registry serves. Written from its callers in this module.
package com.xiangzi.libcommon.utils

import android.view.Gravity
import android.widget.Toast
import com.xiangzi.libcommon.AppGlobals

object JkToastUtils {
    /** Shows a short toast with the text, centred on the screen. */
    fun showCenterToast(text: String) {
        val toast = Toast.makeText(AppGlobals.application, text, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
