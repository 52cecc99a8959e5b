/*
 * Lets the user write a check-in post for one project, attach up to nine local images, and pause
 * or resume the project's working timer. The project is looked up from the "cloudId" intent extra.
 * Setup then restores any saved draft and starts a per-second autosave of the text and image
 * paths. The medias list is the shared state: the picker appends to it, thumbnails are rebuilt
 * from it in the same order, deletions remove from it, and both drafts and the submit call read
 * it. A successful submit stops every timer, clears the draft, refreshes project, user and
 * notification data, and closes the screen.
 */
package co.ralderex.goalsome2.View.Tweet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.Model.Service.TeamService
import co.ralderex.goalsome2.Model.Service.TweetService
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.DraweeWithDeleteView
import co.ralderex.goalsome2.View.Common.KeyboardDistanceManager
import co.ralderex.goalsome2.View.Common.UIHelper

import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.stfalcon.frescoimageviewer.ImageViewer

import kotlinx.android.synthetic.main.activity_tweet_create.*

import java.io.File
import java.util.Timer
import java.util.TimerTask

class TweetCreateActivity : BaseActivity(), DraweeWithDeleteView.OnDraweeImageRemoveListener {
    /**
     * Assigned only in onCreate when the lookup succeeds, so initView and initEvent must run after
     * it; every later read relies on that.
     */
    lateinit var project: Project

