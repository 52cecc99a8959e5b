/*
 * Lets the user create a new project or edit one passed in as JSON. It gathers a name, a repeat
 * count, a daily or weekly frequency, a time-of-day deadline, privacy and a reminder offset into
 * one Project object, then saves it to the server. onCreate picks the mode, initData fills the
 * form, and initEvent wires listeners that write the user's choices into editingProject as they
 * tap. When onComplete runs, the form is validated. A new project then goes through a timer
 * confirmation dialog whose buttons set isTimerEnabled before finalSubmit, while an edited project
 * is submitted directly.
 */
package co.ralderex.goalsome2.View.Project

import android.app.AlertDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.NetworkUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.ToastUtil
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.tencent.android.tpush.XGPushManager
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import kotlinx.android.synthetic.main.activity_project_create.*

import retrofit2.Call
import retrofit2.Response

class ProjectCreateActivity : BaseActivity(), TimePickerDialog.OnTimeSetListener, ProjectTimerConfirmView.ProjectTimerConfirmViewListener {

    /**
     * True only when a non-empty "project" extra arrived. It blocks lowering the count and skips
     * the timer dialog.
     */
    private var isEditMode = false
    /**
     * Assigned in onCreate before any view setup, so every handler can read it. It collects the
     * user's choices and is the object serialized on save.
     */
    private lateinit var editingProject: Project
    /**
     * The timer question shown for a new project; either answer closes it before the save.
     */
    private var timerConfirmDialog: AlertDialog? = null

