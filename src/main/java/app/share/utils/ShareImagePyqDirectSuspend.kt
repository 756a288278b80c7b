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

suspend fun Activity.ShareImagePyqDirectSuspend(bitmap: Bitmap) {
    // The var is filled inside the IO block. It is null when the save produced no file, and in
    // that case the let block below never runs.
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
        // The coroutine is back on the caller's dispatcher here, so this logs that thread's name.
        Log.d("AA", "协程测试 开始执行，线程：${Thread.currentThread().name}")
        // 调起系统分享UI，可指定包名（分享到微信朋友圈）
        try {
            // The Uri is computed a second time for the targeted share. The catch branch relies on
            // fileUri instead.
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
            val intent = Intent()
            val comp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
            intent.component = comp
            intent.action = Intent.ACTION_SEND
            intent.type = "image/*"
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            // 这里是直接把文件uri嵌入进去了
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // This throws, typically ActivityNotFoundException, if the named component cannot be
            // started. Control then passes to the chooser below.
            startActivity(intent)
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
