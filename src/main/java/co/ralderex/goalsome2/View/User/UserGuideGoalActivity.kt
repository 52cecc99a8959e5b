/*
 * First step of a guide that asks for a project name, framed either for a team passed in as JSON
 * or for the user alone. Tapping the start button, or pressing send, done or Enter in the name
 * field, validates the trimmed name and opens the project guide with it. The activity stores
 * itself in a static field so that the next guide page can close it.
 */
package co.ralderex.goalsome2.View.User

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

class UserGuideGoalActivity : BaseActivity() {
    private var team: Team? = null

    // region life

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)
        super.onCreate(savedInstanceState)

        // Set before any UI work so the project guide page can finish this one through the
        // companion field.
        INSTANCE = this
        setContentView(R.layout.activity_user_guide_goal)

        disableSwipeBackGesture()

        val teamString = intent.getStringExtra("team")
        // The team extra is optional; without it the label falls back to the personal wording.
        teamString?.let { this.team = JSON.parseObject(it, Team::class.java) }
        if (team != null) findViewById<TextView>(R.id.jobLabel).text = "在[${team!!.name}]中"
        else findViewById<TextView>(R.id.jobLabel).text = "为了自己的目标"

        initEvent()
    }

    // endregion

    // region init

    private fun initEvent() {
        findViewById<TextViewWithClickEffect>(R.id.startBtn).setOnClickListener { this.didTapDone() }
        // Returning true consumes the key or action so the field does not handle it again; other
        // actions pass through.
        findViewById<EditText>(R.id.projectField).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null && KeyEvent.KEYCODE_ENTER == event.keyCode && KeyEvent.ACTION_DOWN == event.action) {
                this.didTapDone()
                true
            } else {
                false
            }
        }
    }

    // endregion

    // region action handler

    private fun didTapDone() {
        // Only trimmed names of 1 to 20 characters pass, e.g. three spaces trim to empty and are
        // rejected.
        if (findViewById<EditText>(R.id.projectField).text.trim().isEmpty() || findViewById<EditText>(R.id.projectField).text.trim().length > 20) {
            UIHelper.showError(this, "项目名在1到20个字符以内")
            return
        }

        UIHelper.hideKeyboard(this)

        PageHelper.openUserProjectGuide(this, findViewById<EditText>(R.id.projectField).text.trim().toString())
    }

    // endregion

    companion object {
        /**
         * Holds the most recently created instance; reading it before any onCreate throws.
         */
        lateinit var INSTANCE: UserGuideGoalActivity
    }
}
