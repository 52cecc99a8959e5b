/*
 * Shows a page under a top navigation bar with a fixed title, a back button and no complete
 * button. The activity is the bar's click listener through BaseActivity.
 */
package co.ralderex.goalsome2.View.Start

import android.os.Bundle

import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.TopNavigationBar

class DelegateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delegate)

        // top navigation bar
        findViewById<TopNavigationBar>(R.id.navigationBar).configureTitle("狗剩用户协议")
        findViewById<TopNavigationBar>(R.id.navigationBar).showBackBtn()
        findViewById<TopNavigationBar>(R.id.navigationBar).hideCompleteBtn()
        findViewById<TopNavigationBar>(R.id.navigationBar).setOnBarButtonClickedListener(this)
    }
}
