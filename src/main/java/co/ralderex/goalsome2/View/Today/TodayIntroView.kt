/*
 * A full-screen overlay for the popup built in MainTodayView. configureStep puts a copy of a list
 * button at given screen coordinates and a caption 12 dp below it. Any tap on the container goes
 * to todayIntroViewListener. The listener is assigned after construction, so taps before that are
 * ignored.
 */
package co.ralderex.goalsome2.View.Today

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.uiUtils.BasicUiUtils
import co.ralderex.goalsome2.R

import kotlinx.android.synthetic.main.view_today_intro.view.*

class TodayIntroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        View.inflate(context, R.layout.view_today_intro, this)
        containerView.setOnClickListener() {
            todayIntroViewListener ?. didTapGuideView()
        }
    }

    // Because the overlay sits at screen 0,0, the screen pixels in origin serve directly as x and
    // y within it.
    fun configureStep(origin: IntArray, isCheckBtn: Boolean) {
        checkBtn.x = origin[0].toFloat()
        checkBtn.y = origin[1].toFloat()
        checkBtn.visibility = View.VISIBLE
        // The caption's y uses checkBtn.height, which is 0 if the button has not been laid out
        // yet, putting the caption just 12 dp below its top.
        commentView.y = checkBtn.y + checkBtn.height + BasicUiUtils.dip2px(context, 12.0f)
        commentView.visibility = View.VISIBLE
        if (isCheckBtn) {
            commentTitleView.text = "打卡按钮在这。"
        } else {
            commentTitleView.text = "计时按钮在这。"
        }
        // The same flag also picks the icon: true shows ic_check_btn, false shows ic_start_btn.
        if (isCheckBtn) {
            checkBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_btn))
        } else {
            checkBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_start_btn))
        }
    }

    var todayIntroViewListener: TodayIntroViewListener ? = null

    interface TodayIntroViewListener {
        fun didTapGuideView()
    }
}
