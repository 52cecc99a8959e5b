/*
 * Splits the unfinished projects in ProjectService.myProjects into a today section and a tomorrow
 * section, each led by a header row, and shows them in a RecyclerView. configureProjectList must
 * run first: it fills both lists, counts the working projects at the top of each, and stores the
 * index of the last one as that section's separator position. onBindViewHolder maps each adapter
 * position back to a section and an index, then picks the button, status colours and label texts,
 * and starts a per-row Timer for working projects that posts updates through timerHandler. Taps
 * start or pause a project through ProjectService, and on success projectStatusChanged moves the
 * row within its section and keeps the separator position in step.
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.ImageButtonWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem

import java.util.Timer
import java.util.TimerTask

/**
 * Holds two row kinds, HeaderViewHolder and MyViewHolder. The constructor's context is used for
 * inflation, resources, menus, notifications and service calls, so it must outlive the adapter's
 * use.
 */
class TodayProjectAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These values are stored in checkBtn.tag by showStartBtn and showCheckBtn. The button's click
     * handler reads the tag to choose between opening tweet creation and toggling the timer, and
     * onBindViewHolder reads it to recognise the paused state.
     */
    enum class CHECK_TAG(val value: Int) {
        TAG_START(1),
        TAG_CHECK(2)
    }

    /**
     * Invoked by startEvent only after a successful start, once the row has already been moved to
     * the top of its section.
     */
    interface OnStartProjectListener {
        fun onStart()
    }


    /**
     * Null until configureProjectList runs; after that it is a list, possibly empty. Index i is
     * shown at adapter position i + 1, behind the today header.
     */
    private var todayDataList: ArrayList<Project>? = null
    /**
     * Rows start after the today section when that section is non-empty: index i sits at today
     * size + 2 + i. Otherwise it sits at 1 + i.
     */
    private var tomorrowDataList: ArrayList<Project>? = null
    private var context: Context? = null
    var onStartProjectListener: OnStartProjectListener? = null
    private lateinit var projectMenu: PowerMenu

    /**
     * Index of the last working row at the top of the section, or null when none is working. For
     * example, three leading working projects give 2. A paused row is reinserted at separator + 1.
     */
    private var todayWorkingProjectSeparatorPosition: Int? = null
    private var tomorrowWorkingProjectSeparatorPosition: Int? = null

    /**
     * Returned by getItemViewType. onCreateViewHolder only separates header types from body types,
     * while onBindViewHolder uses all four to choose the section.
     */
    private val ITEM_TODAY_HEADER = 1
    private val ITEM_TODAY_BODY = 2
    private val ITEM_TOMORROW_HEADER = 3
    private val ITEM_TOMORROW_BODY = 4
    init {
        this.context = context
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
     * every runnable posted by the row timers runs on that thread.
     */
    private var timerHandler: Handler? = Handler()

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Once this is null, each row's TimerTask cancels its own Timer at its next tick instead
        // of posting.
        this.timerHandler = null
    }

    /**
     * Both header types share one layout, and every other view type gets the project row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ITEM_TODAY_HEADER, ITEM_TOMORROW_HEADER -> {
                val view = LayoutInflater.from(this.context).inflate(R.layout.item_todo_header, parent, false)
                return HeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(this.context).inflate(R.layout.item_project_today, parent, false)
                return MyViewHolder(view)
            }
        }
    }

    /**
     * timer and isChangingStatus travel with the recycled view, not with a project. That is why
     * each bind cancels any timer left over from the previous project.
     */
    inner class MyViewHolder(view: View) : HolderWithClickEffect(view) {
        val nameLabel = view.findViewById<TextView>(R.id.nameLabel)
        var deadLineLabel = view.findViewById<TextView>(R.id.deadLineLabel)
        var frequencyLabel = view.findViewById<TextView>(R.id.frequencyLabel)
        var statusView = view.findViewById<View>(R.id.statusView)
        var checkBtn: ImageButton = view.findViewById<ImageButtonWithClickEffect>(R.id.checkBtn)
        var splitView = view.findViewById<View>(R.id.splitView)
        //项目开始的时候使用来显示timer内容的
        var timer: Timer? = null
        /**
         * Set by tapToToggleWoringStatus and cleared inside the ProjectService callback, so taps
         * are ignored while a start or pause request is pending.
         */
        var isChangingStatus = false
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
    }

    /**
     * Each non-empty section adds one header. For example, 3 today and 2 tomorrow give 3 + 2 + 2 =
     * 7 rows, 0 today and 2 tomorrow give 3, and two empty lists give 0 with no headers.
     */
    override fun getItemCount(): Int {
        if (this.todayDataList != null && this.todayDataList!!.size > 0 && this.tomorrowDataList != null && this.tomorrowDataList!!.size > 0) {
            return this.todayDataList!!.size + this.tomorrowDataList!!.size + 2
        } else if (this.todayDataList != null && this.todayDataList!!.size > 0) {
            return this.todayDataList!!.size + 1
        } else if (this.tomorrowDataList != null && this.tomorrowDataList!!.size > 0) {
            return this.tomorrowDataList!!.size + 1
        } else {
            return 0
        }
    }

    /**
     * Example with 3 today and 2 tomorrow: position 0 is the today header, 1–3 are today bodies, 4
     * is the tomorrow header, and 5–6 are tomorrow bodies.
     */
    override fun getItemViewType(position: Int): Int {
        //同时有两种数据的时候
        if (this.todayDataList != null && this.todayDataList!!.size > 0 && this.tomorrowDataList != null && this.tomorrowDataList!!.size > 0) {
            if (position == 0) {
                return this.ITEM_TODAY_HEADER
            }

            if (position <= this.todayDataList!!.size) {
                return this.ITEM_TODAY_BODY
            }

            if (position == this.todayDataList!!.size + 1) {
                return this.ITEM_TOMORROW_HEADER
            }

            return this.ITEM_TOMORROW_BODY
            //只有一个数组
        } else if (this.todayDataList != null && this.todayDataList!!.size > 0) {
            if (position == 0) {
                return this.ITEM_TODAY_HEADER
            }

            return this.ITEM_TODAY_BODY
        } else if (this.tomorrowDataList != null && this.tomorrowDataList!!.size > 0) {
            if (position == 0) {
                return this.ITEM_TOMORROW_HEADER
            }
            return this.ITEM_TOMORROW_BODY
        }

        // Reached only when both lists are empty or null, which is also when getItemCount returns
        // 0.
        return this.ITEM_TODAY_HEADER
    }


    /**
     * Rebuilds both sections from ProjectService.myProjects, recomputes both separator positions
     * and refreshes the whole list. Call it again whenever the underlying projects change.
     */
    fun configureProjectList() {
        var todayProjectList = ArrayList<Project>() //今天需要打卡的项目（包括今天已经打过卡的项目）
        var tomorrowProjectList = ArrayList<Project>()//明天需要打卡的项目

        //1.Separate Project List into 2 sections
        val list = ProjectService.myProjects
        if (list != null && list.size > 0) {
            val todayZeroTimestamp = DateUtils.getInstance().todayGSZeroTimestamp()
            // Timestamps are in seconds: 24 * 3600 = 86400 is added to today's zero timestamp.
            val tomorrowTimestamp = todayZeroTimestamp + 24 * 3600

            for (project in list) {
                //过滤掉最终完成的项目
                if (project.isFinished) {
                    continue
                }

                // The flag is also set when the project goes to tomorrow's list. The
                // working-project fallback below therefore only catches projects placed in neither
                // section.
                var alreadyAddedToTodayProjectList = false
                //需要在今天建立规律时间的项目（包括今天打卡过的项目）
                if (ProjectUtils.isRegularCheckTime(project, todayZeroTimestamp)) {
                    todayProjectList.add(project)
                    alreadyAddedToTodayProjectList = true
                }

                //需要在明天建立规律时间的项目
                if (ProjectUtils.isRegularCheckTime(project, tomorrowTimestamp)) {
                    //如果今天有需要在规律时间打卡的项目，并且今天打卡时间周期还没有过
                    if (alreadyAddedToTodayProjectList && !ProjectUtils.isTheDurationChecked(project, todayZeroTimestamp)) {
                        // A project due both today and tomorrow stays only in today's section
                        // while today's duration is unchecked. Once that duration is checked, it
                        // also appears in tomorrow's section.
                        continue
                    }

                    tomorrowProjectList.add(project)
                    alreadyAddedToTodayProjectList = true
                }

                //如果是一个正在计时的项目
                if (!alreadyAddedToTodayProjectList && (project.isWorking || project.uncheckedSeconds > 0)) {
                    todayProjectList.add(project)
                }
            }
        }

        //2.进行数据排序
        this.todayDataList = ArrayList()
        //将正在进行计时的项目放在最上面
        var todayBatchCount = 0//进行今天打卡动作的batch
        // Only working projects not yet checked today count here. The separator treats them as the
        // leading rows, and their order comes from todayProjectComparator.
        if (todayProjectList.size > 0) {
            todayProjectList.sortWith(ProjectUtils.todayProjectComparator)
            todayProjectList.forEach {
                if (it.isWorking) {
                    if (!ProjectUtils.isTodayChecked(it)) {
                        todayBatchCount++
                    }
                }

                this.todayDataList?.add(it)
            }
        }
        //更新当前正在进行的的数量
        if (todayBatchCount == 0) {
            this.todayWorkingProjectSeparatorPosition = null
        } else {
            // Converts the count to the index of the last working row. For example, two working
            // unchecked projects give 1.
            this.todayWorkingProjectSeparatorPosition = todayBatchCount - 1
        }
        this.tomorrowDataList = ArrayList()
        //将正在进行计时的项目放在最上面
        var tomorrowBatchCount = 0 //进行明天打卡动作的batch
        if (tomorrowProjectList.size > 0) {
            tomorrowProjectList.sortWith(ProjectUtils.tomorrowProjectComparator)
        }
        // A working tomorrow project counts toward the batch when it is checked today, or when it
        // is unchecked and today is not one of its regular check days.
        tomorrowProjectList.forEach {
            if (it.isWorking) {
                if (!ProjectUtils.isTodayChecked(it)) {
                    val todayZeroTimestamp = DateUtils.getInstance().todayGSZeroTimestamp()
                    if (!ProjectUtils.isRegularCheckTime(it, todayZeroTimestamp)) {
                        tomorrowBatchCount++
                    }
                } else {
                    tomorrowBatchCount++
                }
            }

            this.tomorrowDataList?.add(it)
        }
        //更新当前正在进行的的数量
        if (tomorrowBatchCount == 0) {
            this.tomorrowWorkingProjectSeparatorPosition = null
        } else {
            this.tomorrowWorkingProjectSeparatorPosition = tomorrowBatchCount - 1
        }

        // A full refresh is needed because both lists were replaced.
        this.notifyDataSetChanged()
    }

    /**
     * Recomputes the view type from the position instead of trusting holder.itemViewType, and
     * every visual state below is set on every bind so no recycled row keeps stale values.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        if (holder is HeaderViewHolder) {
            val now = DateUtils.getInstance().todayGSZeroTimestamp()
            // Tomorrow's date is today's zero timestamp plus 86400 seconds. Both prefixes have the
            // same length, so one span offset fits both titles.
            val titleStr = if (viewType == this.ITEM_TODAY_HEADER) "今天 / " + DateUtils.getInstance().formatTodoHeader(now) else "明天 / " + DateUtils.getInstance().formatTodoHeader(now+24*3600)

            val ss =  SpannableString(titleStr)
            // The spans start at index 3, covering the slash and the formatted date but not the
            // day word. The size is 13 in dip units.
            ss.setSpan(AbsoluteSizeSpan(13, true), 3, titleStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss.setSpan(TypefaceSpan("pingfang_sc.ttf"), 3, titleStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.titleLabel.text = ss
        } else if (holder is MyViewHolder) {
            val isToday: Boolean
            val project: Project

            if (viewType == this.ITEM_TODAY_BODY) {
                isToday = true
                // A today body at adapter position p maps to index p - 1, since the today header
                // is at position 0.
                project = this.todayDataList!![position - 1]
            } else {
                isToday = false

                var realPosition: Int
                // With an empty today section the tomorrow header is at 0, so index = p - 1.
                // Otherwise both headers and the today rows come first. For example, with 3 today
                // rows, position 5 maps to 5 - (3 + 2) = 0.
                if (this.todayDataList != null && this.todayDataList!!.size == 0) {
                    realPosition = position - 1
                } else {
                    realPosition = position - (this.todayDataList!!.size + 2)
                }
                project = this.tomorrowDataList!![realPosition]
            }

            //1.检测项目是否是一个最终已完成项目，只显示删除栏
            var projectIsFinished = false
            if (isToday) {
                val todayZeroTimestamp = DateUtils.getInstance().todayGSZeroTimestamp()
                projectIsFinished = ProjectUtils.isTheDurationChecked(project, todayZeroTimestamp)
            } else {
                val tomorrowZeroTimestamp = DateUtils.getInstance().todayGSZeroTimestamp() + 24 * 3600
                projectIsFinished = ProjectUtils.isTheDurationChecked(project, tomorrowZeroTimestamp)
            }

            val isTodayChecked = ProjectUtils.isTodayChecked(project)
            val uncheckedSeconds = project.uncheckedSeconds
            //1.设置项目名称，已完成的项目要添加【已完成】字体
            if (projectIsFinished && ((!project.isWorking && uncheckedSeconds != null && uncheckedSeconds == 0) || (isToday && isTodayChecked))) {
                holder.nameLabel.text = ProjectUtils.getDoneProjectName(this.context!!, project.name!!)
                projectIsFinished = true
            } else {
                holder.nameLabel.text = project.name
                projectIsFinished = false
            }

            //2.设置项目状态开始按钮
            if (project.isTimerEnabled && !project.isWorking && ((isToday && !isTodayChecked) || !isToday)) {
                holder.checkBtn.visibility = View.VISIBLE
                this.showStartBtn(holder)
            } else if ((!project.isTimerEnabled && !isTodayChecked || (project.isTimerEnabled && project.isWorking)) && ((isToday && !isTodayChecked) || !isToday)) {
                holder.checkBtn.visibility = View.VISIBLE
                this.showCheckBtn(holder)
            } else {
                holder.checkBtn.visibility = View.GONE
            }

            //3.设置项目状态
            if (((isToday && !isTodayChecked) || !isToday) && project.isWorking) {
                //显示技时器
                holder.statusView.setBackgroundResource(R.drawable.bgr_project_status_working)
                holder.deadLineLabel.setTextColor(ContextCompat.getColor(this.context!!, R.color.dark_blue))
                holder.deadLineLabel.text = "进行中"
                holder.frequencyLabel.setTextColor(ContextCompat.getColor(this.context!!, R.color.dark_blue))
                holder.frequencyLabel.text = ProjectUtils.getSpannableSpentTime(this.context!!, project, false)

                // The text is filled at once so the row does not wait for the first tick. The new
                // Timer then ticks after 1000 ms and every 1000 ms after that.
                holder.timer?.cancel()
                holder.timer = Timer()
                holder.timer!!.scheduleAtFixedRate(this.getTimerTask(holder, project), 1000, 1000)
            } else {
                // Today timer rows with a check or pending seconds show spent time, passing
                // isTodayChecked through. Tomorrow timer rows show it only with pending seconds.
                // Every other row shows its frequency.
                if (project.isTimerEnabled && isToday && (isTodayChecked || project.uncheckedSeconds > 0)) {
                    //显示技时器
                    holder.frequencyLabel.text = ProjectUtils.getSpannableSpentTime(this.context!!, project, isTodayChecked)
                }else if(project.isTimerEnabled && !isToday && project.uncheckedSeconds > 0){
                    //明天的项目，显示时间
                    holder.frequencyLabel.text = ProjectUtils.getSpannableSpentTime(this.context!!, project, false)
                } else {
                    holder.frequencyLabel.text = ProjectUtils.frequencyToString(project.frequencyType, project.frequency)
                }

                //4.不显示进行中，取消timer（回收的row可能还带着之前项目的timer）
                holder.timer?.cancel()

                //5.其他可能的项目状态
                if (holder.checkBtn.visibility == View.VISIBLE && holder.checkBtn.tag == CHECK_TAG.TAG_START.value && holder.frequencyLabel.text.contains("s")) {
                    //5.1已经显示，未开始的项目
                    holder.statusView.setBackgroundResource(R.drawable.bgr_project_status_paused)
                    holder.deadLineLabel.setTextColor(ContextCompat.getColor(this.context!!, R.color.dark_blue))
                    holder.deadLineLabel.text = "已暂停"
                } else if (projectIsFinished) {
                    //5.2已完成的项目
                    holder.statusView.setBackgroundResource(R.drawable.bgr_project_status_done)
                    holder.deadLineLabel.text = "已完成"
                    holder.deadLineLabel.setTextColor(ContextCompat.getColor(this.context!!, R.color.grey))
                } else {
                    //5.3普通项目
                    holder.statusView.setBackgroundResource(R.drawable.bgr_project_status_normal)
                    holder.deadLineLabel.setTextColor(ContextCompat.getColor(this.context!!, R.color.dark_blue))
                    holder.deadLineLabel.text = ProjectUtils.deadlineToString(project.deadline)
                }
                holder.frequencyLabel.setTextColor(ContextCompat.getColor(this.context!!, R.color.grey))
            }

            //6.设置背景颜色
            if (holder.deadLineLabel.text == "进行中") {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(this.context!!, R.color.v2_today_project_background))
                holder.splitView.visibility = View.INVISIBLE
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(this.context!!, android.R.color.white))
                holder.splitView.visibility = View.VISIBLE
            }

            //7.设置click事件
            //项目主体，显示菜单
            holder.itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    if (!project.isWorking) {
                        tapToShowMenu(holder, project)
                    } else {
                        //停止项目
                        tapToToggleWoringStatus(holder, project, isToday)
                    }
                }
            })
            //打卡/开始按钮事件
            holder.checkBtn.setOnClickListener(object:View.OnClickListener {
                override fun onClick(view: View?) {
                    // The check tag opens tweet creation for the project's cloudId. Any other tag
                    // toggles the timer.
                    if (holder.checkBtn.tag == CHECK_TAG.TAG_CHECK.value) {
                        PageHelper.openTweetCreate(context!!, project.cloudId)
                    } else {
                        tapToToggleWoringStatus(holder, project, isToday)
                    }
                }
            })
        }
    }

    /**
     * @Description 切换项目的计时状态
     * */
    private fun tapToToggleWoringStatus(holder: MyViewHolder, project: Project, isTodayProject: Boolean) {
        //按钮不能重复点击
        if (holder.isChangingStatus) return
        holder.isChangingStatus = true

        // The loading background stays until the callback rebinds the row through
        // projectStatusChanged.
        holder.statusView.setBackgroundResource(R.drawable.bgr_project_status_loading)
        if (project.isWorking) {
            pauseEvent(project, holder, isTodayProject)
        } else {
            startEvent(project, holder, isTodayProject)
        }
    }


    /**
     * @Description 开始项目精灵
     * */
    private fun startEvent(project: Project, holder: MyViewHolder, isTodayProject: Boolean) {
        //startWorking
        if (!project.isWorking) {
            // On success, the server's working status is copied into the list's Project instance
            // before the row is moved, so the rebind sees the new state.
            ProjectService.toggleProjectStatus(this.context!!, project, true){ success, updatedProject ->
                holder.isChangingStatus = false
                if (success) {
                    //成功修改项目状态
                    if (updatedProject != null) {
                        // The list and this closure share the same Project object, so copying into
                        // it updates both.
                        ProjectUtils.copyWorkingStatus(updatedProject, project)
                    }

                    this.projectStatusChanged(project, holder, isTodayProject, true)

                    if (this.onStartProjectListener != null) {
                        this.onStartProjectListener!!.onStart()
                    }
                } else {
                    //失败修改项目状态
                    UIHelper.showError(this.context!!, "暂时无法开始项目，请重试")
                }
            }
        }
    }


    /**
     * @Description 停止项目精灵
     * */
    private fun pauseEvent(project: Project, holder: MyViewHolder, isTodayProject: Boolean) {
        //isWorking
        if (project.isWorking) {
            ProjectService.toggleProjectStatus(this.context!!, project, false){ success, updatedProject ->
                //停止通知
                NotificationService.hideWorkingProjectNotification(this.context!!, project)

                holder.isChangingStatus = false
                if (success) {
                    // Stops this row's ticking before the row is moved and rebound.
                    holder.timer?.cancel()
                    //成功修改项目状态
                    if (updatedProject != null) {
                        ProjectUtils.copyWorkingStatus(updatedProject, project)
                    }

                    this.projectStatusChanged(project, holder, isTodayProject, false)
                } else {
                    //失败修改项目状态
                    UIHelper.showError(this.context!!, "暂时无法停止项目，请重试")
                }
            }
        }
    }

    /**
     * Marks every entry with this cloudId in either list as not working, so a project listed in
     * both sections changes in both. Order and separator positions are left as they are until
     * configureProjectList rebuilds them.
     */
    fun markProjectStopped(projectCloudId: Long) {
        listOfNotNull(todayDataList, tomorrowDataList).flatten().filter { it.cloudId == projectCloudId }.forEach {
            it.isWorking = false
            // As on a pause: the running notification is no longer refreshed, so it goes too.
            NotificationService.hideWorkingProjectNotification(this.context!!, it)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns 0 for both a null list and an empty list.
     */
    fun todayProjectCount(): Int {
        if (this.todayDataList != null && this.todayDataList!!.size > 0) {
            return this.todayDataList!!.size
        } else {
            return 0
        }
    }

    fun tomorrowProjectCount(): Int {
        if (this.tomorrowDataList != null && this.tomorrowDataList!!.size > 0) {
            return this.tomorrowDataList!!.size
        } else {
            return 0
        }
    }

    /**
     * @Description 项目状态改变
     * @params newStatus 是开始(true) 停止(false)项目
     * */
    private fun projectStatusChanged(project: Project, holder: MyViewHolder, isTodayProject: Boolean, newStatus: Boolean) {
        // Today rows sit one place after the today header, so the list index is the adapter
        // position minus 1.
        if (isTodayProject) {
            val realPosition = holder.adapterPosition - 1

            //1.开始项目精灵
            if (newStatus) {
                //1.1index为进行中项目的batch增1（不管之前有没有进行中的项目，该index总不为空）
                if (this.todayWorkingProjectSeparatorPosition == null) {
                    // The separator is never null after a start, because the started project
                    // itself becomes a working row.
                    this.todayWorkingProjectSeparatorPosition = 0
                } else {
                    this.todayWorkingProjectSeparatorPosition = this.todayWorkingProjectSeparatorPosition!! + 1
                }
                //1.2 将当前cell中的数据置顶
                this.todayDataList?.removeAt(realPosition)
                // The started project goes to index 0, above the other working rows.
                this.todayDataList?.add(0, project)

                //1.3 显示到进行中项目的最上面
                if (realPosition != 0) {
                    // Index 0 is adapter position 1. For example, starting the row at position 4
                    // moves it to 1, and rows 1–3 shift down one place.
                    this.notifyItemMoved(holder.adapterPosition, 1)
                }
                this.notifyItemChanged(1)
                this.notifyItemChanged(holder.adapterPosition)

                //2.停止项目精灵
            } else {
                //2.1 index为进行中项目的batch减1
                if (this.todayWorkingProjectSeparatorPosition != null && this.todayWorkingProjectSeparatorPosition != 0) {
                    // Pausing the only working row, where the separator was 0, leaves no working
                    // rows, so the separator becomes null.
                    this.todayWorkingProjectSeparatorPosition = this.todayWorkingProjectSeparatorPosition!! - 1
                } else {
                    this.todayWorkingProjectSeparatorPosition = null
                }

                //2.2 如果有进行进行中的项目
                if (this.todayWorkingProjectSeparatorPosition != null) {
                    //2.2.1 将当前cell中的数据插入到进行中项目的后面
                    this.todayDataList?.removeAt(realPosition)
                    // The paused project is placed right after the remaining working rows. For
                    // example, with a separator of 2, pausing index 0 makes it 1, and the row is
                    // reinserted at index 2, which is adapter position 3.
                    this.todayDataList?.add(this.todayWorkingProjectSeparatorPosition!! + 1, project)

                    //2.2.2 移动并刷新相关位置
                    this.notifyItemMoved(holder.adapterPosition, this.todayWorkingProjectSeparatorPosition!! + 1 + 1)
                    this.notifyItemChanged(holder.adapterPosition)
                    // Separator + 1 is the adapter position of the last remaining working row, the
                    // + 1 being the header.
                    this.notifyItemChanged(this.todayWorkingProjectSeparatorPosition!! + 1)
                    if (realPosition != this.todayWorkingProjectSeparatorPosition!! + 1) {
                        // Also refreshes the row just below the separator's slot, unless the
                        // paused row started at that index.
                        this.notifyItemChanged(this.todayWorkingProjectSeparatorPosition!! + 1 + 1)
                    }
                    //2.3 没有进行进行中的项目
                } else if (this.todayDataList != null) {
                    // With no working rows left, the row keeps its place and is only rebound.
                    this.todayDataList!![realPosition] = project
                    this.notifyItemChanged(holder.adapterPosition)
                }
            }
        } else {
            // Skips the tomorrow header, plus the today header and rows when that section is
            // non-empty. For example, 3 today rows give 5, and an empty today section gives 1.
            val headerOffset = 1 + if (this.todayDataList != null && this.todayDataList!!.size > 0) this.todayDataList!!.size + 1 else 0
            val realPosition = holder.adapterPosition - headerOffset

            //3.开始项目精灵
            if (newStatus) {
                //3.1index为进行中项目的batch增1（不管之前有没有进行中的项目，该index总不为空）
                if (this.tomorrowWorkingProjectSeparatorPosition == null) {
                    this.tomorrowWorkingProjectSeparatorPosition = 0
                } else {
                    this.tomorrowWorkingProjectSeparatorPosition = this.tomorrowWorkingProjectSeparatorPosition!! + 1
                }
                //3.2 将当前cell中的数据置顶
                this.tomorrowDataList?.removeAt(realPosition)
                this.tomorrowDataList?.add(0, project)

                //3.3 显示到进行中项目的最上面
                if (realPosition != 0) {
                    // headerOffset + 0 is the first tomorrow body position, matching index 0 in
                    // tomorrowDataList.
                    this.notifyItemMoved(holder.adapterPosition, headerOffset + 0)
                }
                this.notifyItemChanged(headerOffset + 0)
                this.notifyItemChanged(holder.adapterPosition)

                //4.停止项目精灵
            } else {
                //4.1 index为进行中项目的batch减1
                if (this.tomorrowWorkingProjectSeparatorPosition != null && this.tomorrowWorkingProjectSeparatorPosition != 0) {
                    this.tomorrowWorkingProjectSeparatorPosition = this.tomorrowWorkingProjectSeparatorPosition!! - 1
                } else {
                    this.tomorrowWorkingProjectSeparatorPosition = null
                }

                //4.2 如果有进行进行中的项目
                if (this.tomorrowWorkingProjectSeparatorPosition != null) {
                    //4.2.1 将当前cell中的数据插入到进行中项目的后面
                    this.tomorrowDataList?.removeAt(realPosition)
                    // For example, with headerOffset 5 and a separator of 1 after the decrement,
                    // the row moves to index 2, which is adapter position 7.
                    this.tomorrowDataList?.add(this.tomorrowWorkingProjectSeparatorPosition!! + 1, project)

                    //4.2.2 移动并刷新相关位置
                    this.notifyItemMoved(holder.adapterPosition, headerOffset + this.tomorrowWorkingProjectSeparatorPosition!! + 1)
                    this.notifyItemChanged(holder.adapterPosition)
                    // This refreshes the last working row, as today's separator + 1 does, where the
                    // + 1 is the today header.
                    this.notifyItemChanged(headerOffset + this.tomorrowWorkingProjectSeparatorPosition!!)
                    // Mirrors the today branch: the next row is refreshed unless the paused row
                    // came from that index.
                    if (realPosition != this.tomorrowWorkingProjectSeparatorPosition!! + 1) {
                        this.notifyItemChanged(headerOffset + this.tomorrowWorkingProjectSeparatorPosition!! + 1)
                    }
                    //4.3 没有进行进行中的项目
                } else {
                    // With no working rows left, the row stays in place and is only rebound.
                    this.tomorrowDataList!![realPosition] = project
                    this.notifyItemChanged(holder.adapterPosition)
                }
            }
        }
    }


    /**
     * Sets both the icon and the tag that the click handler and the paused test read.
     */
    private fun showCheckBtn(holder: MyViewHolder) {
        holder.checkBtn.setImageDrawable(ContextCompat.getDrawable(this.context!!, R.drawable.ic_check_btn))
        holder.checkBtn.tag = CHECK_TAG.TAG_CHECK.value
    }

    /**
     * The start tag makes a button click toggle the timer instead of opening tweet creation.
     */
    private fun showStartBtn(holder: MyViewHolder) {
        holder.checkBtn.setImageDrawable(ContextCompat.getDrawable(this.context!!, R.drawable.ic_start_btn))
        holder.checkBtn.tag = CHECK_TAG.TAG_START.value
    }

    /**
     * @Description 点击项目，显示菜单
     * */
    private fun tapToShowMenu(holder: MyViewHolder, project: Project) {
        // Detail is always offered. Reset is added first only for rows whose labels show timed,
        // unfinished work.
        val items = arrayListOf<PowerMenuItem>()

        //项目有计时且未完成时可以重置计时
        if (holder.frequencyLabel.text.contains("s") && holder.deadLineLabel.text != "已完成") {
            items.add(PowerMenuItem("重置计时", false))
        }
        items.add(PowerMenuItem("项目详情", false))

        // projectMenu is replaced on each tap. The click listener dismisses whichever menu was
        // built last.
        this.projectMenu = UIHelper.getPowerMenu(this.context!!)
                .addItemList(items)
                .setOnMenuItemClickListener(object: OnMenuItemClickListener<PowerMenuItem> {
                    override fun onItemClick(position: Int, item: PowerMenuItem?) {

                        // The action is chosen by comparing titles with the literals added above.
                        // Any title other than reset opens the project detail page.
                        if (item!!.title == "重置计时") {
                            ProjectService.resetTimeOfProject(context!!, project)
                        } else {
                            PageHelper.openProjectDetail(context!!, project)
                        }

                        projectMenu.dismiss()
                    }

                }).build()
        // The menu anchors under the frequency label, offset downward by a third of the row's
        // height.
        projectMenu.showAsDropDown(holder.frequencyLabel, 0, holder.itemView.height / 3)
    }

    /**
     * Each tick checks timerHandler. It becomes null after the adapter is detached, and the task
     * then cancels its row's Timer, which stops posting and ends the Timer's thread.
     */
    private fun getTimerTask(holder: MyViewHolder, project: Project): TimerTask {

        return object : TimerTask() {
            /**
             * Runs on the Timer's own background thread, so view updates must go through
             * timerHandler.
             */
            override fun run() {
                //适配器已经脱离时停止计时
                if (timerHandler != null) {
                    timerHandler!!.post(object : Runnable{
                        override fun run() {
                            // Each tick rechecks isWorking, so a paused project's row stops
                            // updating even before its Timer is cancelled. The label and the
                            // working notification get the same text.
                            if (project.isWorking) {
                                val ss = ProjectUtils.getSpannableSpentTime(context!!, project, false)
                                holder.frequencyLabel.setText(ss)
                                NotificationService.showWorkingProjectNotification(context!!, project, ss.toString())
                            }
                        }

                    })
                } else {
                    holder.timer?.cancel()
                }
            }
        }
    }
}
