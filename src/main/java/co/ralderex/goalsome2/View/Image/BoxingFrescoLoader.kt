/*
 * Shows local image files in Boxing's picker: both display calls go through one method. For a
 * SimpleDraweeView it builds a Fresco request for the file, resized when both sides are positive,
 * and reports to the callback once the final image is set or loading fails. Any other ImageView
 * gets the file decoded on the calling thread with a power-of-two sample size.
 */
package co.ralderex.goalsome2.View.Image

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.net.Uri
import android.widget.ImageView

import com.bilibili.boxing.loader.IBoxingCallback
import com.bilibili.boxing.loader.IBoxingMediaLoader
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.drawee.view.SimpleDraweeView

import java.io.File

/**
 * The image loader given to Boxing. Creating it initialises Fresco once, before any
 * SimpleDraweeView is made; the pipeline runs on Java memory and transcoders only, so no native
 * library has to be loaded.
 */
class BoxingFrescoLoader(context: Context) : IBoxingMediaLoader {

    init {
        // A second loader reuses the pipeline the first one set up instead of initialising again.
        if (!Fresco.hasBeenInitialized()) {
            val configBuilder = ImagePipelineConfig.newBuilder(context.applicationContext)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            configBuilder.experiment().setNativeCodeDisabled(true)
            Fresco.initialize(context.applicationContext, configBuilder.build(), null, false)
        }
    }

    override fun displayThumbnail(img: ImageView, absPath: String, width: Int, height: Int) {
        // Thumbnails pass no callback, so their load errors go unreported.
        display(img, absPath, width, height, null)
    }

    override fun displayRaw(img: ImageView, absPath: String, width: Int, height: Int, callback: IBoxingCallback?) {
        display(img, absPath, width, height, callback)
    }

    private fun display(img: ImageView, absPath: String, width: Int, height: Int, callback: IBoxingCallback?) {
        if (img is SimpleDraweeView) {
            val requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(File(absPath)))
            // A zero or negative side means the image is loaded at full size.
            if (width > 0 && height > 0) {
                requestBuilder.setResizeOptions(ResizeOptions(width, height))
            }
            // Passing the old controller lets Fresco reuse it when the same view is shown again,
            // as in a recycled grid cell.
            img.controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(img.controller)
                    .setImageRequest(requestBuilder.build())
                    .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                            callback?.onSuccess()
                        }

                        override fun onFailure(id: String?, throwable: Throwable?) {
                            // Fresco may report no throwable; a path-naming error takes its place,
                            // so onFail always gets one.
                            callback?.onFail(throwable ?: IllegalStateException("cannot load $absPath"))
                        }
                    })
                    .build()
            return
        }

        // A plain ImageView: decode the file, sampled down to about the requested size.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This pass reads only the image size into outWidth and outHeight, with no pixels
        // allocated. An unreadable file leaves them -1, so the loop below stops at 1.
        BitmapFactory.decodeFile(absPath, options)
        var sampleSize = 1
        if (width > 0 && height > 0) {
            // Doubles while both sides would stay at least the requested size: a 4000x3000 file
            // for 1000x750 gives 2, then 4 (1000x750), and stops at 8, so it decodes at 1000x750.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(absPath, options)
        // Null when the file is missing or is not an image.
        if (bitmap == null) {
            callback?.onFail(IllegalStateException("cannot decode $absPath"))
        } else {
            img.setImageBitmap(bitmap)
            callback?.onSuccess()
        }
    }
}
