/*
 * Builds the current user's profile screen: avatar, name, level, principle text, an insurance
 * entry, a notification badge and a two-page pager kept in step with a tab bar. The constructor
 * inflates the layout, then runs initView, initEvent and initData in that order. initData runs
 * again whenever a UserMessageEvent reports changed user info while the view is attached. Tapping
 * an avatar whose URL contains "default" starts a pick-then-crop flow through Boxing and UCrop
 * that ends in onCropFinish; any other avatar opens in a full-screen viewer.
 */
package co.ralderex.goalsome2.View.Mine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.UserMessageEvent
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.bilibili.boxing.Boxing
import com.bilibili.boxing.BoxingCrop
import com.bilibili.boxing.loader.IBoxingCrop
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing.model.config.BoxingCropOption
import com.bilibili.boxing.utils.BoxingFileHelper
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.stfalcon.frescoimageviewer.ImageViewer
import com.yalantis.ucrop.UCrop

import java.util.ArrayList
import java.util.Locale

import kotlinx.android.synthetic.main.view_main_mine.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import q.rorbin.badgeview.QBadgeView

class MainMineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), MainMineTabView.OnMainMineTabSelectedListener, ViewPager.OnPageChangeListener, IBoxingCrop {
    private val badgeView: QBadgeView
    /**
     * Request code handed to Boxing when the picker starts, so that picker result can be matched
     * to this launch.
     */
    private val REQUEST_CODE = 1024
    private lateinit var adapter: MainMineViewAdapter

    /**
     * badgeView is created before initView, which binds it to the notification button, and before
     * initData, which sets its count through configure.
     */
    init {
        inflate(context, R.layout.view_main_mine, this)
        this.badgeView = QBadgeView(context)
        this.initView()
        this.initEvent()
        this.initData()
    }

    /**
     * PROJECT moves the pager to page 0; every other tab moves it to page 1, both with smooth
     * scrolling.
     */
    override fun onMainMineTabSelected(tab: MainMineTabView.TAB_TAG) {
        when (tab) {
            MainMineTabView.TAB_TAG.PROJECT -> {
                this.mineViewPager.setCurrentItem(0, true)
                return
            }
            else -> {}
        }
        this.mineViewPager.setCurrentItem(1, true)
    }

    private fun initView() {
        this.mineViewPager.setOnPageChangeListener(this)
        this.adapter = MainMineViewAdapter(2)
        this.mineViewPager.setAdapter(this.adapter)
        this.mainMineTabView.onMainMineTabSelectedListener = this

        this.badgeView.bindTarget(this.notifyBtn)
                .setShowShadow(false)
                .setBadgeBackgroundColor(ContextCompat.getColor(this.context, R.color.red))
                .setGravityOffset(-1f, -1f, true)
                .setBadgeTextSize(9f, true)
        this.badgeView.setBadgeGravity(Gravity.END or Gravity.TOP)

        UIHelper.addTouchEffect(jobView)
    }

    /**
     * Shows the unread count on the badge, e.g. 5 gives the text "5"; zero or a negative count
     * hides the badge rather than showing 0.
     */
    fun configure(badgeNumber: Int) {
        if (badgeNumber > 0) {
            this.badgeView.setBadgeText(badgeNumber.toString())
            this.badgeView.visibility = View.VISIBLE
        } else {
            this.badgeView.visibility = View.GONE
        }
    }

