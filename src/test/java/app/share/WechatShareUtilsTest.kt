/*
 * Drives WechatShareUtils through the WeChat OpenSDK under Robolectric and reads each request back
 * from the Intent the SDK starts toward WeChat. Each share kind is sent once to the timeline and
 * once to a chat. The tests check the scene, the payload fields, a thumbnail under 32 KB, and
 * image sizes after a round trip. Further cases cover what lands in the wechat_sp preferences, the
 * toast path when WeChat is missing, cropping of an oversized thumbnail image, and image URLs that
 * cannot be read.
 */
package app.share

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import app.share.ShareTestHost.WECHAT
import app.share.ShareTestHost.app
import app.share.ShareTestHost.awaitIntent
import app.share.ShareTestHost.bitmap
import app.share.ShareTestHost.decodeBounds
import app.share.ShareTestHost.serve
import app.share.utils.WechatShareUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class WechatShareUtilsTest {
    private val timeline = SendMessageToWX.Req.WXSceneTimeline
    private val session = SendMessageToWX.Req.WXSceneSession

    @Before
    fun setUp() = ShareTestHost.setUp()

    /** Waits for the request that reaches WeChat and checks its scene. */
    private fun sent(scene: Int): Bundle {
        // The extras are the copy made by awaitIntent, since the next share reuses the SDK's
        // PendingIntent and overwrites them. Each request must therefore be read before the next
        // share is sent.
        val (intent, extras) = awaitIntent()!!
        assertEquals(WECHAT, intent.component?.packageName)
        assertEquals(scene, extras.getInt("_wxapi_sendmessagetowx_req_scene"))
        return extras
    }

    private fun assertThumb(extras: Bundle) {
        val size = extras.getByteArray("_wxobject_thumbdata")?.size ?: 0
        // The range 1..32767 demands a thumbnail that is present and under 32768 bytes. A missing
        // one counts as size 0 and fails.
        assertTrue("thumbnail of $size bytes", size in 1..32767)
    }

    @Test
    fun urlSharesCarryLinkTitleDescriptionAndThumbnail() {
        val thumb = serve(bitmap(64, 64, Color.BLUE))
        WechatShareUtils.shareUrlToTimeline("wxA", "pkgA", "T", "D", thumb, "https://example.com/a")
        // The timeline request is read before the friend share is sent, so the loop can then run
        // the same assertions on both.
        val first = sent(timeline)
        WechatShareUtils.shareUrlToFriend("wxA", "pkgA", "T", "D", thumb, "https://example.com/a")
        for (extras in listOf(first, sent(session))) {
            assertEquals("https://example.com/a", extras.getString("_wxwebpageobject_webpageUrl"))
            assertEquals("T", extras.getString("_wxobject_title"))
            assertEquals("D", extras.getString("_wxobject_description"))
            assertThumb(extras)
        }
    }

    @Test
    fun videoSharesCarryVideoLinkAndThumbnail() {
        val thumb = serve(bitmap(64, 64, Color.GREEN))
        WechatShareUtils.shareVideoToTimeline("wxA", "pkgA", "V", "D", thumb, "https://example.com/v.mp4")
        val first = sent(timeline)
        WechatShareUtils.shareVideoToFriend("wxA", "pkgA", "V", "D", thumb, "https://example.com/v.mp4")
        for (extras in listOf(first, sent(session))) {
            assertEquals("https://example.com/v.mp4", extras.getString("_wxvideoobject_videoUrl"))
            assertEquals("V", extras.getString("_wxobject_title"))
            assertThumb(extras)
        }
    }

    @Test
    fun textSharesCarryTextAndStoreTheGivenIdAndPackage() {
        WechatShareUtils.shareTextToTimeline("wxT", "pkgT", "hello")
        assertEquals("hello", sent(timeline).getString("_wxtextobject_text"))
        WechatShareUtils.shareTextToFriend("wxF", "pkgF", "world")
        assertEquals("world", sent(session).getString("_wxtextobject_text"))
        val prefs = app.getSharedPreferences("wechat_sp", Context.MODE_PRIVATE)
        // Only the friend share's values remain, so each share overwrites the stored id and
        // package and only the latest pair is kept.
        assertEquals(mapOf("wx_app_id" to "wxF", "wx_app_pkg" to "pkgF"), prefs.all)
    }

    @Test
    fun imageUrlSharesCarryTheDownloadedImage() {
        val url = serve(bitmap(120, 80, Color.RED))
        WechatShareUtils.shareImageUrlToTimeline("wxA", "pkgA", url)
        val first = sent(timeline)
        WechatShareUtils.shareImageUrlToFriend("wxA", "pkgA", url)
        for (extras in listOf(first, sent(session))) {
            // 120 to 80 are the full image's sizes, which shows the image data is the whole
            // downloaded picture and not the thumbnail.
            assertEquals(120 to 80, decodeBounds(extras.getByteArray("_wximageobject_imageData")))
            assertThumb(extras)
        }
    }

    @Test
    fun bitmapSharesCarryTheCallersBitmap() {
        WechatShareUtils.shareBitmapToTimeline("wxA", "pkgA", bitmap(90, 60, Color.YELLOW))
        val first = sent(timeline)
        WechatShareUtils.shareBitmapToFriend("wxA", "pkgA", bitmap(90, 60, Color.YELLOW))
        for (extras in listOf(first, sent(session))) {
            assertEquals(90 to 60, decodeBounds(extras.getByteArray("_wximageobject_imageData")))
            assertThumb(extras)
        }
    }

    @Test
    fun miniProgramShareCarriesReleaseCardToAChat() {
        // miniPath carries a query string, which must survive the SDK's page marker, as the path
        // assertion below shows.
        WechatShareUtils.shareMiniProgram("wxA", "pkgA", "gh_mini", "pages/index?id=1", "M", "D",
                serve(bitmap(64, 64, Color.CYAN)), "https://example.com/fallback")
        val extras = sent(session)
        // On the wire the SDK marks the user name with "@app" and the page with ".html".
        assertEquals("gh_mini@app", extras.getString("_wxminiprogram_username"))
        assertEquals("pages/index.html?id=1", extras.getString("_wxminiprogram_path"))
        assertEquals("https://example.com/fallback", extras.getString("_wxminiprogram_webpageurl"))
        assertEquals(0, extras.getInt("_wxminiprogram_type"))
        assertEquals("M", extras.getString("_wxobject_title"))
        assertThumb(extras)
    }

    @Test
    fun withoutWeChatOnlyAToastIsShown() {
        // With the package gone, the install check fails before any request is built.
        shadowOf(app.packageManager).deletePackage(WECHAT)
        WechatShareUtils.shareTextToFriend("wxA", "pkgA", "hello")
        WechatShareUtils.shareUrlToTimeline("wxA", "pkgA", "T", "D", serve(bitmap(8, 8, Color.RED)), "https://example.com")
        assertEquals("没有安装微信!", ShadowToast.getTextOfLatestToast())
        // Two calls give two toasts, one each for the text share and the URL share.
        assertEquals(2, ShadowToast.shownToastCount())
        // Nothing should start, so a short 300 ms wait suffices; awaitIntent returns null on
        // timeout.
        assertNull(awaitIntent(300))
        // Empty preferences show that nothing is stored when WeChat is missing.
        assertTrue(app.getSharedPreferences("wechat_sp", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun anOversizedImageGetsItsCentreAsThumbnail() {
        // Noise compresses badly, so the whole image is far over the limit; the centre is plain red.
        val random = Random(7)
        val big = bitmap(1080, 1920, Color.RED)
        for (y in 0 until 1920) for (x in 0 until 1080) {
            // Every pixel outside x 440..639, y 860..1059 gets an opaque random colour; or
            // 0xFF000000 forces the alpha to 255. That 200×200 square is the centre: (1080 − 200)
            // / 2 = 440 and (1920 − 200) / 2 = 860.
            if (x !in 440 until 640 || y !in 860 until 1060) big.setPixel(x, y, random.nextInt() or 0xFF000000.toInt())
        }
        WechatShareUtils.shareUrlToFriend("wxA", "pkgA", "T", "D", serve(big), "https://example.com")
        val thumb = sent(session).getByteArray("_wxobject_thumbdata")!!
        assertTrue(thumb.size < 32768)
        val decoded = BitmapFactory.decodeByteArray(thumb, 0, thumb.size)
        // A 200×200 result with red corners means the thumbnail is exactly the plain red centre.
        // The colour thresholds leave room for lossy encoding.
        assertEquals(200 to 200, decoded.width to decoded.height)
        for (p in listOf(decoded.getPixel(0, 0), decoded.getPixel(199, 199))) {
            assertTrue(Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60)
        }
    }

    @Test
    fun unreadableImagesDropTheThumbnailOrTheImageShare() {
        // The file is never written, so loading this URL fails.
        val missing = File(app.cacheDir, "missing.png").toURI().toString()
        WechatShareUtils.shareUrlToTimeline("wxA", "pkgA", "T", "D", missing, "https://example.com/b")
        val extras = sent(timeline)
        assertEquals("https://example.com/b", extras.getString("_wxwebpageobject_webpageUrl"))
        // The link share still goes out, only without a thumbnail.
        assertNull(extras.getByteArray("_wxobject_thumbdata"))

        WechatShareUtils.shareImageUrlToFriend("wxA", "pkgA", missing)
        // An image share has nothing left to send, so no Intent may start within 500 ms.
        assertNull(awaitIntent(500))
    }
}
