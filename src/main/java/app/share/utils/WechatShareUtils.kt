/*
 * Builds WeChat share requests with the Tencent OpenSDK and sends them through
 * MyApplication.wxApi, for links, videos, text, downloaded images, in-memory bitmaps and mini
 * programs, to either a chat (WXSceneSession) or the timeline (WXSceneTimeline). Every public
 * method first checks that the app named by wxPackageName is installed and shows a toast if it is
 * not. If it is, the method stores the app id and package with saveWxConfig and then builds the
 * request. Except for the two text shares, the work runs in a GlobalScope coroutine: downloads and
 * JPEG compression run on Dispatchers.IO, and the message is assembled and sent on Main.
 * Thumbnails come from downloadThumbBytes or compressBitmap and are attached only when they are 1
 * to 32767 bytes long; otherwise the message goes out without one.
 */
package app.share.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import cn.zfzq.jcf.base.MyApplication

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.utils.WechatSp
import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.utils.JkPackageUtils
import com.xiangzi.libcommon.utils.JkToastUtils

import app.share.ShareService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL

object WechatShareUtils: ShareService{
    /**
     * Only the install check reads this field; the shareWxPackageName argument is stored by
     * saveWxConfig but is never used for the check. The field is public and mutable, so changing
     * it affects every later share.
     */
    var wxPackageName="com.tencent.mm"

    override fun shareUrlToTimeline(shareWxAppId:String,
                                    shareWxPackageName:String,
                                    shareTitle: String,
                                    shareContent: String,
                                    shareImageUrl: String,
                                    shareUrl:String
    ) {
        // When the package is missing, nothing is stored and no coroutine starts; the only effect
        // is the toast.
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            // GlobalScope is not tied to any screen, so the download and the send still happen
            // after the calling screen closes. The method itself returns before the request is
            // sent.
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    downloadThumbBytes(shareImageUrl)
                }

                val webpage = WXWebpageObject()
                webpage.webpageUrl = shareUrl

                val msg = WXMediaMessage(webpage)
                msg.title = shareTitle
                msg.description = shareContent

