/*
 * Keeps the user's cached bao mining status and announces its changes over EventBus.
 * loadMyBaoStatus fills myYesterdayBaoMineStatus from the server and posts it as a sticky event.
 * sendWithdraw submits a withdrawal and lowers the cached withdraw amount on success.
 * notifyPaymentSuccess posts a one-off payment result event.
 */
package co.ralderex.goalsome2.Model.Service

import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Entity.MessageEvent.BaoMessageEvent
import co.ralderex.goalsome2.Model.Entity.MessageEvent.PayResultMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.BaoMineStatus
import co.ralderex.goalsome2.Model.Entity.Temporary.BaoWithdrawApply
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object BaoService {

    /**
     * Null until the first successful load; loading and withdrawing share it, and a withdrawal
     * changes it in place.
     */
    var myYesterdayBaoMineStatus: BaoMineStatus? = null

    fun loadMyBaoStatus(isForceRefreshBaoStatus: Boolean = false) {
        // Without force, an existing cached status skips the network call entirely.
        if (!isForceRefreshBaoStatus && myYesterdayBaoMineStatus != null) {
            return
        }

        ApiClient.baoApiServices.mine().enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                // A null body, a result that is not ok, or a failed call leaves the cached status
                // untouched and posts nothing.
                if (result?.isOk == true) {
                    myYesterdayBaoMineStatus = JSON.parseObject(result.data, BaoMineStatus::class.java)
                    myYesterdayBaoMineStatus?.let { notifyBaoStatus(it) }
                }
            }
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
            }
        })
    }

    internal fun notifyBaoStatus(mineBaoStatus: BaoMineStatus) {
        val event = BaoMessageEvent()
        event.marketStatus = mineBaoStatus
        // Posted sticky, so subscribers that register later still receive the latest status.
        EventBus.getDefault().postSticky(event)
    }

    fun sendWithdraw(context: Context, amount: Double, weixin: String, complete: (BaoWithdrawApply?) -> Unit) {
        UIHelper.showLoading(context)
        ApiClient.baoApiServices.applyWithdraw(amount, weixin).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
                complete(null)
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                UIHelper.hideLoading()
                val result = response?.body()
                // Success needs both an ok flag and non-null data; otherwise the server message is
                // shown, or a fixed text when there is no body, and complete receives null.
                if (result?.isOk == true && result.data != null) {
                    val apply = JSON.parseObject(result.data, BaoWithdrawApply::class.java)
                    // 更新金额
                    myYesterdayBaoMineStatus?.apply {
                        // Deducts locally rather than reloading, e.g. withdraw 50.0 minus amount
                        // 20.0 leaves 30.0; skipped when no status has been cached.
                        this.withdraw = this.withdraw - amount
                        notifyBaoStatus(this)
                    }
                    complete(apply)
                } else {
                    result?.let {
                        UIHelper.showError(context, it.msg)
                    } ?: UIHelper.showError(context, "无法访问格式网络")
                    complete(null)
                }
            }
        })
    }

    fun notifyPaymentSuccess(orderType: WeixinService.ORDER_TYPE) {
        val event = PayResultMessageEvent()
        // Any order type other than BAO is reported as an insurance payment.
        if (orderType == WeixinService.ORDER_TYPE.BAO) {
            event.isBaoPay = true
        } else {
            event.isInsurancePay = true
        }
        event.isPaidSuccess = true
        // Posted non-sticky, so only subscribers registered at this moment see it.
        EventBus.getDefault().post(event)
    }
}
