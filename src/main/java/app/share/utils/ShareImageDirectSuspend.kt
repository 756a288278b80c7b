package app.share.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.utils.JkLogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun Activity.ShareImageDirectSuspend(bitmap: Bitmap) {
    // This is a nullable var because it is assigned inside the withContext lambda. It stays null
    // if saveBitmapToFile returns null, and then every later step is skipped.
    var data: File? = null
    // 第一步：在IO线程把图片保存为文件
    withContext(Dispatchers.IO) {
        data = ShareSystemUtils.saveBitmapToFile(bitmap)
    }
    // 调用第三方分享逻辑（传入文件）
    Log.i("TAG", "data = " + data?.path)
    data?.let {
        // 第二步：生成文件Uri（适配不同Android版本）
        val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                AppGlobals.application, "cn.zfzq.jcf.ykkd_file_provider", it
            )
        } else {
            Uri.fromFile(it)
        }
        // This runs after withContext has returned, so the logged thread is the caller's thread,
        // not an IO worker.
        Log.d("AA", "协程测试 开始执行，线程：${Thread.currentThread().name}")
        // 调起系统分享UI，可指定包名（分享到微信）
        try {
            // The same Uri is derived again for the targeted intent. The fallback in the catch
            // uses fileUri from above.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    //参数一为activity或者application均可
                    AppGlobals.application,
                    //参数二为FileProvider的authorities
                    "cn.zfzq.jcf.ykkd_file_provider",
                    it
                )
            } else {
                Uri.fromFile(it)
            }
            JkLogUtils.i("TAG", "uri = $uri")
            val shareIntent = Intent()
            //分享的是图片所以设置type为image/*
            shareIntent.type = "image/*"
            //分享给微信好友
            val cn = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            // With an explicit component, startActivity throws when that activity is not installed
            // or not exported. That exception is what routes control into the chooser fallback.
            shareIntent.component = cn
            //设置分享行为为发送
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

            startActivity(shareIntent)
        } catch (e: Exception) {
            JkLogUtils.i("TAG", "error : " + e.message)
            //报错无法分享的话 直接 弹出分享到 安卓自带的
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(Intent.createChooser(shareIntent, "分享"))

        }
    }
}