    /**
     * Request code for the image picker, matched again in onActivityResult.
     */
    private val REQUEST_CODE = 0x400
    private val MAX_COUNT = 9
    /**
     * Absolute file paths of the attached images; index i matches child i of photoLayout.
     */
    private var medias = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tweet_create)

        // A missing extra reads as 0; if no project matches, the screen shows an error and
        // finishes without building its views or timers.
        val cloudId = intent.getLongExtra("cloudId", 0)
        val project = ProjectService.getByCloudId(cloudId)
        if (project != null) {
            this.project = project
            this.initView()
            this.initEvent()
        } else {
            UIHelper.showError(this, "必须指定项目")
            finish()
        }
    }

    private fun initEvent() {
        this.pauseBtn.setOnClickListener{
            // Asks for the opposite of the current state; on success the returned project's
            // working fields are copied into the held instance, then the button icon and ticker
            // are reconfigured.
            ProjectService.toggleProjectStatus(this, project, !project.isWorking) { success, project ->
                if (success) {
                    if (project != null) {
                        // 要同步到project
                        ProjectUtils.copyWorkingStatus(project, this.project)
                        ProjectService.notifyLocalChanged()
                    }
                    this.configureWorkingStatus()
                }
            }
        }

        this.cancelBtn.setOnClickListener {
            // Leaving via cancel saves the trimmed text and current images as a draft before
            // closing.
            ProjectService.saveDraft(this.project.cloudId, this.contentInput.text.trim().toString(), this.medias)
            finish()
        }

        this.uploadBtn.setOnClickListener {
            // Remaining slots: with 4 images attached, the picker may return up to 5; with 9
            // attached, an error is shown instead.
            val maxCount = MAX_COUNT - this.medias.size
            if (maxCount <= 0) {
                UIHelper.showError(this, "上传图片最多不能超过" + MAX_COUNT + "张")
            } else {
                openPicker(maxCount)
            }
        }

        this.submitBtn.setOnClickListener {
            this.doSubmit()
        }

        this.contentInput.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text of only spaces trims to length 0, so submit stays disabled until there is
                // real content.
                this@TweetCreateActivity.submitBtn.isEnabled = this@TweetCreateActivity.contentInput.text.trim().length >= 1
            }

        })

        // Saves the draft immediately and then every 1000 ms on the timer's own thread, until
        // stopAutoTimer cancels it.
        autoDraftTimer.scheduleAtFixedRate(this.getAutoDraftTimerTask(), 0, 1000)

        UIHelper.openKeyboard(this, this.contentInput)
    }

    /**
     * Created on the main thread, so tasks posted here update the label on the UI thread even
     * though the Timer fires elsewhere.
     */
    val timerHandler = Handler()
    /**
     * Replaced rather than reused because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private var timer = Timer()

    private fun getTimerTask():TimerTask{
        return object : TimerTask(){
            override fun run() {
                this@TweetCreateActivity.timerHandler.post {
                    refreshTimer()
                }
            }
        }
    }

    /**
     * Never replaced; once cancelled, no further autosaves happen for this screen.
     */
    private val autoDraftTimer = Timer()
    private fun getAutoDraftTimerTask():TimerTask{
        return object : TimerTask(){
            override fun run() {
                // Posted like the ticker, so the input and the image list are read on the UI thread.
                this@TweetCreateActivity.timerHandler.post {
                    ProjectService.saveDraft(this@TweetCreateActivity.project.cloudId, this@TweetCreateActivity.contentInput.text.trim().toString(), this@TweetCreateActivity.medias)
                }
            }
        }
    }

    internal fun refreshTimer(){
        // When the project is paused, the label keeps the last value it showed.
        if(this.project.isWorking){
            this.spendTimeLabel.text = ProjectUtils.formatSpentTime(this.project)
        }
    }

    internal fun configureWorkingStatus(){
        // Cancelling first means repeated toggles never leave two tickers running at once.
        this.timer.cancel()
        if(this.project.isWorking){
            this.pauseBtn.setImageResource(R.drawable.bgr_tweet_pause)
            this.timer = Timer()
            this.timer.scheduleAtFixedRate(this.getTimerTask(), 0, 1000)
        }else{
            this.pauseBtn.setImageResource(R.drawable.bgr_tweet_start)
        }
    }

    private fun initView() {
        this.titleLabel.text = "打卡"
        this.spendTimeLabel.text = ProjectUtils.formatSpentTime(this.project)
        this.configureWorkingStatus()
        // Starts disabled and is only enabled if a restored draft has non-blank text.
        this.submitBtn.isEnabled = false

        // 加载草稿
        val draft = ProjectService.loadDraft(this.project.cloudId)
        if (draft != null) {
            // An empty draft text leaves the input untouched, so the hint set below stays visible.
            if (draft.content != null && draft.content.isNotEmpty()) {
                this.contentInput.setText(draft.content)
                this.submitBtn.isEnabled = this.contentInput.text.trim().length >= 1
            }
            if (draft.medias != null) {
                if (draft.medias.size > 0) {
                    for (m in draft.medias) {
                        this.medias.add(m)
                    }
                    // Restored paths are appended to medias first, so thumbnails and list start
                    // out in the same order.
                    this.addToPhotoLayout(this.medias)
                }

            }
        }

        val todayZeroTimestamp = DateUtils.getInstance().todayGSZeroTimestamp()
        // If the next check time falls on or after today's start, the hint shows the streak count;
        // otherwise it shows the project name.
        if(this.project.nextCheckTime >= todayZeroTimestamp){
            this.contentInput.hint = "记录点什么 \n\n提示: ${this.project.name} 已经连续执行了${this.project.currentContinueCheckTimes}次"
        }else{
            this.contentInput.hint = "记录点什么 \n\n项目名: ${this.project.name}"
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops both timers so no autosave or label refresh runs after the activity is gone.
        this.stopAutoTimer()
    }

    private fun stopAutoTimer() {
        this.timer.cancel()
        this.autoDraftTimer.cancel()
        // Drops a tick or an autosave already posted, which would otherwise still run.
        this.timerHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()

        // Created here and released in onPause, so the two calls always come in pairs.
        KeyboardDistanceManager.newInstance(this)
    }

    override fun onPause() {
        super.onPause()
        KeyboardDistanceManager.deInit()
    }

    private fun doSubmit() {
        // Timers are stopped before the draft is cleared; otherwise a pending autosave could write
        // the draft back right after clearing.
        TweetService.doSubmitTweet(this, this.contentInput.text.trim().toString(), this.project.cloudId, this.medias) { tweet ->
            this.stopAutoTimer()
            // 关闭项目
            this.project.isWorking = false
            // 隐藏通知
            NotificationService.hideWorkingProjectNotification(this, this.project)
            // 删除草稿
            ProjectService.clearDraft(this.project.cloudId)
            // 重新同步项目
            ProjectService.notifyRedownloadToday()
            // 更新用户信息
            UserService.refreshMyInfo(this)

            // Unread notifications are only fetched for projects that belong to a team.
            if (TeamService.isProjectInTeam(project)) {
                // 下载团队新的通知
                NotificationService.downloadUnReadNotificationsASAP(this, 1.0)
            }

            // The screen is closed before listeners are told about the new post.
            this.finish()

            TweetService.notifyHasNewTweet(tweet)
        }
    }

    private fun openPicker(maxCount:Int) {

        // Hides the keyboard before the picker opens over this screen.
        UIHelper.hideKeyboard(this)
        Boxing.of(BoxingConfig(BoxingConfig.Mode.MULTI_IMG)
                .withMediaPlaceHolderRes(R.color.grey)
                .withMaxCount(maxCount))
                .withIntent(this, BoxingActivity::class.java).start(this, REQUEST_CODE)
    }

    private fun addToPhotoLayout(medias: List<String>) {
        // Every call rebuilds all thumbnails from the full list, so newly picked images appear
        // after the existing ones.
        this.photoLayout.removeAllViewsInLayout()

        val deviceWidth = BasicUiUtils.getDeviceWidth(this)
        // Three tiles per row: on a 1080 px wide screen where 17.5 dp is 52 px, each tile is (1080
        // - 104) / 3 = 325 px.
        var widthAndHeight = (deviceWidth - BasicUiUtils.dip2px(this, 17.5f) * 2) / 3
        val padding = BasicUiUtils.dip2px(this, 2.5f)
        val bottomPadding = BasicUiUtils.dip2px(this, 10f)
        // Height adds twice the side padding so each tile keeps room for the image plus its
        // padding.
        val layoutParams = LinearLayout.LayoutParams(widthAndHeight, (widthAndHeight + 2*padding))

        medias.forEachIndexed { i, str->
            val draweeImageView = DraweeWithDeleteView(this)
            draweeImageView.layoutParams = layoutParams
            draweeImageView.setPadding(padding, 0, padding, bottomPadding)


            // Local paths become file URIs for the image view.
            val uri = Uri.fromFile(File(str)).toString()

            draweeImageView.setImageURI(uri)

            // The tag holds the list index, which imageTaped uses as the viewer's start position.
            draweeImageView.tag = i
            draweeImageView.onDraweeImageRemoveListener = this
            this.photoLayout.addView(draweeImageView)
        }
    }

    override fun imageTaped(uriString: String, imageView: DraweeWithDeleteView) {
        // The viewer takes URIs, so each stored path gets the file scheme prefix.
        val images = ArrayList<String>()
        for (m in this.medias) {
            images.add("file://$m")
        }

        ImageViewer.Builder(this, images)
                .setStartPosition(imageView.tag as Int)
                .show()

    }

    override fun imageRemoved(uriString: String) {
        // Removes the first matching path and the child view at the same index, relying on both
        // staying in the same order.
        this.medias.forEachIndexed { i, m->
            // uriString 带有 file:// 前缀, 所以用 contains 匹配
            if (uriString.contains(m)) {
                this.medias.remove(m)
                this.photoLayout.removeViewAt(i)
                // The thumbnails after it move up one place, so their index tags follow.
                for (j in i until this.photoLayout.childCount) this.photoLayout.getChildAt(j).tag = j
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker adds nothing and keeps the current images.
        if (resultCode == Activity.RESULT_CANCELED) return
        when(requestCode) {
            this.REQUEST_CODE -> {
                val result = Boxing.getResult(data)
                // Picked paths are appended after the existing ones, and then the whole strip is
                // rebuilt.
                if (result != null && result.size > 0) {
                    for (m in result) {
                        this.medias.add(m.path)
                    }
                    this.addToPhotoLayout(this.medias)
                }


            }
        }
    }

}
