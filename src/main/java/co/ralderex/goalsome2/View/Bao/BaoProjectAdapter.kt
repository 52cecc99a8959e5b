/*
 * Lists projects as rows that can be checked or unchecked, showing each project's duration and its
 * remaining amount (duration minus progress), and keeps a running total of the remaining amounts
 * of checked rows. The selection lives in checkedProjectIdList as cloud ids. Binding reads that
 * list to restore each row's state. Each tap toggles membership, adjusts totalPrice and reports
 * the new total to the listener.
 */
package co.ralderex.goalsome2.View.Bao

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.HolderWithClickEffect

internal class BaoProjectAdapter(private var context: Context ) : RecyclerView.Adapter<BaoProjectAdapter.MyViewHolder>() {
    var projectList: ArrayList<Project>? = null
    /**
     * Changed only by the click handler and never recomputed, so it matches the checked rows only
     * while checkedProjectIdList is edited solely through taps.
     */
    private var totalPrice = 0
    var onBaoProjectChooseListener: OnBaoProjectChooseListener? = null
    /**
     * Keyed by cloudId rather than by position, so a recycled row takes its selected state from
     * its project.
     */
    val checkedProjectIdList = ArrayList<Long>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_bao_project_choose, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so onBindViewHolder's non-null assertion is reached only
        // after projectList is set.
        return if (projectList != null) projectList!!.size else 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val project = projectList!![position]
        holder.nameLabel.text = project.name
        holder.durationLabel.text = project.duration.toString()
        // Example: duration 30 and progress 12 display 18.
        holder.remainLabel.text = (project.duration - project.progress).toString()

        // Set on every bind, so a recycled holder never keeps the previous row's selection.
        holder.radioBtn.isSelected = checkedProjectIdList.contains(project.cloudId)

        // Reattached on each bind so the lambda captures this row's project.
        holder.container.setOnClickListener {
            if (!checkedProjectIdList.contains(project.cloudId)) {
                checkedProjectIdList.add(project.cloudId)
                holder.radioBtn.isSelected = true
                // Example: checking rows with remaining 18 and 5 gives 23, and unchecking the
                // first leaves 5.
                totalPrice += project.duration - project.progress
            } else {
                checkedProjectIdList.remove(project.cloudId)
                holder.radioBtn.isSelected = false
                totalPrice -= project.duration - project.progress
            }
            onBaoProjectChooseListener?.onPriceChanged(totalPrice)
        }

    }




    inner class MyViewHolder(view: View) :  HolderWithClickEffect(view) {
        val nameLabel: TextView = view.findViewById(R.id.nameLabel)
        val durationLabel: TextView = view.findViewById(R.id.projectDurationLabel)
        val remainLabel: TextView = view.findViewById(R.id.remainDurationLabel)
        val radioBtn: Button = view.findViewById(R.id.radioBtn)
        val container: LinearLayout = view.findViewById(R.id.container)
    }

    interface OnBaoProjectChooseListener {
        fun onPriceChanged(total: Int)
    }

}
