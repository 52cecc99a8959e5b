/*
 * Shows a single-choice list of jobs. Selection is tracked in selectedJob, compared by cloudId,
 * and every row is redrawn when it changes. In setting mode one specially named entry opens a job
 * input page instead of being selected.
 */
package co.ralderex.goalsome2.View.Start

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Entity.Temporary.Job
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper

import java.util.ArrayList

internal class JobAdapter(private var context: Context, private var isSetting: Boolean) : RecyclerView.Adapter<JobAdapter.MyViewHolder>() {
    var jobList: ArrayList<Job>? = null
    var selectedJob: Job? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_register_job, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jobList?.size ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // jobList is non-null whenever this runs, because getItemCount reports 0 for a null list.
        val job = jobList!![position]

        holder.nameLabel.text = job.name

        // Both branches set the same four properties. Without that, a recycled row could keep the
        // bold, enlarged style of an earlier selection.
        if (null != selectedJob && selectedJob!!.cloudId == job.cloudId) {
            holder.splitView.visibility = View.VISIBLE
            holder.nameLabel.isSelected = true
            holder.nameLabel.textSize = 24f
            holder.nameLabel.typeface = Typeface.DEFAULT_BOLD

        } else {
            holder.splitView.visibility = View.GONE
            holder.nameLabel.isSelected = false
            holder.nameLabel.textSize = 16f
            holder.nameLabel.typeface = Typeface.DEFAULT
        }

        holder.itemView.setOnClickListener {
            when {
                // This branch applies only when isSetting is true, so outside setting mode that
                // entry is selected like any other job.
                isSetting && job.name == "其他" -> {
                    PageHelper.openJobInput(context)
                }
                else -> {
                    selectedJob = job

                    // The whole list is refreshed rather than one item, so the previously selected
                    // row reverts to the plain style.
                    notifyDataSetChanged()
                }
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameLabel: TextView = view.findViewById(R.id.nameLabel)
        val splitView = view.findViewById<View>(R.id.jobSplitView)
    }
}
