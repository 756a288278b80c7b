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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 带bitmap的分享封装，用到了本地文件
 */
suspend fun Activity.ShareImageResourceSuspend(
    resource: Bitmap,
) {
    // This is a nullable var so the IO lambda can assign it. A null value skips the whole share.
    var data: File? = null
    // 第一步：在IO线程把图片保存为文件
    withContext(Dispatchers.IO) {
        data = ShareSystemUtils.saveBitmapToFile(resource)
    }

    // 调用第三方分享逻辑（传入文件）
    Log.i("TAG", "data = " + data?.path)
    data?.let {
        // 第二步：生成文件Uri（适配不同Android版本）
        val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                AppGlobals.application, "cn.zfzq.jcf.ykkd_file_provider", it

            )
        } else {
            Uri.fromFile(it)
        }

        // This logs the caller's thread, since execution has left the IO dispatcher by this point.
        Log.d("AA", "协程测试 开始执行，线程：${Thread.currentThread().name}")
        // 调起系统分享UI，可指定包名（分享到微信）
        try {
            val shareIntent = Intent()
            shareIntent.type = "image/*"
            //分享给微信好友
            val cn = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            // Pinning the component makes startActivity throw when that activity is unavailable,
            // which triggers the fallback.
            shareIntent.component = cn
            //设置分享行为为发送
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            // No FLAG_GRANT_READ_URI_PERMISSION is set on this intent, unlike the timeline
            // variants.
            startActivity(shareIntent)

        } catch (e: Exception) {
            //报错无法分享的话 直接 弹出分享到 安卓自带的
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(Intent.createChooser(shareIntent, "分享"))

        }

    }
}
