/*
 * Inflates the notification layout and sets up its top navigation bar with no complete button, a
 * back button and a fixed title.
 */
package co.ralderex.goalsome2.View.Notification

import android.os.Bundle
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.TopNavigationBar

class AllNotificationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_notification)
        // init navigation bar
        findViewById<TopNavigationBar>(R.id.navigationBar).hideCompleteBtn()
        findViewById<TopNavigationBar>(R.id.navigationBar).showBackBtn()
        findViewById<TopNavigationBar>(R.id.navigationBar).configureTitle("私信")
        // Passing this compiles only because BaseActivity implements the bar's click listener
        // type, so bar taps go to that class.
        findViewById<TopNavigationBar>(R.id.navigationBar).setOnBarButtonClickedListener(this)
    }
}
