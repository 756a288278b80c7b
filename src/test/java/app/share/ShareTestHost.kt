package app.share

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.core.content.FileProvider
import app.share.utils.ShareSystemUtils
import cn.zfzq.jcf.base.MyApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: WeChat installed or not, images served by file: URLs, started Intents read. */
object ShareTestHost {
    const val WECHAT = "com.tencent.mm"

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    /** Registers WeChat and clears FileProvider's static roots, which outlive each test's data folder. */
    fun setUp() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WECHAT
            applicationInfo = ApplicationInfo().apply { packageName = WECHAT }
        })
    }

    fun bitmap(width: Int, height: Int, color: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** Writes the bitmap as a PNG file with the module's own helper and gives its file: URL. */
    fun serve(bitmap: Bitmap): String = ShareSystemUtils.saveBitmapToFile(bitmap)!!.toURI().toString()

    /**
     * Idles the main looper until the next Intent is started, at most about five seconds. The
     * extras are copied at once, since a later share through the SDK's PendingIntent overwrites them.
     */
    fun awaitIntent(millis: Long = 5000): Pair<Intent, Bundle>? {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it to Bundle(it.extras ?: Bundle()) }
            Thread.sleep(10)
        }
        return null
    }

    fun decodeBounds(bytes: ByteArray?): Pair<Int, Int>? =
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { it.width to it.height }

    fun decodeBounds(uri: Uri): Pair<Int, Int>? =
        app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let { it.width to it.height }
}
