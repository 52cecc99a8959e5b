/*
 * Lets the user type a job name, suggests matching jobs from a server search, and submits the
 * chosen job. Each edit restarts a 1200 ms timer, so only the text left after a pause is searched.
 * Each response echoes its keywords. Only a response whose keywords equal the newest text replaces
 * the list and can set completeMatchJob, meaning a returned job whose name equals that text
 * exactly. Tapping a suggestion and pressing confirm both end in onJobSelected. Confirm submits
 * the exact match if one is known, and otherwise a new Job built from the typed text.
 */
package co.ralderex.goalsome2.View.Start

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.AutoCompleteJob
import co.ralderex.goalsome2.Model.Entity.Temporary.Job
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper
import com.alibaba.fastjson.JSON
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_job_input.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JobInputActivity : BaseActivity(), JobAutoCompleteAdapter.OnJobSelectedLinstener {

    /**
     * Newest text passed to delaySearch. Responses are compared against it to tell current results
     * from stale ones.
     */
    private var keywords: String? = null;
    private var completeMatchJob: Job? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_input);
        initView()


        initEvent()
    }

    private fun initView() {
        initListView();
    }

    private fun initListView() {
        val activity = this;
        recyclerView.layoutManager = LinearLayoutManager(activity);
        val adapter = JobAutoCompleteAdapter(activity)
        // Taps on suggestions come back through onJobSelected.
        adapter.onJobSelectedLinstener = this;

        recyclerView.adapter = adapter;
        recyclerView.itemAnimator = DefaultItemAnimator()
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

    }

    /**
     * Always calls changeMyJob with true and opens the main page in its callback, whichever path
     * produced the job.
     */
    override fun onJobSelected(job: Job) {
        val activity = this;

        UIHelper.showLoading(activity)
        UserService.changeMyJob(activity, job, true) {
            UIHelper.hideLoading()
            PageHelper.openMain(activity)
        }
    }


    private fun initEvent() {
        val activity = this;
        confirmBtn.setOnClickListener {
            // Length is measured after trimming, so "  abc " counts as 3 characters against the
            // limit of 10.
            val sequence = jobInput.text.trim()
            if (sequence.isNotEmpty()) {

                if (sequence.length > 10) {
                    UIHelper.showError(activity, "身份名称在10个字符以内")
                } else {
                    UIHelper.hideKeyboard(activity)

                    // Null until a current response has arrived, which is at least 1200 ms after
                    // the last edit. Pressing confirm earlier builds a new Job even if the server
                    // has one with that name.
                    if (completeMatchJob != null) {

                        onJobSelected(completeMatchJob!!)
                    } else {

                        val job = Job();
                        job.name = sequence.toString();
                        // A job that did not come from the search starts with total 0.
                        job.total = 0;


                        onJobSelected(job)
                    }
                }

            } else {
                UIHelper.showError(activity, "请输入您的身份")
            }
        }

        jobInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // Runs on every edit, deletions included. Clearing the field cancels any pending
                // search without scheduling another.
                delaySearch(1200, s.toString())

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Holds at most one pending search. Cancelling it in onDestroy stops a search from firing
     * after the activity is gone.
     */
    private var timer: Timer? = null;

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Typing "a", "ab", "abc" quickly cancels the first two timers, so only "abc" is searched,
     * 1200 ms after the last key.
     */
    private fun delaySearch(delayMineSecond: Long, keywords: String) {
        if (timer != null) {

            timer!!.cancel();
        }
        // Stored before the delay so a response can be checked against the newest input rather
        // than the one it was sent for; a match found for older input no longer holds.
        this.keywords = keywords;
        completeMatchJob = null;
        if (keywords.isNotEmpty()) {
            // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule further
            // tasks.
            timer = Timer();
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    // Uses the keywords captured when the task was scheduled, not the field, which
                    // may change before the task runs.
                    loadData(keywords);
                }

            }, delayMineSecond)
        }


    }

    private fun loadData(keywordsTag: String) {
        ApiClient.userApiServices.jobSearch(keywordsTag).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                // A network failure shows the throwable's text and leaves the list unchanged.
                UIHelper.showError(this@JobInputActivity, t.toString())
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result?.isOk == true) {

                    // The echoed keywords in the parsed AutoCompleteJob identify which input this
                    // response answers.
                    val autoCompleteJob = JSON.parseObject(result.data, AutoCompleteJob::class.java)

                    // An edit has already dropped the older match (delaySearch); a current response
                    // rebuilds it from its own list, while a stale one leaves it alone.
                    if (autoCompleteJob?.keywords == keywords) completeMatchJob = null;
                    if (result.data == null || autoCompleteJob == null || autoCompleteJob.keywords != keywords) {
                        //    结果为空或关键字已过期时不更新列表

                    } else {
                        recyclerView.adapter!!.let {
                            (it as JobAutoCompleteAdapter).jobList = autoCompleteJob.jobList as? ArrayList<Job>;

                            if (autoCompleteJob.jobList != null && autoCompleteJob.jobList!!.size > 0) {
                                // Matching is exact and case-sensitive against the untrimmed text,
                                // and the last equal name wins. With "abc " typed, a job named
                                // "abc" is not matched.
                                for (job in autoCompleteJob.jobList!!) {
                                    if (job.name == keywords) {
                                        completeMatchJob = job;
                                    }
                                }
                            }

                        }
                    }

                    // Runs for every ok response, including stale ones whose list was not
                    // replaced.
                    recyclerView.adapter?.let { it -> it.notifyDataSetChanged() }
                } else {
                    // A null body, as Retrofit returns for non-2xx replies, shows the fixed
                    // message. Otherwise the server's msg is shown.
                    if (result != null)
                        UIHelper.showError(this@JobInputActivity, result.msg)
                    else
                        UIHelper.showError(this@JobInputActivity, "无法访问格式网络")

                }
            }

        })
    }
}
