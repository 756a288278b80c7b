/*
 * Runs two shares end to end under Robolectric and prints what the receiving side would get. A
 * link share goes through the WeChat SDK and is read back from the extras of the Intent it starts.
 * An image share is started from a bare Activity and read back from its stream URI.
 * ShareTestHost.setUp must run first so that WeChat counts as installed.
 */
package app.share

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import app.share.ShareTestHost.awaitIntent
import app.share.ShareTestHost.bitmap
import app.share.ShareTestHost.serve
import app.share.utils.ShareImageDirectSuspend
import app.share.utils.WechatShareUtils
import cn.zfzq.jcf.base.MyApplication
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the module as the app does, with WeChat installed on the device, and prints what WeChat
 * would receive. Run with: mvn -B test -Dtest=ShareExample
 */
@RunWith(RobolectricTestRunner::class)
class ShareExample {
    @Test
    fun run() {
        ShareTestHost.setUp()
        // The thumbnail is written to the app cache and passed as a file: URL, so no network is
        // needed.
        val thumbUrl = serve(bitmap(64, 64, Color.BLUE))
        WechatShareUtils.shareUrlToTimeline(MyApplication.WX_APP_ID, "com.tencent.mm", "A title", "A description",
                thumbUrl, "https://example.com/article")
        // The !! fails the run if no Intent starts within about five seconds.
        val (intent, extras) = awaitIntent()!!
        println("SDK share -> ${intent.component?.flattenToShortString()}")
        println("  scene=${extras.getInt("_wxapi_sendmessagetowx_req_scene")} title=${extras.getString("_wxobject_title")}" +
                " description=${extras.getString("_wxobject_description")}")
        println("  link=${extras.getString("_wxwebpageobject_webpageUrl")}" +
                " thumbnail=${extras.getByteArray("_wxobject_thumbdata")?.size ?: 0} bytes")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        runBlocking { activity.ShareImageDirectSuspend(bitmap(300, 200, Color.RED)) }
        val shared = awaitIntent()!!.first
        @Suppress("DEPRECATION")
        println("Activity share -> ${shared.component?.flattenToShortString()} stream=${shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)}")
    }
}
