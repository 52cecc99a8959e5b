/*
 * Lets the user choose which projects belong to a team and returns that choice to the caller.
 * onCreate parses the team and its current project list from JSON intent extras. initView hands
 * both to TeamProjectManagerAdapter, which edits the list in place. onComplete serialises the
 * adapter's result back as JSON under RESULT_KEY and finishes.
 */
package co.ralderex.goalsome2.View.Team

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import co.ralderex.goalsome2.Model.Entity.Persistent.Project
import co.ralderex.goalsome2.Model.Entity.Temporary.Team
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import com.alibaba.fastjson.JSON
import kotlinx.android.synthetic.main.activity_team_project_manager.*

class TeamProjectManagerActivity : BaseActivity() {

    private lateinit var adapter: TeamProjectManagerAdapter

    private lateinit var team: Team
    private lateinit var teamProjectList: MutableList<Project>

    companion object {
        // Request code a caller can pass when it starts this screen for a result.
        val REQUEST = 1

        // A custom result code distinct from Activity.RESULT_OK, so a caller must compare against
        // this value to accept the returned list.
        val RESULT_OK = 10086
        // Names both the incoming extra and the outgoing one, so the project list arrives and
        // returns under the same key.
        val RESULT_KEY = "teamProjectList"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team_project_manager)
        isTouchOutsideToCloseKeyboard = false

        // Both extras must hold JSON, and the adapter later mutates the parsed project list
        // directly.
        team = JSON.parseObject(intent.getStringExtra("team"), Team::class.java)

        teamProjectList = JSON.parseArray(intent.getStringExtra(RESULT_KEY), Project::class.java)

        initView()
    }

    private fun initView() {
        navigationBar.configureTitle("小队项目管理")
        navigationBar.showBackBtn()
        navigationBar.configureCompleteBtn("保存")
        // Registering this activity as the listener routes the complete button to onComplete.
        navigationBar.setOnBarButtonClickedListener(this)

        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        adapter = TeamProjectManagerAdapter(this)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        adapter.configure(teamProjectList, team)
    }

    override fun onComplete() {
        val resultIntent = Intent()

        // This is the same list instance passed to configure, after the user's additions and
        // removals.
        val result = adapter.getResult()

        resultIntent.putExtra(RESULT_KEY, JSON.toJSONString(result))
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
