/*
 * Binds wallet history entries into item_bao_history rows, each showing a category name, a signed
 * amount, a source text and a time. The owner assigns itemList. RecyclerView then sizes the list
 * through getItemCount, creates holders in onCreateViewHolder and fills them in onBindViewHolder,
 * which picks each text from the entry's modifyCategory code.
 */
package co.ralderex.goalsome2.View.Bao

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Common.appUtils.BaoUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.BaoHistoryItem
import co.ralderex.goalsome2.R

internal class BaoHistoryAdapter(private val context: Context) : RecyclerView.Adapter<BaoHistoryAdapter.MyViewHolder>() {
    /**
     * Null until the owner assigns it. Assigning does not refresh the rows, so the owner must
     * notify the adapter afterwards.
     */
    var itemList: ArrayList<BaoHistoryItem>? = null

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameLabel: TextView = view.findViewById(R.id.nameLabel)
        val amountLabel: TextView = view.findViewById(R.id.amountLabel)
        val contentLabel: TextView = view.findViewById(R.id.contentLabel)
        val timeLabel: TextView = view.findViewById(R.id.timeLabel)
    }

    override fun getItemCount(): Int {
        return itemList?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params resolve.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_bao_history, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Rows are bound only for positions below getItemCount, which is zero while the list is
        // null.
        val historyItem = itemList!![position]

        try {
            // If the category lookup throws, the row shows a fixed fallback label instead.
            holder.nameLabel.text = BaoUtils.WALLET_MODIFY_CATEGORY_LIST[historyItem.modifyCategory]
        } catch (e: Exception) {
            holder.nameLabel.text = "未知类型,请升级客户端后查看"
        }

        // Only market-earn entries pass true to getMoneyWithFlag; every other category passes
        // false.
        if (historyItem.modifyCategory == BaoUtils.MODIFY_CATEGORY_BAO_MARKET_EARN) {
            holder.amountLabel.text = BaoUtils.getMoneyWithFlag(historyItem.value!!.toDouble(), true)
        } else {
            holder.amountLabel.text = BaoUtils.getMoneyWithFlag(historyItem.value!!.toDouble(), false)
        }

        if (historyItem.modifyCategory == BaoUtils.MODIFY_CATEGORY_USER_RECHARGE) {
            holder.contentLabel.text = "微信支付"
        } else if (historyItem.modifyCategory == BaoUtils.MODIFY_CATEGORY_USER_WITHDRAW) {
            holder.contentLabel.text = "微信提现"
        } else {
            holder.contentLabel.text = historyItem.projectName
        }

        // createdAt is multiplied by 1000 to give milliseconds for isToday. Today's entries show
        // the 今天 prefix with only the time part; older ones show the full formatted time.
        if (DateUtils.isToday((historyItem.createdAt * 1000).toLong()))
            holder.timeLabel.text = "今天 " + co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils.getInstance().getTimePart(context, historyItem.createdAt.toLong())
        else
            holder.timeLabel.text = co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils.getInstance().formatTime(context, (historyItem.createdAt * 1000).toLong())
    }
}
