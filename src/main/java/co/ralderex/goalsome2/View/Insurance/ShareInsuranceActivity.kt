/*
 * Shows the image whose URL arrives in the "IMAGE_URL" intent extra and gives the user three
 * actions: close the screen, save the image to the device gallery, or pass it to InsuranceService
 * for sharing. onCreate reads the extra once. If the extra is missing it shows an error and closes
 * the activity. Otherwise it hands the same URL to initView for display and to initEvent for
 * wiring the back, save and share buttons. Saving fetches a bitmap through ImageUtils and shows an
 * error instead when no bitmap comes back.
 */
package co.ralderex.goalsome2.View.Insurance

import android.os.Bundle
import android.view.View
import co.ralderex.goalsome2.Model.Common.uiUtils.ImageUtils
import co.ralderex.goalsome2.Model.Service.InsuranceService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.UIHelper
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.android.synthetic.main.activity_share_insurance.*

class ShareInsuranceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        this.setFullscreen(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_insurance)
        val imgUrl = intent.getStringExtra("IMAGE_URL")

        // A null or empty extra ends the activity here, so initView and initEvent only ever
        // receive a non-empty URL.
        if (imgUrl.isNullOrEmpty()) {
            UIHelper.showError(this, "无法加载图片分享，请重试")
            this.finish()
            return
        }

        initView(imgUrl)
        initEvent(imgUrl)

    }

    private fun initView (imgUrl: String) {
        val postView = findViewById<SimpleDraweeView>(R.id.postView)
        postView.setImageURI(imgUrl)
    }

    private fun initEvent (imgUrl: String) {
        backBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        saveBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                UIHelper.showLoading(this@ShareInsuranceActivity)

                // The bitmap arrives through a callback and may be null. Only a non-null bitmap is
                // written to the gallery; null shows the not-yet-loaded error instead.
                ImageUtils.getFrescoBitmap(imgUrl) {
                    bitmap ->
                    bitmap?.let {
                        ImageUtils.saveImageToLocalGallery(this@ShareInsuranceActivity, bitmap)
                    } ?: run {
                        UIHelper.showError(this@ShareInsuranceActivity, "图片尚未加载完成")
                    }
                }
            }
        })

        shareBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                InsuranceService.shareImage(this@ShareInsuranceActivity, imgUrl)
            }
        })
    }
}
