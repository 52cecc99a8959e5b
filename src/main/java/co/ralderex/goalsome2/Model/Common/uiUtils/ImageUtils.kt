package co.ralderex.goalsome2.Model.Common.uiUtils

import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Size

import co.ralderex.goalsome2.View.Common.UIHelper

import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.io.File
import java.net.URLConnection

object ImageUtils {

    /**
     * Width and height carried in an uploaded photo's URL, e.g. "...png?imageInfo/w/640/h/480".
     */
    private val SIZE_IN_URL = Regex("/w/(\\d+)/h/(\\d+)")

    /**
     * Suffix that asks the image server for a thumbnail of at most this width.
     */
    private const val THUMB_SUFFIX = "imageView2/2/w/400"

    /**
     * Multipart body with the file as its one part, for the upload endpoints; null when the path
     * names no readable file. A "file://" prefix is allowed.
     */
    fun imagePathToRequestBody(path: String): RequestBody? {
        val file = File(path.removePrefix("file://"))
        if (!file.isFile || !file.canRead()) return null
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "image/jpeg"
        return MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, RequestBody.create(MediaType.parse(type), file))
                .build()
    }

    /**
     * Display size of a single photo: its longer side becomes max and the shorter keeps the
     * ratio. A URL without a size gives a max by max square.
     */
    fun getScaledSize(url: String, max: Int): Size {
        val match = SIZE_IN_URL.find(url) ?: return Size(max, max)
        val width = match.groupValues[1].toInt()
        val height = match.groupValues[2].toInt()
        if (width <= 0 || height <= 0) return Size(max, max)
        return if (width >= height) {
            Size(max, Math.max(1, max * height / width))
        } else {
            Size(Math.max(1, max * width / height), max)
        }
    }

    /**
     * Web photos get the thumbnail suffix; local paths are returned as they are.
     */
    fun getThumbUrl(url: String): String {
        if (!url.startsWith("http")) return url
        return url + (if (url.contains("?")) "&" else "?") + THUMB_SUFFIX
    }

    /**
     * The stored URLs are the full-size photos, so the viewer gets them unchanged.
     */
    fun getOriginalUrlList(urls: List<String>): List<String> {
        return ArrayList(urls)
    }

    /**
     * Decodes the image through Fresco's pipeline (from its cache when the image was shown) and
     * calls completion on the main thread with a copy of the bitmap, or null on failure.
     */
    fun getFrescoBitmap(url: String, completion: (Bitmap?) -> Unit) {
        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url), null)
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                // The pipeline recycles its bitmap after this call, so the caller gets a copy.
                completion(bitmap?.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, false) })
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                completion(null)
            }
        }, UiThreadImmediateExecutorService.getInstance())
    }

    fun saveImageToLocalGallery(context: Context, bitmap: Bitmap) {
        @Suppress("DEPRECATION")
        val uri = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "goalsome_" + System.currentTimeMillis(), "")
        if (uri != null) {
            UIHelper.showSuccess(context, "已保存到相册")
        } else {
            UIHelper.showError(context, "保存失败")
        }
    }
}
