/*
 * Shares plain text, or an image with text, to social platforms through the Umeng share SDK.
 * initPlatform registers app keys for WeChat and Sina Weibo in PlatformConfig. shareText and
 * shareImage open a share board listing WeChat, WeChat Moments and Sina Weibo. Tapping an entry
 * runs the optional start callback and then builds a second ShareAction for the chosen platform.
 * Every share action in this object reports to the one shared listener.
 */
package co.ralderex.goalsome2.Model.Service

import android.app.Activity
import android.content.Context
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage

object ShareService {

    private var SINA_APP_ID = "YOUR_SINA_APP_ID"

    /**
     * One listener instance is reused by all share actions, so changing it changes how every share
     * reports its start, result, error or cancel.
     */
    private val shareCompeleteCallback = object : UMShareListener {
        override fun onStart(p0: SHARE_MEDIA?) {
        }

        override fun onResult(p0: SHARE_MEDIA?) {
        }

        override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
        }

        override fun onCancel(p0: SHARE_MEDIA?) {
        }

    }

    fun initPlatform() {
        PlatformConfig.setWeixin(WeixinService.APP_ID, "abc123")
        PlatformConfig.setSinaWeibo(SINA_APP_ID, "abc123","abc123")

    }

    /**
     * Sends text straight to WeChat without showing the share board.
     */
    fun shareTextByWX(context: Activity, text: String) {

        ShareAction(context)
                .setPlatform(SHARE_MEDIA.WEIXIN)
                .withText(text)
                .setCallback(shareCompeleteCallback)
                .share()
    }

    fun shareText(context: Context, text: String, startCallback: (() -> Unit)? = null) {

        // The cast throws ClassCastException when context is not an Activity, since ShareAction is
        // built from an Activity.
        val share = ShareAction(context as Activity)
        share.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA)

        share.setShareboardclickCallback { snsPlatform, platform ->
            if (startCallback != null) {
                startCallback()
            }
            // The board's action only lists platforms; a fresh ShareAction carries the text to the
            // platform that was tapped.
            ShareAction(context)
                    .setPlatform(platform!!)
                    .withText(text)
                    .setCallback(shareCompeleteCallback)
                    .share()
        }

        share.open()
    }

    fun shareImage(context: Context, imageUrl: String, text: String, startCallback: (() -> Unit)? = null) {

        val share = ShareAction(context as Activity)
        share.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA)

        share.setShareboardclickCallback { snsPlatform, platform ->
            if (startCallback != null) {
                startCallback()
            }

            val umImage = UMImage(context,imageUrl)
            // The same URL is used for both the full image and its thumbnail.
            umImage.setThumb(UMImage(context,imageUrl))

            ShareAction(context)
                    .setPlatform(platform!!)
                    .withText(text)
                    .withMedia(umImage)
                    .setCallback(shareCompeleteCallback)
                    .share()
        }

        share.open()
    }
}
