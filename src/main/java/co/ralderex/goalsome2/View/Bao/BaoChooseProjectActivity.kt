/*
 * Lets the user pick projects that are not finished and not yet in Bao, sends their ids to the
 * server, and hands the returned WeChat order to the payment service. The adapter reports a
 * running price through onPriceChanged. That price is kept in total and later passed to the
 * payment call. The payment outcome arrives later as a PayResultMessageEvent over EventBus, which
 * is only received between onStart and onStop. On success the user is marked and announced as a
 * Bao user, and the screen closes.
 */
package co.ralderex.goalsome2.View.Bao

import android.os.Bundle

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.PayResultMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.WXOrder
import co.ralderex.goalsome2.Model.Service.NotificationService
import co.ralderex.goalsome2.Model.Service.ProjectService
import co.ralderex.goalsome2.Model.Service.WeixinService
import co.ralderex.goalsome2.Model.Common.uiUtils.ToastUtil
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.TopNavigationBar
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import kotlinx.android.synthetic.main.activity_bao_choose_project.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BaoChooseProjectActivity : BaseActivity(), TopNavigationBar.OnBarButtonClickedListener, BaoProjectAdapter.OnBaoProjectChooseListener {

    /**
     * Holds the last price the adapter reported. It stays 0 until onPriceChanged is called, and it
     * is the amount given to doPay.
     */
    private var total = 0



    override fun onPriceChanged(total: Int) {
        this.total = total
        totalPriceLabel.text = "¥ $total"
    }

    /**
     * initView hides the complete button, so this callback has nothing to do.
     */
    override fun onComplete() {

    }

    override fun onBack() {
        finish()
    }

    override fun onCancel() {
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bao_choose_project)

        // initView must run first, because initEvent and initData cast recyclerView.adapter to
        // BaoProjectAdapter, and that adapter only exists after initListView.
        initView()

        initEvent()

        initData()
    }

    private fun initView() {
        navigationBar.configureTitle("选择项目")
        navigationBar.hideCompleteBtn()
        navigationBar.showBackBtn()
        navigationBar.setOnBarButtonClickedListener(this)

        initListView()
    }

    private fun initListView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = BaoProjectAdapter(this)
        adapter.onBaoProjectChooseListener = this
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    private fun initEvent() {
        payBtn.setOnClickListener {
            val adapter = recyclerView.adapter as BaoProjectAdapter
            val checkedProjectIdList = adapter.checkedProjectIdList
            // No request is sent when no project is checked.
            if (checkedProjectIdList.size == 0) {
                UIHelper.showError(this, "请选择项目")
            } else {
                UIHelper.showLoading(this)
                // The checked ids go to the server as one JSON array string.
                ApiClient.baoApiServices.join(JSON.toJSONString(checkedProjectIdList)).enqueue(object :
                    Callback<ApiResult> {
                    override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                        UIHelper.showError(this@BaoChooseProjectActivity, "加入狗剩宝出错，请稍后再试")
                    }

                    override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                        val result = response?.body()
                        UIHelper.hideLoading()
                        if (result != null && result.isOk) {
                            // data carries the order as a JSON string; a null parse result means
                            // no usable order came back.
                            val wxOrder = JSON.parseObject(result.data, WXOrder::class.java)
                            if (wxOrder != null) {
                                // The payment result is not handled here; it comes back later
                                // through onMessageEvent.
                                WeixinService.doPay(wxOrder, total, WeixinService.ORDER_TYPE.BAO)
                            } else {
                                ToastUtil.showShort(this@BaoChooseProjectActivity, "下单失败，请稍候再试")
                            }
                        } else {
                            if (result != null) {
                                UIHelper.showError(this@BaoChooseProjectActivity, result.msg)
                            } else {
                                UIHelper.showError(this@BaoChooseProjectActivity, "无法访问格式网络")
                            }
                        }
                    }
                }
                )
            }

        }
    }


    private fun initData() {
        val adapter = recyclerView.adapter as BaoProjectAdapter
        // If no projects are loaded, the adapter list is left as it was.
        if (ProjectService.getMyProjects() != null) {
            adapter.projectList = ArrayList()
            for (project in ProjectService.getMyProjects()!!) {
                // Only projects that are neither finished nor already in Bao can be chosen.
                if (!project.isFinished && !project.isBao) {
                    adapter.projectList?.add(project)
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    public override fun onStart() {
        super.onStart()
        // Because registration lasts only from onStart to onStop, a pay result posted while the
        // activity is stopped is not received.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PayResultMessageEvent) {
        // Pay results for other order types are ignored.
        if (event.isBaoPay) {
            if (event.isPaidSuccess) {
                UserUtils.markAsBaoUser()
                NotificationService.notifyIsBaoUser()
                finish()
            } else {
                UIHelper.showError(this, "支付失败，请重试")
            }
        }
    }
}
