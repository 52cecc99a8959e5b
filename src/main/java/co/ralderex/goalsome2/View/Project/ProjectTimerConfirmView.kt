/*
 * Inflates a confirmation dialog that shows a project name and passes taps on its two buttons to
 * one optional listener. The listener is read at tap time, so it can be assigned or replaced after
 * construction; while it is null, a tap shows only the touch effect.
 */
package co.ralderex.goalsome2.View.Project

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.UIHelper

import kotlinx.android.synthetic.main.dialog_project_timer.view.*

class ProjectTimerConfirmView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    interface ProjectTimerConfirmViewListener {
        fun onTapPositiveBtn()
        fun onTapNegativeBtn()
    }

    var projectTimerConfirmViewListener: ProjectTimerConfirmViewListener? = null

    init {
        // Inflation has to come before initEvent, because the synthetic positiveBtn and
        // negativeBtn references look up views that this call adds to the layout.
        LayoutInflater.from(context).inflate(R.layout.dialog_project_timer, this)
        initEvent()
    }

    fun setProjectName(name: String) {
        projectNameLabel.text = name
    }

    private fun initEvent() {
        UIHelper.addTouchEffect(positiveBtn)
        positiveBtn.setOnClickListener {
            projectTimerConfirmViewListener?.onTapPositiveBtn()
        }

        UIHelper.addTouchEffect(negativeBtn)
        negativeBtn.setOnClickListener {
            projectTimerConfirmViewListener?.onTapNegativeBtn()
        }
    }
}
