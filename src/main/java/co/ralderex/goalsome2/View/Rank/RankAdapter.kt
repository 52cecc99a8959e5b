/*
 * Shows a ranking list as a RecyclerView: row 0 is a header with tab buttons, a horizontal strip
 * of category buttons and a hint text, and each later row is a rank cell. The text of the selected
 * tab, held in currentTab, decides which of the three rank lists sets the row count and fills the
 * cells. Binding the header wires the tab clicks, builds the category buttons and then taps the
 * first tab in code. Tab and category taps go to rankAdapterListener, while the rank lists are
 * filled in from outside the adapter.
 */
package co.ralderex.goalsome2.View.Rank

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectRank
import co.ralderex.goalsome2.Model.Entity.Temporary.ProjectTag
import co.ralderex.goalsome2.Model.Entity.Temporary.TeamRank
import co.ralderex.goalsome2.Model.Entity.Temporary.UserRank
import co.ralderex.goalsome2.Model.Service.TagService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect

class RankAdapter(private var context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val VIEW_TYPE_HEADER = 1
    private val VIEW_TYPE_CELL = 2
    /**
     * didTapTab copies the tapped tab's text into currentTab, so each title must equal a tab
     * button's text for that tab to be recognised.
     */
    val PROJECT_TITLE = "最佳项目"
    val TEAM_TITLE = "顶级小队"
    val USER_TITLE = "本周新星"

    interface RankAdapterListener {
        fun didChooseRank(name: String)
        fun didChooseTag(name: String)
    }

    // 监听器
    var rankAdapterListener: RankAdapterListener? = null

    // 排行榜
    var currentTab: String? = null
    /**
     * While the list for the current tab is null, getItemCount counts only the header.
     */
    var projectRankList: List<ProjectRank>? = null
    var teamRankList: List<TeamRank>? = null
    var userRankList: List<UserRank>? = null

    // 当前label
    var currentCategory: String? = null

    // label
    private var categoryName: ArrayList<String> = arrayListOf("所有")


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder : RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_HEADER) {
            val headerView = LayoutInflater.from(context).inflate(R.layout.view_community_rank_header, parent, false)
            holder = RankAdapter.RankHeaderViewHolder(headerView)
        } else {
            val cellView = LayoutInflater.from(context).inflate(R.layout.item_community_rank, parent, false)
            holder = RankViewHolder(cellView)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_CELL
        }
    }

    /**
     * The header is always counted. For example, the project tab with 5 projects gives 6 rows, and
     * an unknown tab or a null list gives 1.
     */
    override fun getItemCount(): Int {
        if (this.currentTab == PROJECT_TITLE) {
            this.projectRankList?.let {
                return it.size + 1
            }
        } else if (this.currentTab == TEAM_TITLE) {
            this.teamRankList?.let {
                return it.size + 1
            }
        } else if (this.currentTab == USER_TITLE) {
            this.userRankList?.let {
                return it.size + 1
            }
        }
        return 1
    }

    class RankHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tabLayout : LinearLayout = view.findViewById(R.id.tabLayout)
        val categoryLayout : LinearLayout = view.findViewById(R.id.categoryLayout)
        val hintView : TextView = view.findViewById(R.id.hintView)
        val categoryScrollView : HorizontalScrollView = view.findViewById(R.id.categoryScrollView)
    }

    /**
     * Every child of tabLayout is cast to TextViewWithClickEffect, so the tab row must hold only
     * such views. All tabs are reset before the target is made bold and selected, which leaves
     * exactly one tab selected.
     */
    private fun didTapTab(headerViewHolder: RankHeaderViewHolder, targetTab: TextViewWithClickEffect) {
        val tabLayout = headerViewHolder.tabLayout
        val categoryLayout = headerViewHolder.categoryLayout

        for (i in 0..(tabLayout.childCount-1) ) {
            val tabBtn = tabLayout.getChildAt(i) as TextViewWithClickEffect
            tabBtn.setTypeface(Typeface.DEFAULT)
            tabBtn.isSelected = false
        }

        targetTab.setTypeface(Typeface.DEFAULT_BOLD)
        targetTab.isSelected = true

        this.currentTab = targetTab.text.toString()
        // The project tab tells the listener through didChooseTag, by reselecting the first
        // category, and not through didChooseRank. Only the other two tabs call didChooseRank.
        if (this.currentTab == PROJECT_TITLE) {
            // 显示label
            headerViewHolder.hintView.text = "该榜单只显示进行中或完结7天内的项目"
            headerViewHolder.categoryScrollView.visibility = View.VISIBLE

            // With no category buttons built, selecting the project tab sends the listener
            // nothing.
            if (categoryLayout.childCount > 0) {
                val firstCategoryBtn = categoryLayout.getChildAt(0) as TextViewWithClickEffect
                didTapCategory(categoryLayout, firstCategoryBtn)
            }
        } else {
            // 隐藏label
            if (this.currentTab == TEAM_TITLE) {
                headerViewHolder.hintView.text = "该榜单只统计小队7天内的阶段得分"
            } else {
                headerViewHolder.hintView.text = "该榜单只统计新用户短期内的打卡得分"
            }
            headerViewHolder.categoryScrollView.visibility = View.GONE
            this.rankAdapterListener?.let{it.didChooseRank(this.currentTab!!)}
        }
    }

    /**
     * Clears the selected state on every category button, marks the tapped one, stores its text in
     * currentCategory and passes that text to the listener.
     */
    private fun didTapCategory(categoryLayout: LinearLayout, categoryBtn: TextViewWithClickEffect) {
        for (i in 0 ..(categoryLayout.childCount-1)) {
            val childBtn = categoryLayout.getChildAt(i)
            childBtn.isSelected = false
        }

        categoryBtn.isSelected = true

        this.currentCategory = categoryBtn.text.toString()
        this.rankAdapterListener?.let{it.didChooseTag(this.currentCategory!!)}
    }

    /**
     * onBindViewHolder rebuilds the header only while its category strip is empty, so this rebind
     * has an effect only before the tags have been built.
     */
    fun reloadHeader() {
        this.notifyItemChanged(0)
    }

    /**
     * If TagService.tags is null, this returns before anything is built. The strip then stays
     * empty, and the next header bind tries again.
     */
    private fun configureTags(headerViewHolder: RankAdapter.RankHeaderViewHolder) {
        var tags = TagService.tags ?: return

        val categoryLayout = headerViewHolder.categoryLayout

        // tagSortRule is applied with its arguments swapped
        val sortedTags = tags.sortedWith(Comparator<ProjectTag> { tag, otherTag -> TagService.tagSortRule(otherTag, tag) })

        // currentCategory is cleared here, and the tab tap at the end sets it again when the
        // project tab comes first. The names list always starts with the all-categories label; for
        // example, two tags give three buttons.
        this.currentCategory = null
        this.categoryName = arrayListOf("所有")
        if (sortedTags.size > 0) {
            for (t in sortedTags) {
                this.categoryName.add(t.name)
            }
        }

        // The old buttons are removed so that rebuilding does not add a second set.
        categoryLayout.removeAllViewsInLayout()

        var dip18 = BasicUiUtils.dip2px(context, 18.0f)

        // A single LayoutParams object is passed to every category button.
        var layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, BasicUiUtils.dip2px(context, 30.0f))
        layoutParams.rightMargin = BasicUiUtils.dip2px(context, 15.0f)
        for (name in this.categoryName) {
            val categoryBtn = TextViewWithClickEffect(context)
            categoryBtn.layoutParams = layoutParams
            categoryBtn.setPadding(dip18,0,dip18,0)
            categoryBtn.gravity = Gravity.CENTER
            categoryBtn.setTypeface(Typeface.DEFAULT_BOLD)
            categoryBtn.textSize = 12.0f
            categoryBtn.text = name
            categoryBtn.setTextColor(ContextCompat.getColorStateList(context, R.color.color_rank_tag))
            categoryBtn.setBackgroundResource(R.drawable.bgr_rank_tag)
            categoryLayout.addView(categoryBtn)

            // Each listener holds its own button and the shared layout, so a tap selects that
            // button within this header.
            categoryBtn.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    didTapCategory(categoryLayout, categoryBtn)
                }
            })
        }

        // The first tab becomes the default selection, and tapping it in code sends the first
        // listener callback.
        var defaultTab = headerViewHolder.tabLayout.getChildAt(0) as TextViewWithClickEffect
        didTapTab(headerViewHolder, defaultTab)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val headerViewHolder = (holder as RankAdapter.RankHeaderViewHolder)
            var categoryLayout = headerViewHolder.categoryLayout
            // An empty category strip marks a header that has not yet been set up, so listeners
            // are attached and tags built only then.
            if (categoryLayout.childCount == 0) {
                val tabLayout = headerViewHolder.tabLayout
                for (i in 0..(tabLayout.childCount-1) ) {
                    headerViewHolder.tabLayout.getChildAt(i).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            didTapTab(headerViewHolder, v as TextViewWithClickEffect)
                            // The new tab changes the row count: the list is told at once.
                            notifyDataSetChanged()
                        }
                    })
                }
                configureTags(headerViewHolder)
            }
        } else {
            // Row 0 is the header, so cells are offset by one. For example, with 3 items, position
            // 1 gives index 0 (isFirst) and position 3 gives index 2 (isLast).
            val cellIndex = position - 1
            val cell : RankViewHolder = holder as RankViewHolder

            val isFirst = cellIndex == 0
            if (this.currentTab == PROJECT_TITLE) {
                // The !! holds because getItemCount goes above 1 only when this list is non-null.
                this.projectRankList!!.let{
                    val isLast = cellIndex == (it.size - 1)
                    cell.configure(context, it.get(cellIndex), isFirst, isLast, it.size)
                }
            } else if (this.currentTab == TEAM_TITLE) {
                this.teamRankList!!.let{
                    val isLast = cellIndex == (it.size - 1)
                    cell.configure(context, it.get(cellIndex), isFirst, isLast, it.size)
                }
            } else if (this.currentTab == USER_TITLE) {
                this.userRankList!!.let{
                    val isLast = cellIndex == (it.size - 1)
                    cell.configure(context, it.get(cellIndex), isFirst, isLast, it.size)
                }
            }
        }
    }
}
