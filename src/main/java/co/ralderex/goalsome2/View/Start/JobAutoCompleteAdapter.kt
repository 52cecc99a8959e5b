/*
 * Shows a list of suggested jobs with no selection state of its own. A tap hides the keyboard and
 * passes the tapped job to the registered listener, and the host decides what to do with it.
 */
package co.ralderex.goalsome2.View.Start

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.ralderex.goalsome2.Model.Entity.Temporary.Job
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.UIHelper

import java.util.ArrayList

internal class JobAutoCompleteAdapter(private var context: Context) :
    RecyclerView.Adapter<JobAutoCompleteAdapter.MyViewHolder>() {
    var jobList: ArrayList<Job>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_autocomplete_job, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jobList?.size ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // This cannot run on a null list, because getItemCount reports 0 when jobList is null.
        val job = jobList!![position]

        holder.nameLabel.text = job.name
        holder.container.setOnClickListener {
            // The keyboard is hidden before the listener runs, so the host sees the choice only
            // after typing has been dismissed.
            UIHelper.hideKeyboard(context)
            onJobSelectedLinstener?.onJobSelected(job)
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameLabel: TextView = view.findViewById(R.id.nameLabel)
        val container: LinearLayout = view.findViewById(R.id.container)
    }

    interface OnJobSelectedLinstener {
        fun onJobSelected(job: Job)
    }

    /**
     * The listener is optional. While it is null, a tap only hides the keyboard.
     */
    var onJobSelectedLinstener: OnJobSelectedLinstener? = null
}
