/*
 * Second guide page: it shows the project name received from the goal page with an underlined
 * intro text, and on start closes both guide pages and opens project editing with that name.
 */
package co.ralderex.goalsome2.View.User

import android.os.Bundle
import android.widget.TextView

import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect

class UserGuideProjectActivity : BaseActivity() {

    // region life

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_guide_project)

        val projectName = intent.getStringExtra("ProjectName")

        disableSwipeBackGesture()

        initEvent(projectName)
    }

    // endregion

    // region init

    private fun initEvent(projectName: String) {
        val introText = "在狗剩，我们把为了实现目标\n要做的事称为项目。"
        // underline the word before the trailing full stop
        val span = StringUtils.getUnderLineSpannable(introText, introText.length - 3, introText.length - 1)
        findViewById<TextView>(R.id.introLabel).text = span

        // The label doubles as storage; the start handler reads the name back from it.
        findViewById<TextView>(R.id.projectNameLabel).text = projectName

        findViewById<TextViewWithClickEffect>(R.id.startBtn).setOnClickListener {
            // Depends on the goal page having run its onCreate, since INSTANCE is lateinit; both
            // guide pages close so back navigation skips them.
            UserGuideGoalActivity.INSTANCE.finish()
            this.finish()
            // Passes null and the project name, the same value that arrived in the intent extra.
            PageHelper.openProjectEdit(this, null, findViewById<TextView>(R.id.projectNameLabel).text.toString())
        }
    }

    // endregion
}
