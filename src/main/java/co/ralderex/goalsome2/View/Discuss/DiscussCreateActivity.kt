/*
 * Runs the screen for composing a discussion post: body text, up to nine picked images and a
 * partition picked from a popup menu, all handed to DiscussService on submit. The medias list
 * drives the photo grid: picker results are appended and the whole grid is rebuilt, while a
 * removal deletes the list entry and the child view at the same index. That only works because
 * child order matches list order, with the add button always last. The partition label is read
 * from DiscussService.currentPartition and refreshed after a menu choice or a DiscussMessageEvent.
 */
package co.ralderex.goalsome2.View.Discuss

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.DiscussMessageEvent
import co.ralderex.goalsome2.Model.Service.DiscussService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.DraweeWithDeleteView
import co.ralderex.goalsome2.View.Common.ImageViewWithClickEffect
import co.ralderex.goalsome2.View.Common.UIHelper

import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing.model.entity.BaseMedia
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import com.stfalcon.frescoimageviewer.ImageViewer

import java.io.File

import kotlinx.android.synthetic.main.activity_discuss_create.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DiscussCreateActivity : BaseActivity(), DraweeWithDeleteView.OnDraweeImageRemoveListener, OnMenuItemClickListener<PowerMenuItem> {

    /**
     * Marks the image picker's result so onActivityResult can tell it apart from other results.
     */
    private val REQUEST_CODE = 1024
    /**
     * Caps the total number of attached images; the picker is only offered the slots still free.
     */
    private val MAX_COUNT = 9

    /**
     * Kept in the same order as the image views in photoLayout, which imageRemoved relies on.
     */
    private var medias: ArrayList<BaseMedia> = ArrayList()
    /**
     * Assigned only in openPartitionMenu; onItemClick is only fired by that menu, so it is set by
     * then.
     */
    private lateinit var partitionMenu: PowerMenu

    override fun onItemClick(position: Int, item: PowerMenuItem?) {
        DiscussService.onPartitionItemClick(this, position, item)
        // DiscussService handles the selection first, so the label refresh below reads the
        // partition it just set.
        partitionMenu.dismiss()
        configurePartition()
    }

    override fun onComplete() {
        doSubmit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discuss_create)
        // Views are wired before initData fills the grid and label.
        initView()
        initEvent()
        initData()
    }

    private fun initView() {
        navigationBar.configureTitle("发布帖子")
        navigationBar.showBackBtn()
        navigationBar.setOnBarButtonClickedListener(this)
        navigationBar.configureCompleteBtn("发布")
        navigationBar.configureCompleteText(ContextCompat.getColor(this, R.color.v2_watermelon), 13f, true)
    }

    private fun initData() {
        addToPhotoLayout(medias)
        configurePartition()
    }

    private fun initEvent() {
        partitionButton.setOnClickListener { openPartitionMenu() }
    }

    private fun configurePartition() {
        if (DiscussService.currentPartition != null) {
            partitionButton.text = DiscussService.currentPartition!!.name
        } else {
            partitionButton.text = "默认分区"
        }
    }

    private fun openPicker(maxCount: Int) {
        UIHelper.hideKeyboard(this)
        val config = BoxingConfig(BoxingConfig.Mode.MULTI_IMG)
                .withMediaPlaceHolderRes(R.color.grey)
                .withMaxCount(maxCount)
        Boxing.of(config).withIntent(this, BoxingActivity::class.java).start(this, REQUEST_CODE)
    }

    private fun doSubmit() {
        // Leading and trailing whitespace is dropped; the media list is passed as it stands.
        DiscussService.doSubmitDiscuss(this, contentInput.text.trim().toString(), medias)
    }

    // 增加图片的方法
    private fun addToPhotoLayout(medias: List<BaseMedia>) {
        photoLayout.removeAllViewsInLayout()
        // At density 2 on a 1080px-wide screen: sideMargin=40, padding=5, bottomPadding=20, and
        // photoWidth=(1080-80)/3=333 with integer division, so each cell is 333 wide and 343 tall.
        val sideMargin = BasicUiUtils.dip2px(this, 20F)
        val padding = BasicUiUtils.dip2px(this, 2.5F)
        val bottomPadding = BasicUiUtils.dip2px(this, 10F)
        val photoWidth = (BasicUiUtils.getDeviceWidth(this) - sideMargin * 2) / 3
        val layoutParams = LinearLayout.LayoutParams(photoWidth, photoWidth + padding * 2)
        for ((index, media) in medias.withIndex()) {
            val draweeItem = DraweeWithDeleteView(this)
            draweeItem.layoutParams = layoutParams
            draweeItem.setPadding(padding, 0, padding, bottomPadding)
            val path = Uri.fromFile(File(media.path)).toString()
            draweeItem.setImageURI(path)
            // imageTaped reads this tag as the viewer's start position.
            draweeItem.tag = index
            draweeItem.onDraweeImageRemoveListener = this
            photoLayout.addView(draweeItem)
        }
        // Always added after the images, so it stays the last child.
        val addButton = ImageViewWithClickEffect(this)
        addButton.layoutParams = layoutParams
        addButton.setPadding(padding, 0, padding, bottomPadding)
        addButton.scaleType = ImageView.ScaleType.FIT_XY
        addButton.setImageResource(R.drawable.ic_pick_photo)
        addButton.setOnClickListener {
            // For example, with 7 images attached the picker allows 2 more; with 9 it shows an
            // error instead.
            val maxCount = MAX_COUNT - this@DiscussCreateActivity.medias.size
            if (maxCount <= 0) {
                UIHelper.showError(this, "上传图片最多不能超过$MAX_COUNT" + "张")
            } else {
                openPicker(maxCount)
            }
        }
        photoLayout.addView(addButton)
    }

    override fun imageRemoved(uriString: String) {
        for ((i, m) in medias.withIndex()) {
            // Matches on the first media whose path appears in the view's URI string, then stops.
            if (uriString.contains(m.path)) {
                medias.remove(m)
                // Relies on view index i matching list index i.
                photoLayout.removeViewAt(i)
                // The thumbnails after it move up one place, and so do their viewer positions.
                for (j in i until medias.size) photoLayout.getChildAt(j).tag = j
                break
            }
        }
    }

    override fun imageTaped(uriString: String, imageView: DraweeWithDeleteView) {
        val urlList = ArrayList<String>()
        medias.forEach { m ->
            urlList.add("file://${m.path}")
        }
        // Opens the full-screen viewer over all attached images, starting at the tapped one.
        ImageViewer.Builder(this, urlList).setStartPosition(imageView.tag as Int).show()
    }

    private fun openPartitionMenu() {
        partitionMenu = UIHelper.getPowerMenu(this)
                .addItemList(DiscussService.powerMenuItemList)
                .setShowBackground(true)
                .setOnMenuItemClickListener(this)
                .build()
        partitionMenu.showAtCenter(window.decorView.rootView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result is ignored for every request code.
        if (resultCode == RESULT_CANCELED) return
        if (requestCode == REQUEST_CODE) {
            val newMedias = Boxing.getResult(data)
            // A null or empty result leaves the list and grid untouched; otherwise the new images
            // are appended and the grid is rebuilt.
            if (newMedias != null && newMedias.isNotEmpty()) {
                medias.addAll(newMedias)
                addToPhotoLayout(medias)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so events arrive only while the screen is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DiscussMessageEvent) {
        // Other event kinds are ignored here.
        if (event.isPartitionUpdated) {
            configurePartition()
        }
    }
}