    override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
        // The deadline is stored as seconds since midnight, and the seconds argument is ignored.
        // For example, 21:30 gives 21*3600 + 30*60 = 77400.
        val deadline = hourOfDay * 3600 + minute * 60
        editingProject.deadline = deadline
        configureDeadline(deadline)
    }

    override fun onComplete() {
        if(!NetworkUtils.isNetWorkEnabled(this)) {
            UIHelper.showNetworkError(this)
            return
        }

        UIHelper.hideKeyboard(this)

        // Each getter shows its own error and returns null, so these elvis returns stop without a
        // second message. Checks run in the order frequency, duration, deadline, name, so only the
        // first failure is reported.
        val frequency = this.getFrequency() ?: return
        val duration = this.getDuration() ?: return
        // A negative deadline means none was chosen; configureDeadline shows a placeholder in the
        // same case.
        if(editingProject.deadline < 0) {
            UIHelper.showError(this, "请选择最迟完成时间")
            return
        }
        // The length check uses the trimmed text, so a name of only spaces fails, while the next
        // lines store the text as typed.
        if(this.nameField.text.trim().isEmpty()||this.nameField.text.trim().length>20) {
            UIHelper.showError(this, "项目名在1到20个字符以内")
            return
        }
        // These fields are written only after every check passes.
        this.editingProject.frequency = frequency
        this.editingProject.duration = duration
        this.editingProject.name = this.nameField.text.toString()

        // New projects ask about the timer first, and onTapPositiveBtn or onTapNegativeBtn then
        // submits. Edits keep the stored isTimerEnabled.
        if(!isEditMode) {
            showTimerConfirmDialog()
        }else {
            finalSubmit()
        }
    }

    override fun onTapPositiveBtn() {
        timerConfirmDialog?.dismiss()
        editingProject.isTimerEnabled = true
        finalSubmit()
    }

    override fun onTapNegativeBtn() {
        timerConfirmDialog?.dismiss()
        editingProject.isTimerEnabled = false
        finalSubmit()
    }

    private fun finalSubmit() {
        UIHelper.showLoading(this)

        // The whole project is sent as a JSON string. The saved copy comes back in body.data and
        // is parsed, so notifications carry the server's version rather than editingProject.
        ApiClient.projectApiServices.save(JSON.toJSONString(editingProject))
                .enqueue(object : retrofit2.Callback<ApiResult> {
                    override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                        UIHelper.showError(this@ProjectCreateActivity, "保存项目出错，请稍后再试")
                    }

                    override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                        val body = response?.body()
                        // A missing body and a body whose isOk is false both go to showApiError,
                        // which may receive null.
                        if (body == null || !body.isOk) {
                            UIHelper.showApiError(this@ProjectCreateActivity, body)
                        } else {
                            val project = JSON.parseObject(body.data, Project::class.java)
                            if(isEditMode) {
                                ProjectService.notifyProjectUpdated(project)
                                UIHelper.showSuccess(this@ProjectCreateActivity,  "保存成功")
                            } else {
                                UIHelper.showSuccess(this@ProjectCreateActivity,  "创建成功")
                            }
                            // The activity finishes before the project list is refreshed, and the
                            // refresh uses this activity as its context.
                            finish()
                            ProjectService.downloadMyProjects(this@ProjectCreateActivity)
                            if (!isEditMode) ProjectService.notifyProjectCreated(project)
                        }
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_create)

        // The presence of this JSON extra decides between edit and create mode.
        val projectStr = intent.getStringExtra("project")
        if(BasicUtils.judgeNotNull(projectStr)) {
            editingProject = JSON.parseObject(projectStr, Project::class.java)
            isEditMode = true
        }else {
            editingProject = Project()
            isEditMode = false
        }
        initData()
        initView()

        // This is applied after initData, so a preset name overwrites any name loaded from the
        // project.
        val projectName = intent.getStringExtra("presetName")
        if(BasicUtils.judgeNotNull(projectName)) {
            nameField.setText(projectName)
        }
        initEvent()
    }

    private fun initData() {
        nameField.setText(editingProject.name)

        durationInput.setText("" + editingProject.duration)

        configureDeadline(editingProject.deadline)

        configurePrivacy(editingProject.isPrivate)

        configureSystemNotify(editingProject.minutesOfNotifyBeforeDeadline)

        // Frequency is restored by replaying taps on the matching buttons, so the selection state
        // and frequencyType are set through the same path as user input. For a daily project,
        // frequency [3] selects the button whose label is "3".
        if (editingProject.frequencyType != null) {
            if (editingProject.frequencyType == ProjectUtils.FREQUENCY_TYPE_DAY) {
                run {
                    var i = 0
                    val len = dailyLayout.childCount - 1
                    while (i <= len) {
                        val btn = dailyLayout.getChildAt(i) as Button
                        if (btn.text == editingProject.frequency[0].toString()) {
                            onClickDayBtn(btn)
                            break
                        }
                        i += 1
                    }
                }
            } else {
                // Each stored value is an index into WEEK_FREQUENCY_DESC_LIST. Because
                // onClickWeekBtn toggles, a value that appears twice ends up unselected.
                for (day in editingProject.frequency) {
                    var i = 0
                    val len = weeklyLayout.childCount - 1
                    while (i <= len) {
                        val btn = weeklyLayout.getChildAt(i) as Button
                        if (btn.text == ProjectUtils.WEEK_FREQUENCY_DESC_LIST[day]) {
                            onClickWeekBtn(btn)
                            break
                        }
                        i += 1
                    }
                }
            }
        }
    }

    private fun initEvent() {

        addBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UIHelper.hideKeyboard(this@ProjectCreateActivity)
                // The step is taken from editingProject.duration, not the typed text. With a
                // stored 10 and a typed 12, tapping gives 15.
                configureDurationChange(5)
            }
        })

        systemNotificationBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The permission warning is shown, but the picker still opens.
                if (!XGPushManager.isNotificationOpened(this@ProjectCreateActivity)) {
                    UIHelper.showError(this@ProjectCreateActivity, "请在设置里打开狗剩的通知权限")
                }
                didTapSystemNotifyBtn()
            }
        })

        systemNotificationLabel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                didTapSystemNotifyBtn()
            }
        })

        // In edit mode the minus button is dimmed and only shows an error, matching getDuration's
        // refusal to go below the stored count.
        if (!isEditMode) {
            minusBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    UIHelper.hideKeyboard(this@ProjectCreateActivity)
                    configureDurationChange(-5)
                }
            })
        } else {
            minusBtn.alpha = 0.3f
            minusBtn.isClickEffectEnabled = false
            minusBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    UIHelper.showError(this@ProjectCreateActivity, "不能设置小于当前项目的次数")
                }
            })

        }

        run {
            var i = 0
            val len = dailyLayout.childCount - 1
            while (i <= len) {
                // Every child is cast to Button, and all taps route through onClickDayBtn or
                // onClickWeekBtn.
                dailyLayout.getChildAt(i).setOnClickListener { v ->
                    UIHelper.hideKeyboard(this@ProjectCreateActivity)
                    onClickDayBtn(v as Button)
                }
                i += 1
            }
        }

        run {
            var i = 0
            val len = weeklyLayout.childCount - 1
            while (i <= len) {
                weeklyLayout.getChildAt(i).setOnClickListener { v ->
                    UIHelper.hideKeyboard(this@ProjectCreateActivity)
                    onClickWeekBtn(v as Button)
                }
                i += 1
            }
        }

        deadLineView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UIHelper.hideKeyboard(this@ProjectCreateActivity)
                // Converts seconds back to hour and minute: 77400 gives hour 21 and a remainder of
                // 1800, which gives minute 30. An unset deadline of -1 gives hour 0, remainder -1
                // and minute 0, so the picker opens at 00:00.
                var deadline = editingProject.deadline
                val hourOfDay = deadline / 3600
                deadline %= 3600
                val minute = deadline / 60
                TimePickerDialog.newInstance(this@ProjectCreateActivity, hourOfDay, minute, true).show(supportFragmentManager, "Datepickerdialog")
            }
        })

        // Returns true for send, done or an enter key-down, which consumes the event; nothing else
        // happens.
        nameField.setOnEditorActionListener { v, actionId, event ->
            (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null &&
                    event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
        }

        privacyBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UIHelper.hideKeyboard(this@ProjectCreateActivity)
                configurePrivacy()
            }
        })
    }

    /**
     * Reads the typed text rather than editingProject.duration, so a hand-typed number overrides
     * the plus and minus steps. Parse failures are swallowed, counts of zero or less are rejected,
     * and in edit mode so is any count below the stored one.
     */
    private fun getDuration(): Int? {
        var validDuration: Int? = null
        try {
            validDuration = Integer.parseInt(durationInput.text.trim().toString())
        } catch (e: Exception) {
            // unparsable input leaves the duration unset
        }

        if (validDuration == null || validDuration <= 0) {
            UIHelper.showError(this@ProjectCreateActivity, "项目次数不合法，请重新设置")
            return null
        }
        if (isEditMode && validDuration < editingProject.duration) {
            UIHelper.showError(this@ProjectCreateActivity, "不能设置小于当前项目的次数")
            return null
        }
        return validDuration
    }

    private fun getFrequency(): ArrayList<Int>? {

        // frequencyType is set only by onClickDayBtn or onClickWeekBtn, so it is null here if
        // neither was ever tapped.
        if (editingProject.frequencyType != ProjectUtils.FREQUENCY_TYPE_DAY && editingProject.frequencyType != ProjectUtils.FREQUENCY_TYPE_WEEK) {
            ToastUtil.showShort(this@ProjectCreateActivity, "请选择多久执行一次")
            return null
        }

        val frequency = ArrayList<Int>()
        // A daily project has a single value, taken as the first selected button's label parsed as
        // an Int.
        if (editingProject.frequencyType == ProjectUtils.FREQUENCY_TYPE_DAY) {
            var i = 0
            val len = dailyLayout.childCount - 1
            while (i <= len) {
                val btn = dailyLayout.getChildAt(i) as Button
                if (btn.isSelected) {
                    frequency.add(Integer.parseInt(btn.text.toString()))
                    return frequency
                }
                i += 1
            }
            ToastUtil.showShort(this@ProjectCreateActivity, "请选择多久执行一次")
            return null
        } else {
            var i = 0
            val len = weeklyLayout.childCount - 1
            while (i <= len) {
                val btn = weeklyLayout.getChildAt(i) as Button
                if (btn.isSelected) {
                    // Each selected weekday label is mapped to its number through
                    // WEEK_FREQUENCY_LIST, in layout order. The !! throws if a label has no entry.
                    frequency.add(ProjectUtils.WEEK_FREQUENCY_LIST[btn.text.toString()]!!)
                }
                i += 1
            }
        }

        if(frequency.size==0) {
            ToastUtil.showShort(this@ProjectCreateActivity, "请选择多久执行一次")
            return null
        }

        return frequency
    }

    /**
     * Day buttons act as a radio group: all are cleared, then the tapped one is selected. Weekly
     * selections are left as they are; getFrequency reads only the layout that matches
     * frequencyType.
     */
    private fun onClickDayBtn(btn: Button) {
        editingProject.frequencyType = ProjectUtils.FREQUENCY_TYPE_DAY

        dailyRadioBtn.isSelected = true

        weeklyRadioBtn.isSelected = false

        run {
            var i = 0
            val len = dailyLayout.childCount - 1
            while (i <= len) {
                val thisBtn = dailyLayout.getChildAt(i) as Button
                thisBtn.isSelected = false
                i += 1
            }
        }
        btn.isSelected = true
    }

    /**
     * Week buttons toggle independently, so several days can be chosen.
     */
    private fun onClickWeekBtn(btn: Button) {
        editingProject.frequencyType = ProjectUtils.FREQUENCY_TYPE_WEEK

        dailyRadioBtn.isSelected = false

        weeklyRadioBtn.isSelected = true

        btn.isSelected = !btn.isSelected
    }

    /**
     * With an argument, only the button state is set, because the value already comes from the
     * project. A null argument means a user tap: the state flips, is copied into the project, and
     * the explanation label is shown.
     */
    private fun configurePrivacy(isPrivacy: Boolean? = null) {
        if (isPrivacy != null) {
            privacyBtn.isSelected = isPrivacy
        } else {
            privacyBtn.isSelected = !privacyBtn.isSelected
            editingProject.isPrivate = privacyBtn.isSelected
            if (editingProject.isPrivate) {
                privacyCommentLabel.text = "该项目的所有动态将对其他人隐藏"
            } else {
                privacyCommentLabel.text = "该项目的所有动态将对其他人可见"
            }
            privacyCommentLabel.visibility = View.VISIBLE
        }
    }

    private fun configureDurationChange(changeVal: Int) {
        // The step starts from the stored duration, and configureDuration ignores results of zero
        // or less. So minus from 5 gives 0 and nothing changes.
        configureDuration(editingProject.duration + changeVal)
    }

    private fun configureDuration(newDuration: Int) {
        if (newDuration > 0) {
            editingProject.duration = newDuration
            durationInput.setText("" + newDuration)
        }
    }

    private fun configureDeadline(deadline: Int) {
        if (deadline < 0) {
            deadLineView.text = "请选择"
            deadLineView.textSize = 16f
        } else {
            deadLineView.textSize = 20f
            deadLineView.text = ProjectUtils.deadlineToString(deadline)
        }
    }

    private fun configureSystemNotify(minutesOfNotifyBeforeDeadline: Int) {
        // Zero or more is a valid offset, shown as a label built from
        // DESC_NOTIFICATION_BEFORE_MAP. Any negative value is normalized to -1, and the button is
        // shown instead.
        if (minutesOfNotifyBeforeDeadline >= 0) {
            systemNotificationBtn.visibility = View.GONE
            systemNotificationLabel.visibility = View.VISIBLE
            systemNotificationLabel.text = ProjectUtils.DESC_NOTIFICATION_BEFORE_MAP[minutesOfNotifyBeforeDeadline] + "提醒"

            editingProject.minutesOfNotifyBeforeDeadline = minutesOfNotifyBeforeDeadline
        } else {
            systemNotificationLabel.visibility = View.GONE
            systemNotificationBtn.visibility = View.VISIBLE
            editingProject.minutesOfNotifyBeforeDeadline = -1
        }
    }

    private fun didTapSystemNotifyBtn() {
        val builder = AlertDialog.Builder(this@ProjectCreateActivity)
        builder.setTitle("请选择提醒时间")
        // The chosen item's description is mapped back to minutes through
        // MINUTE_NOTIFICATION_BEFORE_MAP; both lookups use DESC_NOTIFICATION_BEFORE_LIST.
        builder.setItems(ProjectUtils.DESC_NOTIFICATION_BEFORE_LIST) { dialog, which ->
            val desc = ProjectUtils.DESC_NOTIFICATION_BEFORE_LIST[which]
            val minuteBeforeNotification = ProjectUtils.MINUTE_NOTIFICATION_BEFORE_MAP[desc]!!
            configureSystemNotify(minuteBeforeNotification)
        }
        builder.show()
    }

    private fun showTimerConfirmDialog() {

        // The view reports the choice back through this activity's onTapPositiveBtn and
        // onTapNegativeBtn.
        val timerConfirmView = ProjectTimerConfirmView(this@ProjectCreateActivity)
        timerConfirmView.projectTimerConfirmViewListener = this
        timerConfirmView.setProjectName(editingProject.name)

        val builder = AlertDialog.Builder(this@ProjectCreateActivity)
        builder.setView(timerConfirmView)
        timerConfirmDialog = builder.show()
    }

    private fun initView() {

        // Registers this activity for navigation bar button clicks; the complete button is labeled
        // and colored as the save action below.
        topNavigationBar.setOnBarButtonClickedListener(this)
        if (!isEditMode) {
            topNavigationBar.configureTitle("新建项目")
            // The keyboard opens automatically only when creating a project.
            UIHelper.openKeyboard(this@ProjectCreateActivity, nameField)
        } else {
            topNavigationBar.configureTitle("编辑项目")
        }
        topNavigationBar.configureCompleteBtn("保存")
        topNavigationBar.configureCompleteText(ContextCompat.getColor(this, R.color.v2_watermelon), 13f, false)
    }
}
