/*
 * Statistics screen that shows activity_project_summary and sets up its top bar with a back
 * button, no complete button and a title. The activity registers itself as the bar's button
 * listener, so bar clicks reach it through BaseActivity.
 */
package co.ralderex.goalsome2.View.Project

import android.os.Bundle

import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.TopNavigationBar

class ProjectSummaryActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before findViewById can find navigationBar.
        setContentView(R.layout.activity_project_summary)

        // NavigationBar 默认配置
        val navigationBar = findViewById<TopNavigationBar>(R.id.navigationBar)
        navigationBar.hideCompleteBtn()
        navigationBar.showBackBtn()
        navigationBar.configureTitle("项目统计")

        // 点击事件监听设置
        navigationBar.onBarButtonClickedListener = this

    }

}
