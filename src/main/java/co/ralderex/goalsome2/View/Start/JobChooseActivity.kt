/*
 * Lets the user pick a job from a list and confirms it. The list comes from UserService.jobs when
 * that is already filled. Otherwise it is downloaded first, behind a loading indicator. The start
 * button sends the job the adapter holds as selected to UserService.changeMyJob. The intent flag
 * isSetting decides whether the screen then closes or opens the main page. initView must run
 * before initData, because loadJobs casts the adapter that initListView installs.
 */
package co.ralderex.goalsome2.View.Start

import android.os.Bundle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.Job
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper
import kotlinx.android.synthetic.main.activity_job_choose.*

class JobChooseActivity : BaseActivity() {
    // Read from the intent before the list is built, so both JobAdapter and changeMyJob receive
    // the caller's value.
    var isSetting = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_choose)
        isSetting = intent.getBooleanExtra("isSetting", false);


        initView()
        initEvent()

        initData()

    }


    private fun initView() {
        initListView();
    }

    private fun initData() {
        // If judgeNotNull accepts the cached jobs, they are shown at once. If the download fails,
        // loadJobs is not called and the adapter keeps whatever list it started with.
        if (BasicUtils.judgeNotNull(UserService.jobs))
            loadJobs();
        else {

            UIHelper.showLoading(this)
            UserService.downloadJobs(this) {isOk ->
                UIHelper.hideLoading()
                if (isOk) {
                    loadJobs();
                }
            }
        }
    }

    private fun loadJobs() {
        val adapter = recyclerView.adapter as JobAdapter
        // The safe cast hands the adapter null when the cached jobs are not an ArrayList.
        adapter.jobList = UserService.jobs as? ArrayList<Job>;
        adapter.notifyDataSetChanged()

    }


    private fun initEvent() {


        val activity = this;
        startBtn.setOnClickListener {
            // The selection is read when the button is clicked. With nothing selected, only an
            // error is shown and no request is sent.
            val job = (recyclerView.adapter as JobAdapter).selectedJob
            if (job != null) {
                UIHelper.showLoading(activity)
                UserService.changeMyJob(activity, job, isSetting) {
                    UIHelper.hideLoading()
                    if (isSetting)
                        finish()
                    else
                        PageHelper.openMain(activity)

                }
            } else {
                UIHelper.showError(activity, "请选择一个身份")
            }
        }
    }


    private fun initListView() {
        val activity = this;
        recyclerView.layoutManager = LinearLayoutManager(activity);
        recyclerView.adapter = JobAdapter(activity, isSetting);
        recyclerView.itemAnimator = DefaultItemAnimator()
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

    }
}
