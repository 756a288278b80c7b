/*
 * Declares the share calls as a single contract of eleven methods. Each method takes the WeChat
 * app id and package name first. The content follows: a page link with title, description and
 * image, a video link with a thumbnail, plain text, an image URL, a Bitmap, or a mini program page
 * with a web page URL.
 */
package app.share

import android.graphics.Bitmap

/**
 * The shares that WechatShareUtils sends through the WeChat OpenSDK. Timeline methods post to the
 * feed, the Friend methods and the mini program to a chat.
 */
interface ShareService {
    fun shareUrlToTimeline(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)

    fun shareVideoToTimeline(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String)

    fun shareTextToTimeline(shareWxAppId: String, shareWxPackageName: String, shareContent: String)

    fun shareImageUrlToTimeline(shareWxAppId: String, shareWxPackageName: String, shareImageUrl: String)

    fun shareVideoToFriend(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String)

    fun shareTextToFriend(shareWxAppId: String, shareWxPackageName: String, shareContent: String)

    fun shareUrlToFriend(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)

    fun shareImageUrlToFriend(shareWxAppId: String, shareWxPackageName: String, shareImageUrl: String)

    fun shareBitmapToFriend(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap)

    fun shareBitmapToTimeline(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap)

    /**
     * miniProgramId and miniPath choose the program and its page. The tests read shareUrl back as
     * the mini program's web page URL.
     */
    fun shareMiniProgram(shareWxAppId: String, shareWxPackageName: String, miniProgramId: String, miniPath: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)
}
