/*
 * Checks the four Activity image shares. The two chat variants must open WeChat's ShareImgUI, and
 * the two moments variants must open its ShareToTimeLineUI. Each must use ACTION_SEND with a
 * content: URI from the app's FileProvider that decodes back to the shared bitmap. When WeChat's
 * screens cannot be resolved, every variant must fall back to the system chooser wrapping the same
 * send Intent. Each test starts from a fresh Activity after ShareTestHost.setUp registers WeChat
 * and clears FileProvider's cached roots.
 */
package app.share

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import app.share.ShareTestHost.app
import app.share.ShareTestHost.awaitIntent
import app.share.ShareTestHost.bitmap
import app.share.ShareTestHost.decodeBounds
import app.share.utils.ShareImageDirectSuspend
import app.share.utils.ShareImagePyqDirectSuspend
import app.share.utils.ShareImagePyqResourceSuspend
import app.share.utils.ShareImageResourceSuspend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareImageActivityTest {
    private lateinit var activity: Activity

    /**
     * Lambdas with an Activity receiver let one loop drive the Direct and Resource variants of
     * each destination through identical checks.
     */
    private val chat = listOf<suspend Activity.(Bitmap) -> Unit>(
            { ShareImageDirectSuspend(it) }, { ShareImageResourceSuspend(it) })
    private val moments = listOf<suspend Activity.(Bitmap) -> Unit>(
            { ShareImagePyqDirectSuspend(it) }, { ShareImagePyqResourceSuspend(it) })

    @Before
    fun setUp() {
        ShareTestHost.setUp()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Runs the share as the Activity's caller would and returns the Intent it started. */
    private fun share(function: suspend Activity.(Bitmap) -> Unit): Intent {
        // runBlocking returns only after the suspend share has finished, so the Intent is already
        // queued when awaitIntent looks for it.
        runBlocking { activity.function(bitmap(48, 32, Color.MAGENTA)) }
        return awaitIntent()!!.first
    }

    private fun assertStream(intent: Intent) {
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The authority has to match the FileProvider authority the module shares through, or
        // WeChat could not open the URI.
        assertEquals("cn.zfzq.jcf.ykkd_file_provider", uri.authority)
        // 48 to 32 are the bitmap's own sizes from share. Decoding them through the content
        // resolver proves the URI reaches the written PNG, not just a name.
        assertEquals(48 to 32, decodeBounds(uri))
    }

    @Test
    fun chatSharesOpenWeChatsShareScreen() {
        for (function in chat) {
            val intent = share(function)
            assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), intent.component)
            assertEquals(Intent.ACTION_SEND, intent.action)
            assertStream(intent)
        }
    }

    @Test
    fun momentsSharesOpenWeChatsTimelineScreenWithReadGrant() {
        for (function in moments) {
            val intent = share(function)
            assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), intent.component)
            assertEquals(Intent.ACTION_SEND, intent.action)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertStream(intent)
        }
    }

    @Test
    fun withoutWeChatsScreenEveryShareFallsBackToTheChooser() {
        // With checkActivities(true), Robolectric refuses to start components the package manager
        // cannot resolve. WeChat is installed as a package but declares neither share screen, so
        // the explicit launch fails. Only the chooser, registered next, can start.
        shadowOf(app).checkActivities(true)
        val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(chooser)
            addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // chat + moments runs all four variants through the fallback.
        for (function in chat + moments) {
            val intent = share(function)
            assertEquals(Intent.ACTION_CHOOSER, intent.action)
            @Suppress("DEPRECATION")
            val target = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, target.action)
            assertStream(target)
        }
    }
}
