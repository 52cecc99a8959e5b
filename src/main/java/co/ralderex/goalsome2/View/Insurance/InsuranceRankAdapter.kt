/*
 * Shows an insurance ranking list in a RecyclerView, with the caller's own entry (myRank) pinned
 * at position 0 and dataList shifted down by one. For each row, onBindViewHolder picks the entry,
 * sets its background and padding, and fills the avatar, name, withdrawal and two metric columns.
 * Which metrics appear, and how the level letter is derived, depends on whether DateUtils reports
 * workedTime as falling in the same month. Tapping a row opens that entry's user page. Assigning
 * dataList or myRank does not refresh the list by itself.
 */
package co.ralderex.goalsome2.View.Insurance

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Common.appUtils.BaoUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.InsuranceRank
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect
import co.ralderex.goalsome2.View.Common.LinearLayoutWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.SimpleImageViewWithClickEffect
import android.view.View

class InsuranceRankAdapter : RecyclerView.Adapter<InsuranceRankAdapter.RankViewHolder> {
    private var context: Context

    /**
     * Entries shown from position 1 onward; the entry for a position is read at index position -
     * 1.
     */
    var dataList: java.util.ArrayList<InsuranceRank> = arrayListOf()
    /**
     * Defaults to an empty InsuranceRank, so row 0 can be bound before real data is assigned.
     */
    var myRank: InsuranceRank = InsuranceRank()

    constructor(context: Context) : super() {
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_insurance_rank, parent, false)
        return RankViewHolder(view)
    }

    // One extra row on top for the current user's own rank
    override fun getItemCount(): Int {
        return this.dataList.count() + 1
    }

    override fun onBindViewHolder(holder: RankViewHolder, position: Int) {
        val data = if (position == 0) {
            // Row 0 is always grey and gets 30dp of bottom padding, converted to pixels, to set it
            // apart from the list below.
            holder.containerLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ext_grey))
            holder.itemView.setPadding(0, 0, 0, BasicUiUtils.dip2px(this.context, 30f))

            this.myRank
        } else {
            val index = position - 1
            val data = this.dataList[index]

            // List rows alternate, starting grey at position 1. Both colours are set explicitly
            // because a recycled holder keeps whatever colour it had before.
            if (position % 2 == 1) {
                holder.containerLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ext_grey))
            }
            else {
                holder.containerLayout.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.white))
            }

            // A holder that last showed row 0 would otherwise keep its 30dp bottom padding.
            holder.itemView.setPadding(0, 0, 0, 0)
            data
        }

        holder.faceView.setImageURI(data.user.faceUrl)
        holder.nameLabel.text = data.user.username

        // toInt truncates toward zero, so a withdrawal of 12.9 displays as 12 plus the unit
        // suffix.
        holder.withdrawLabel.text = "" + data.withdraw.toInt() + "元"

        // In the same-month case the columns show checkCount and inviteCount; otherwise they show
        // score and the formatted rank.
        if (DateUtils.getInstance().isSameMonth(data.workedTime.toLong())) {
            holder.scoreLabel.text = "" + data.checkCount + "次"
            holder.rankLabel.text = "" + data.inviteCount + "人"

            // The invite rule is checked first: 2 invites gives "B" even with 40 checks. With 0
            // invites, 31 checks gives "A" but exactly 30 gives "-".
            if (data.inviteCount >= 2) {
                holder.levelLabel.text = "B"
            }
            else if (data.checkCount > 30) {
                holder.levelLabel.text = "A"
            }
            else {
                holder.levelLabel.text = "-"
            }
        }
        else {
            holder.scoreLabel.text = "" + data.score
            holder.rankLabel.text = BaoUtils.formatPercent(data.rank)

            // A smaller rank scores higher, and the first threshold met wins. For example, 0.0005
            // fails 0.0001 but passes 0.001, giving "C"; 0.3 gives "A"; 0.6 gives "-". Zero or
            // negative gives "D".
            if (data.rank <= 0.0001) {
                holder.levelLabel.text = "D"
            }
            else if (data.rank <= 0.001) {
                holder.levelLabel.text = "C"
            }
            else if (data.rank <= 0.05) {
                holder.levelLabel.text = "B"
            }
            else if (data.rank <= 0.5) {
                holder.levelLabel.text = "A"
            }
            else {
                holder.levelLabel.text = "-"
            }
        }

        // The listener is reassigned on every bind so a recycled holder opens the user of its
        // current row.
        holder.containerLayout.setOnClickListener {
            PageHelper.openUserInfo(this.context, data.user)
        }
    }

    /**
     * Child views are looked up once, when the holder is constructed, rather than on every bind.
     */
    class RankViewHolder : HolderWithClickEffect {
        var faceView = itemView.findViewById<SimpleImageViewWithClickEffect>(R.id.faceView)
        var nameLabel = itemView.findViewById<TextView>(R.id.nameLabel)
        var scoreLabel = itemView.findViewById<TextView>(R.id.scoreLabel)
        var rankLabel = itemView.findViewById<TextView>(R.id.rankLabel)
        var withdrawLabel = itemView.findViewById<TextView>(R.id.withdrawLabel)
        var levelLabel = itemView.findViewById<TextView>(R.id.levelLabel)
        var containerLayout = itemView.findViewById<LinearLayoutWithClickEffect>(R.id.containerLayout)

        constructor(view: View) : super(view)
    }
}