    fun viewDidVisible() {
        this.mineViewPager.lazyLoaded()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * The reverse of onMainMineTabSelected: a swipe to page 0 marks PROJECT and any other page
     * marks BAO, so the tab bar follows the pager.
     */
    override fun onPageSelected(position: Int) {
        if (position == 0) {
            this.mainMineTabView.switchTabStatusOnly(MainMineTabView.TAB_TAG.PROJECT)
        } else {
            this.mainMineTabView.switchTabStatusOnly(MainMineTabView.TAB_TAG.BAO)
        }
    }

    private fun initEvent() {
        this.notifyBtn.setOnClickListener { PageHelper.openAllNotificationView(this.context) }
        this.settingBtn.setOnClickListener { PageHelper.openSetting(this.context) }
        this.faceView.setOnClickListener {
            val user = UserUtils.getCurrent()!!
            val faceUrl = user.faceUrl
            // A URL containing "default" counts as no custom avatar yet, so the tap lets the user
            // pick one; otherwise the existing avatar is shown full screen.
            if (faceUrl.contains("default")) {
                BoxingCrop.getInstance().init(this)    //UCrop框架需要
                this.doPickImage()
            } else {
                val images = ArrayList<String>()
                images.add(faceUrl)
                ImageViewer.Builder(this.context, images)
                        .setStartPosition(0)
                        .show()
            }
        }
        this.jobView.setOnClickListener { PageHelper.openPrincipleInputView(this.context) }
    }

    /**
     * Registration follows attach and detach, so events arrive only while the view is in a window
     * and the bus lets go of it once it leaves.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because initData writes to views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UserMessageEvent) {
        if (event.isUserInfoChanged) {
            this.initData()
        }
    }

    /**
     * With no current user the profile fields keep their previous contents, but the notification
     * badge is still refreshed at the end.
     */
    private fun initData() {
        val user = UserUtils.getCurrent()
        if (user != null) {
            this.faceView.setImageURI(user.faceUrl)
            this.usernameLabel.text = user.username
            this.levelView.text = user.level

            // An empty principle shows fixed prompt text in its place.
            if (user.principle.isEmpty()) {
                jobView.text = "点击设置签名"
            } else {
                jobView.text = user.principle
            }

            if (user.isInsuranceUser) {
                this.insuranceView.visibility = View.VISIBLE
                this.insuranceView.setOnClickListener {
                    PageHelper.openInsuranceRank(this@MainMineView.context)
                }
            } else {
                this.insuranceView.visibility = View.GONE
            }
        }
        this.configure(NotificationService.getUnReadCountWithOutTeamMessage())
    }


    //---- 启动boxing
    private fun doPickImage() {
        // Target file for the cropped image: the Boxing cache directory plus a name taken from the
        // current millisecond time, e.g. 1234 gives "1234.png", so each pick writes a new file.
        val uri = Uri.Builder()
                .scheme("file")
                .appendPath(BoxingFileHelper.getCacheDir(context))
                .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis()))
                .build()
        val cropOption = BoxingCropOption(uri)
        val config = BoxingConfig(BoxingConfig.Mode.SINGLE_IMG).withMediaPlaceHolderRes(R.color.grey).withCropOption(cropOption)
        // The context is cast to Activity because the picker is started for a result, which comes
        // back under REQUEST_CODE.
        Boxing.of(config).withIntent(this.context, BoxingActivity::class.java).start(this.context as Activity, REQUEST_CODE)
    }

    /**
     * Called by Boxing after an image is picked: wraps the picked path as a file URI and opens
     * UCrop with a 1:1 aspect, PNG output and the size limits from cropConfig, writing to the
     * destination built in doPickImage.
     */
    override fun onStartCrop(context: Context, fragment: Fragment, cropConfig: BoxingCropOption, path: String, requestCode: Int) {
        val uri = Uri.Builder()
                .scheme("file")
                .appendPath(path)
                .build()

        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.PNG)
        options.withMaxResultSize(cropConfig.maxWidth, cropConfig.maxHeight)
        options.withAspectRatio(1f, 1f)
        options.setHideBottomControls(true)
        UCrop.of(uri, cropConfig.destination).withOptions(options).start(context, fragment, requestCode)
    }

    /**
     * Returns the cropped image URI, or null when there is no data or UCrop reports an error; only
     * a non-null result updates the avatar and is passed to UserService.settingFaceView.
     */
    override fun onCropFinish(resultCode: Int, data: Intent?): Uri? {
        val uri = if (data == null) {
            null
        } else {
            val error = UCrop.getError(data)
            if (error == null) {
                UCrop.getOutput(data)
            } else {
                null
            }
        }
        if (uri != null) {
            this.faceView.setImageURI("file://" + uri.path)
            UserService.settingFaceView(this.context, uri.path)
        }
        return uri
    }
}