                // An empty array means the thumbnail failed, and 32767 is the largest size kept.
                // For example, a 40000-byte thumbnail is dropped and the link is shared without a
                // picture.
                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.message = msg
                // This makes a tag such as "webpage1234" from the current millisecond count, so
                // two requests of the same kind sent in different milliseconds get different
                // transactions.
                req.transaction = makeTimestampTag("webpage")
                req.scene = SendMessageToWX.Req.WXSceneTimeline
                // sendReq runs on the main thread, after the IO work above has finished.
                MyApplication.wxApi.sendReq(req)
            }
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Follows the same flow as shareUrlToTimeline, but the payload is a WXVideoObject that holds
     * only the video URL; no video data is downloaded.
     */
    override fun shareVideoToTimeline(shareWxAppId:String,
                                      shareWxPackageName:String,
                                      shareTitle: String,
                                      shareContent: String,
                                      shareThumbUrl: String,
                                      shareUrl:String
    ) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    downloadThumbBytes(shareThumbUrl)
                }
                val video= WXVideoObject()
                video.videoUrl=shareUrl

                val msg = WXMediaMessage(video)
                msg.title = shareTitle
                msg.description = shareContent

                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = makeTimestampTag("video")
                req.scene = SendMessageToWX.Req.WXSceneTimeline
                MyApplication.wxApi.sendReq(req)
            }
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Runs synchronously on the caller's thread with no coroutine, and no transaction tag is set
     * on the request.
     */
    override fun shareTextToTimeline(shareWxAppId:String,
                                     shareWxPackageName:String,
                                     shareContent: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            val textObj = WXTextObject()
            textObj.text = shareContent
            // The same string is used as both the text payload and the message description.
            val msg = WXMediaMessage()
            msg.mediaObject = textObj
            msg.description = shareContent
            val req = SendMessageToWX.Req()
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneTimeline
            MyApplication.wxApi.sendReq(req)
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Downloads the full image. That image becomes both the image payload and, after JPEG
     * compression, the thumbnail source.
     */
    override fun shareImageUrlToTimeline(shareWxAppId:String,
                                         shareWxPackageName:String,
                                         shareImageUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val data = withContext(Dispatchers.IO) {
                    downloadBitmap(shareImageUrl)
                }
                // If the download or decode fails, downloadBitmap returns null and the coroutine
                // stops without sending anything or showing any message to the user.
                if (data==null) return@launch

                val thumbData = withContext(Dispatchers.IO) {
                    // The thumbnail is the whole image at quality 25 with no scaling. A large
                    // photo can therefore exceed 32767 bytes, in which case it is left off by the
                    // size check below.
                    compressBitmap(data,false)
                }
                // String interpolation of a ByteArray prints its type and identity hash, not its
                // contents.
                Log.i("TAG", "协程测试:thumbData=${thumbData}")
                // The image object is built from the bitmap here, before the bitmap is recycled
                // below. This order is required because the bitmap cannot be used after recycle().
                val imgObj = WXImageObject(data)
                val wxMediaMessage = WXMediaMessage()
                if (thumbData.size in 1..32767) {
                    wxMediaMessage.thumbData = thumbData
                }
                wxMediaMessage.mediaObject = imgObj
                val req = SendMessageToWX.Req()
                req.transaction = makeTimestampTag("img")
                if (!data.isRecycled) {
                    data.recycle()
                }
                req.message = wxMediaMessage
                req.scene = SendMessageToWX.Req.WXSceneTimeline
                MyApplication.wxApi.sendReq(req)
            }
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Same as shareVideoToTimeline except that the request targets a chat.
     */
    override fun shareVideoToFriend(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    downloadThumbBytes(shareThumbUrl)
                }
                val video= WXVideoObject()
                video.videoUrl=shareUrl

                val msg = WXMediaMessage(video)
                msg.title = shareTitle
                msg.description = shareContent

                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = makeTimestampTag("video")
                req.scene = SendMessageToWX.Req.WXSceneSession
                MyApplication.wxApi.sendReq(req)
            }
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Same as shareTextToTimeline except that the request targets a chat.
     */
    override fun shareTextToFriend(
            shareWxAppId: String,
            shareWxPackageName: String,
            shareContent: String
    ) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            val textObj = WXTextObject()
            textObj.text = shareContent
            val msg = WXMediaMessage()
            msg.mediaObject = textObj
            msg.description = shareContent
            val req = SendMessageToWX.Req()
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneSession
            MyApplication.wxApi.sendReq(req)
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    override fun shareUrlToFriend(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    downloadThumbBytes(shareImageUrl)
                }

                val webpage = WXWebpageObject()
                webpage.webpageUrl = shareUrl

                val msg = WXMediaMessage(webpage)
                msg.title = shareTitle
                msg.description = shareContent

                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = makeTimestampTag("webpage")
                req.scene = SendMessageToWX.Req.WXSceneSession
                MyApplication.wxApi.sendReq(req)
            }
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Same as shareImageUrlToTimeline except that the request targets a chat.
     */
    override fun shareImageUrlToFriend(
            shareWxAppId: String,
            shareWxPackageName: String,
            shareImageUrl: String
    ) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val data = withContext(Dispatchers.IO) {
                    downloadBitmap(shareImageUrl)
                }
                if (data==null) return@launch

                val thumbData = withContext(Dispatchers.IO) {
                    compressBitmap(data,false)
                }
                Log.i("TAG", "协程测试:thumbData=${thumbData}")
                val imgObj = WXImageObject(data)
                val wxMediaMessage = WXMediaMessage()
                if (thumbData.size in 1..32767) {
                    wxMediaMessage.thumbData = thumbData
                }
                wxMediaMessage.mediaObject = imgObj
                val req = SendMessageToWX.Req()
                req.transaction = makeTimestampTag("img")
                if (!data.isRecycled) {
                    data.recycle()
                }
                req.message = wxMediaMessage
                req.scene = SendMessageToWX.Req.WXSceneSession
                MyApplication.wxApi.sendReq(req)
            }
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * The bitmap passed in belongs to the caller, but this method recycles it after building the
     * image object. Callers must not draw or reuse the bitmap after calling this.
     */
    override fun shareBitmapToFriend(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            // This catch only covers saveWxConfig and the launch call itself. Exceptions thrown
            // inside the coroutine body are not delivered here.
            try{
                saveWxConfig(shareWxAppId,shareWxPackageName)
                GlobalScope.launch(Dispatchers.Main) {
                    val thumbData = withContext(Dispatchers.IO) {
                        compressBitmap(bitmap,false)
                    }
                    Log.i("TAG", "协程测试:thumbData=${thumbData}")
                    val imgObj = WXImageObject(bitmap)
                    val wxMediaMessage = WXMediaMessage()
                    if (thumbData.size in 1..32767) {
                        wxMediaMessage.thumbData = thumbData
                    }
                    wxMediaMessage.mediaObject = imgObj
                    val req = SendMessageToWX.Req()
                    req.transaction = makeTimestampTag("img")
                    // The caller's bitmap is recycled here, after compressBitmap and WXImageObject
                    // have already read it.
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    req.message = wxMediaMessage
                    req.scene = SendMessageToWX.Req.WXSceneSession
                    MyApplication.wxApi.sendReq(req)
                }
            }catch (e:Exception){
                JkToastUtils.showCenterToast("分享失败:${e.message}")
            }

        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Same as shareBitmapToFriend except that the request targets the timeline, with the same
     * ownership rule for the caller's bitmap.
     */
    override fun shareBitmapToTimeline(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            try {
                saveWxConfig(shareWxAppId,shareWxPackageName)
                GlobalScope.launch(Dispatchers.Main) {
                    val thumbData = withContext(Dispatchers.IO) {
                        compressBitmap(bitmap,false)
                    }
                    Log.i("TAG", "协程测试:thumbData=${thumbData}")
                    val imgObj = WXImageObject(bitmap)
                    val wxMediaMessage = WXMediaMessage()
                    if (thumbData.size in 1..32767) {
                        wxMediaMessage.thumbData = thumbData
                    }
                    wxMediaMessage.mediaObject = imgObj
                    val req = SendMessageToWX.Req()
                    req.transaction = makeTimestampTag("img")
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    req.message = wxMediaMessage
                    req.scene = SendMessageToWX.Req.WXSceneTimeline
                    MyApplication.wxApi.sendReq(req)
                }
            }catch (e:Exception){
                JkToastUtils.showCenterToast("分享失败:${e.message}")
            }
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Downloads the thumbnail the same way as the link shares and always sends to a chat.
     * miniProgramId becomes the object's userName and miniPath becomes its path.
     */
    override fun shareMiniProgram(shareWxAppId: String, shareWxPackageName: String, miniProgramId: String, miniPath: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String) {
        if (JkPackageUtils.checkApkExits(wxPackageName)) {
            saveWxConfig(shareWxAppId,shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    downloadThumbBytes(shareImageUrl)
                }

                val miniProgram = WXMiniProgramObject()

                miniProgram.webpageUrl = shareUrl
                // The mini program type is fixed to the release constant, so every share opens the
                // release build.
                miniProgram.miniprogramType= WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
                miniProgram.userName=miniProgramId
                miniProgram.path=miniPath


                val msg = WXMediaMessage(miniProgram)

                msg.title = shareTitle
                msg.description = shareContent

                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = makeTimestampTag("miniProgram")
                req.scene = SendMessageToWX.Req.WXSceneSession
                MyApplication.wxApi.sendReq(req)
            }
        }else{
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Runs before every send, so the app id and package given to the most recent share are the
     * values stored when its request goes out.
     */
    private fun saveWxConfig(shareWxAppId:String,
                             shareWxPackageName:String){
        WechatSp.with(AppGlobals.application).putWxAppIdValue(shareWxAppId)
        WechatSp.with(AppGlobals.application).putWxAppPkgValue(shareWxPackageName)
    }

    /**
     * Returns null on any exception (bad URL, network failure) and also when BitmapFactory cannot
     * decode the stream. Callers have to handle null.
     */
    private fun downloadBitmap(imageUrl: String): Bitmap? {
        var input: InputStream? = null
        try {
            val url = URL(imageUrl)
            input = url.openConnection().getInputStream()
            return BitmapFactory.decodeStream(input)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The finally block closes the stream whether decoding succeeded or threw.
            input?.close()
        }
        return null
    }

    /**
     * Always returns an array, never null: either a JPEG under 32768 bytes or an empty array when
     * downloading, decoding or shrinking fails. A decode that yields null ends up as an empty
     * array through one of the catch blocks.
     */
    private fun downloadThumbBytes(imageUrl: String): ByteArray {
        var input: InputStream? = null
        try {
            val url = URL(imageUrl)
            // The first compressBitmap call uses recycle=true, which frees the decoded bitmap. For
            // that reason, the fallback below downloads the image a second time instead of reusing
            // it.
            input = url.openConnection().getInputStream()
            //这里拿到的是原图
            val bitmap = BitmapFactory.decodeStream(input)
            //这里拿到的是压缩的图
            val bytes = compressBitmap(bitmap,true)
            // 32768 is the limit here, matching the 1..32767 check in the callers. For example, a
            // 20000-byte result is returned as it is.
            if (bytes.size<32768)
                return bytes
            else {
                //如果图片超大了 就去取原图来截
                val data = downloadBitmap(imageUrl)
                Log.i("TAG", "分享微信1::超大了--> ${data}")
                // If the second download fails, the let block is skipped and control reaches the
                // final empty-array return.
                data?.let {
                    //这里拿到的是剪切后的图
                    val croppedBytes = cropAndCompressBitmap(data, true)
                    // The cropped JPEG can still reach 32768 bytes or more when the quality loop
                    // stops at its floor. In that case no thumbnail is produced.
                    if (croppedBytes.size >= 32768) {
                        //图太大了
                        return ByteArray(0)
                    }

                    return croppedBytes
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            input?.close()
        }
        // This is reached when the second download returns null or when any exception is caught
        // above.
        return ByteArray(0)
    }

    /**
     * 剪切中心 200x200 区域并压缩
     */
    private fun cropAndCompressBitmap(result: Bitmap,recycle:Boolean): ByteArray {
        // Any exception, including one from createBitmap, is turned into an empty array, which
        // callers treat as no thumbnail.
        return try {
            val out = ByteArrayOutputStream()
            // Takes the 200x200 square at the image centre. For a 1000x800 image, it starts at
            // (400, 300). If either side is under 200 pixels, an offset goes negative,
            // createBitmap throws, and the result is an empty array.
            val bmp: Bitmap = Bitmap.createBitmap(result, result.width / 2 - 100, result.height / 2 - 100, 200, 200, null, false)
            //图片质量从100开始，每次递减10，直到图片不超过32768字节或质量降到10
            var quality = 100
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // Each pass compresses at the current quality and only afterwards lowers it. The loop
            // ends as soon as the output is at most 32768 bytes or quality reaches 10, and the
            // output of the last pass is kept even if it is still over the limit.
            while (out.toByteArray().size > 32768 && quality != 10) {
                // The stream must be reset before recompressing; without this, the JPEG from each
                // pass would be appended to the previous one.
                out.reset()
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
                quality -= 10
            }

            // With recycle=true, both the source and the crop are freed, so the caller must not
            // use the source afterwards.
            if (recycle) result.recycle()
            if (recycle) bmp.recycle()
            val bmpData = out.toByteArray()
            try {
                out.close()
            } catch (e: Exception) {
            }
            bmpData
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    private fun compressBitmap(result: Bitmap,recycle:Boolean): ByteArray {
        // Compresses once at JPEG quality 25 at the original pixel size, so the byte count depends
        // on the image dimensions. If compress throws, for example on an already recycled bitmap,
        // the result is an empty array.
        return try {
            val out = ByteArrayOutputStream()
            //不缩放
            result.compress(Bitmap.CompressFormat.JPEG, 25, out)

            // Only downloadThumbBytes passes true. The share methods pass false because they still
            // need the bitmap for the WXImageObject.
            if (recycle) result.recycle()
            val bmpData = out.toByteArray()
            try {
                out.close()
            } catch (e: Exception) {
            }
            bmpData
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    /**
     * Adds System.currentTimeMillis() to the tag, so "img" with a millisecond count of 1234 gives
     * "img1234". Every caller in this object passes a non-null tag.
     */
    private fun makeTimestampTag(traceTag: String?): String {
        // A null tag yields only the millisecond digits.
        return if (null == traceTag) {
            System.currentTimeMillis().toString()
        } else traceTag + System.currentTimeMillis()
    }
}
