// Stand-in for WechatSp, a class of the maker's own build of the WeChat OpenSDK that the published
// OpenSDK lacks. Written from its callers in this module.
package com.tencent.mm.opensdk.utils

import android.content.Context
import android.content.SharedPreferences

/** Keeps the app id and package name of the latest share in one preferences file. */
class WechatSp private constructor(private val prefs: SharedPreferences) {
    companion object {
        const val PREFS_NAME = "wechat_sp"
        const val KEY_WX_APP_ID = "wx_app_id"
        const val KEY_WX_APP_PKG = "wx_app_pkg"

        fun with(context: Context): WechatSp {
            return WechatSp(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }
    }

    fun putWxAppIdValue(value: String) {
        prefs.edit().putString(KEY_WX_APP_ID, value).apply()
    }

    fun putWxAppPkgValue(value: String) {
        prefs.edit().putString(KEY_WX_APP_PKG, value).apply()
    }
}
