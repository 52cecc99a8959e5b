/*
 * Splits a project list into unfinished and finished groups and shows them in one RecyclerView as
 * two sections, each made of a header row, body rows and a footer row. configureData must run
 * before positions mean anything, and it does not notify the RecyclerView, so the caller refreshes
 * the adapter afterwards. getItemViewType maps each position to one of six types, and
 * onCreateViewHolder picks one of three layouts by that type. onBindViewHolder fills the body rows
 * and collapses headers and footers to zero height when their section is empty, so the row count
 * and position arithmetic never change shape.
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Common.appUtils.ProjectUtils
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper

class ProjectAdapter(private var context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the last list passed to configureData; rows are drawn only from the two split lists
     * below.
     */
    var projectList: ArrayList<Project>? = null // 所有的Project数据列表
    /**
     * Projects whose isFinished is false, kept in input order.
     */
    private var workingProjectList = ArrayList<Project>()
    private var finishedProjectList = ArrayList<Project>()

    /**
     * Types 1 to 3 belong to the unfinished section and 4 to 6 to the finished one; each header or
     * footer pair shares a layout, and binding tells them apart.
     */
    private val ITEM_WORKING_HEADER = 1
    private val ITEM_WORKING_BODY = 2
    private val ITEM_WORKING_FOOTER = 3

    private val ITEM_FINISHED_HEADER = 4
    private val ITEM_FINISHED_BODY = 5
    private val ITEM_FINISHED_FOOTER = 6

    /**
     * Four header and footer rows always exist, even when both lists are empty: 3 unfinished and 2
     * finished projects give 2+3+2+2 = 9 rows.
     */
    override fun getItemCount(): Int = 2 + workingProjectList.size + 2 + finishedProjectList.size

    /**
     * Rebuilds both split lists from scratch, so calling it twice leaves no duplicates; a null
     * list leaves both empty and only the four fixed rows remain.
     */
    fun configureData(projectList: ArrayList<Project>?) {
        this.projectList = projectList

        // 设置目标数据
        workingProjectList.clear()
        finishedProjectList.clear()
        projectList?.let { actualProjectList ->
            for (project in actualProjectList) {
                if (project.isFinished) {
                    finishedProjectList.add(project)
                }
                else {
                    workingProjectList.add(project)
                }
            }
        }
    }

    /**
     * With 3 unfinished and 2 finished: 0 is the header, 1..3 are unfinished bodies, 4 is that
     * footer, 5 is the finished header, 6..7 are finished bodies and 8 falls to the else branch.
     * With no unfinished projects, 1..0 is empty and position 1 becomes the footer.
     */
    override fun getItemViewType(position: Int): Int {
        when(position) {
            0 -> return ITEM_WORKING_HEADER
            in 1..workingProjectList.size -> return ITEM_WORKING_BODY
            workingProjectList.size + 1 -> return ITEM_WORKING_FOOTER
            workingProjectList.size + 2 -> return ITEM_FINISHED_HEADER
            in workingProjectList.size + 2 + 1..workingProjectList.size + 2 + finishedProjectList.size -> return ITEM_FINISHED_BODY
            else -> return ITEM_FINISHED_FOOTER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when(viewType) {
            ITEM_WORKING_HEADER, ITEM_FINISHED_HEADER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_project_header, parent, false)
                return HeaderViewHolder(view)
            }
            ITEM_WORKING_FOOTER, ITEM_FINISHED_FOOTER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_project_footer, parent, false)
                return FooterViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_project, parent, false)
                return MyViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from the position because MyViewHolder alone does not say which
        // section the row is in.
        val itemType = this.getItemViewType(position)

        if (holder is MyViewHolder) {
            // 配置ViewHolder视图
            val targetProject =
                if (itemType == ITEM_WORKING_BODY) { // 进行中的
                    // Unfinished bodies start right after the header at position 0, so the index
                    // is position - 1.
                    workingProjectList[position - 1].also {
                        holder.projectProgressBar.visibility = View.VISIBLE // 显示进度条
                    }
                }
                else { // 已完成的
                    // Finished bodies follow the header, the unfinished rows, their footer and the
                    // finished header: with 3 unfinished projects, position 6 gives 6-3-2-1 = 0.
                    finishedProjectList[position - workingProjectList.size - 2 - 1].also {
                        holder.projectProgressBar.visibility = View.GONE // 隐藏进度条
                    }
                }
            holder.nameLabel.text = targetProject.name // Label - 项目名
            // Holders are reused, so each tag's visibility is set in both branches to clear what
            // an earlier project left.
            if (targetProject.isBao) { // 判断是否显示标签
                holder.isBaoView.visibility = View.VISIBLE
            }
            else {
                holder.isBaoView.visibility = View.GONE
            }
            if (targetProject.isPrivate) { // 判断是否显示标签
                holder.isPrivateView.visibility = View.VISIBLE
            }
            else {
                holder.isPrivateView.visibility = View.GONE
            }
            val progressString = targetProject.progress.toString()
            val durationString= targetProject.duration.toString()
            val frequencyType = targetProject.frequencyType
            // frequency and duration are asserted non-null, so a project missing either throws
            // when its row is bound.
            val frequency = targetProject.frequency!!
            holder.frequencyLabel.text = "$progressString/$durationString | ${ProjectUtils.frequencyToString(frequencyType, frequency)}" // Label - 频率
            // Float division keeps the fraction, so 3 of 8 gives 0.375 and a bar value of 37 after
            // truncation.
            val percentage = targetProject.progress.times(1F) / targetProject.duration!! // 进度值
            holder.projectProgressBar.progress = (percentage * 100).toInt() // ProgressBar - 进度

            // 设置点击事件处理
            holder.itemView.setOnClickListener {
                // The listener captures this row's project, and each rebind replaces it.
                PageHelper.openProjectDetail(context, targetProject)
            }
        }
        else if (holder is HeaderViewHolder) {
            // 根据情况显示不同样式的titleLabel
            if (itemType == ITEM_WORKING_HEADER) {
                holder.titleLabel.text = "进行中"
                if (workingProjectList.size > 0) { // if have working data, show
                    // An empty section keeps its header row but with zero height, so the positions
                    // in getItemViewType stay valid.
                    holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                else { // Hide View
                    holder.itemView.layoutParams.height = 0
                }
            }
            else {
                holder.titleLabel.text = "已完结"
                if (finishedProjectList.size > 0) {
                    // With an unfinished section above it, the finished header takes the middle
                    // shadow; otherwise it is the top of the list and takes shadow_header.
                    if (workingProjectList.size > 0) {
                        holder.itemView.setBackgroundResource(R.drawable.shadow_center_header)
                    }
                    else {
                        holder.itemView.setBackgroundResource(R.drawable.shadow_header)
                    }
                    holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                else { // Hide View
                    holder.itemView.layoutParams.height = 0
                }
            }
        }
        else {
            // set footer
            when(itemType) {
                // The unfinished footer shows only when that section has rows and the finished one
                // has none, so at most one footer appears, under the last non-empty section.
                ITEM_WORKING_FOOTER -> {
                    if (workingProjectList.size > 0) { // 该项目不为空时
                        if (finishedProjectList.size > 0) { // 已完结有项目，隐藏
                            holder.itemView.layoutParams.height = 0
                        }
                        else { // 已完结项目为空，添加最后的tip
                            holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }
                    else {  // 不管该项目是不是空，都不在此显示
                        holder.itemView.layoutParams.height = 0
                    }
                }
                else -> {
                    if (finishedProjectList.size > 0) { // 该描述不为空
                        holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    else {
                        holder.itemView.layoutParams.height = 0
                    }
                }
            }
        }
    }

    // MARK: ViewHolders

    inner class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
    }

    inner class FooterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        // 底部布局
    }

    /**
     * nameLabel and frequencyLabel are asserted non-null, so a layout lacking either fails when
     * the holder is created.
     */
    inner class MyViewHolder(view: View): HolderWithClickEffect(view) {
        val nameLabel = view.findViewById<TextView>(R.id.nameLabel)!!
        val isBaoView = view.findViewById<TextView>(R.id.isBaoView)
        val isPrivateView = view.findViewById<TextView>(R.id.isPrivateView)
        val projectProgressBar = view.findViewById<ProgressBar>(R.id.projectProgressBar)
        val frequencyLabel = view.findViewById<TextView>(R.id.frequencyLabel)!!
    }
}
