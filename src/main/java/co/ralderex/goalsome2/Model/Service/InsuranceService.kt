package co.ralderex.goalsome2.Model.Service

import android.content.Context

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.NetworkUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Common.uiUtils.ToastUtil
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.BaoWithdrawApply
import co.ralderex.goalsome2.Model.Entity.Temporary.WXOrder
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object InsuranceService {

    /**
     * Base from which both prices are derived: payImmediatePrice is 50, or 40 when an inviter is
     * set.
     */
    private var price = 50

    /**
     * sendWithdraw subtracts each successful withdrawal amount from this value.
     */
    var tempWithdraw = 0.0           // 提现的临时变量

    /**
     * Only a successful join sets this; while it is null, the shareMine link runs a join before
     * sharing.
     */
    var sharedImageUrl: String? = null
    /**
     * Once set, readInviterFromCopyBoard leaves it unchanged.
     */
    var inviterStr: String? = null

    // 当前价格
    val payImmediatePrice
        get() = if (inviterStr != null) price - 10 else price

    /**
     * Ten below payImmediatePrice, so it is 40 without an inviter and 30 with one.
     */
    val sharedPrice
        get() = payImmediatePrice - 10

    //打开保险页面，并加入保险
    fun openJoinInsurance(context: Context) {
        // A missing inviter goes into the page query as "0".
        val inviterStr = inviterStr ?: "0"
        // The !! throws if no user is logged in.
        PageHelper.openWebBrowser(context, "https://app.example/insurance/mine/${UserUtils.current!!.cloudId}?inviter=$inviterStr")
        // Runs without a callback while the page opens, so sharedImageUrl is filled in the
        // background.
        join(context)
    }

    //加入保险，成功后记录分享图片地址
    fun join(context: Context, complete: (() ->Unit)? = null) {
        // When offline it still calls complete, so that callers such as the shareMine handler can
        // go on and report the missing image.
        if (NetworkUtils.isNetWorkEnabled(context).not()) {
            complete?.invoke(); return
        }

        ApiClient.insuranceApiServices.join(inviterStr).enqueue(object : Callback<ApiResult?> {
            override fun onResponse(call: Call<ApiResult?>, response: Response<ApiResult?>?) {
                val result = response?.body()

                result?.let {
                    // A response that is not ok keeps any earlier URL.
                    if (it.isOk)
                        sharedImageUrl = result.data
                }

                // This runs after every response, good or bad, so callers must check
                // sharedImageUrl themselves.
                complete?.invoke()
            }

            override fun onFailure(call: Call<ApiResult?>, t: Throwable) {
                complete?.invoke()
            }
        })
    }

    fun doPayment(context: Context, isShared: Boolean) {
        if (!NetworkUtils.isNetWorkEnabled(context)) {
            UIHelper.showNetworkError(context)
            return
        }

        UIHelper.showLoading(context)

        // The price is fixed here before the request and sent to WeixinService; it does not come
        // from the server.
        val price = if (isShared)
                        sharedPrice
                    else
                        payImmediatePrice

        ApiClient.insuranceApiServices.payment(isShared, inviterStr).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()

                // Only this branch hides the loading view here, and the error branch may pass a
                // null result to showApiError.
                if (result != null && result.isOk) {
                    UIHelper.hideLoading()
                    // result.data carries the order as a JSON string.
                    val order = JSON.parseObject(result.data, WXOrder::class.java)

                    if (order != null)
                        WeixinService.doPay(order, price, WeixinService.ORDER_TYPE.INSURANCE)
                    else
                        ToastUtil.showShort(context, "支付失败，请稍候再试")
                } else {
                    UIHelper.showApiError(context, result)
                }
            }

            override fun onFailure(call: Call<ApiResult>?, t: Throwable) {
                UIHelper.showError(context, t.toString())
            }
        })
    }

    fun handleGoalsomeUri(context: Context, url: String) {
        val paths = url.split("goalsome://")
        if (paths.size > 1) {
            val path = paths[1]

            // The order of the checks matters: "bao/insurance/payMyself" also contains
            // "bao/insurance/pay", so the payMyself check must stay before the pay check.
            if (path.contains("bao/insurance/shareMine")) {
                // A local copy lets the mutable property be used as non-null.
                val sharedImageUrl = sharedImageUrl
                if (sharedImageUrl != null) {
                    shareImage(context, sharedImageUrl)
                } else {
                    // The callback reads the property again after join has had a chance to fill
                    // it.
                    join(context) {
                        // 加入后再尝试分享图片
                        val url = InsuranceService.sharedImageUrl

                        if (url != null)
                            shareImage(context, url)
                        else
                            UIHelper.showError(context, "无法加载要分享的图片，请稍候再试")
                    }
                }

            } else if (path.contains("bao/insurance/payMyself")) {
            } else if (path.contains("bao/insurance/join")) {
                PageHelper.openJoinInsurance(context)
            } else if (path.contains("bao/insurance/pay")) {
            }
        }
    }

    //分享图片，并上报分享统计
    fun shareImage(context: Context, imageUrl: String, startCallback: (() ->Unit)? = null) {
        // The share starts without waiting for the statistics report below.
        ShareService.shareImage(context, imageUrl, "狗剩新年挑战，一起搞定今年目标。", startCallback)

        // The report is sent no matter how the share turns out, and its response is ignored.
        ApiClient.insuranceApiServices.analyze(UserUtils.current!!.cloudId, true).enqueue(object : Callback<ApiResult?> {
            override fun onFailure(call: Call<ApiResult?>, t: Throwable) {
            }

            override fun onResponse(call: Call<ApiResult?>, response: Response<ApiResult?>) {
            }
        })
    }

    // 读取剪贴板，检查有无邀请信息，如果有则记录邀请人
    fun readInviterFromCopyBoard(context: Context) {
        val text = StringUtils.getCopyText(context)

        // The text is parsed only when it starts with the marker and no inviter is stored yet.
        if (text != null && text.startsWith("#Goalsome新年挑战#") && (inviterStr == null)) {
            // For "#Goalsome新年挑战#[123]abc", splitting on "[" gives "123]abc", and splitting that
            // on "]" gives "123".
            val parts1 = text.split("[")
            if (parts1.size > 1) {
                val parts2 = parts1[1].split("]")
                if (parts2.size > 0) {
                    inviterStr = parts2[0]
                }
            }
        }
    }

    // 发起提现
    fun sendWithdraw(context: Context, amount: Double, weixin: String, complete: (BaoWithdrawApply?) -> Unit) {
        UIHelper.showLoading(context)
        ApiClient.insuranceApiServices.applyWithdraw(amount, weixin).enqueue(object : Callback<ApiResult?> {
            override fun onFailure(call: Call<ApiResult?>?, t: Throwable) {
                UIHelper.showError(context, "无法访问格式网络")
                complete(null)
            }

            override fun onResponse(call: Call<ApiResult?>?, response: Response<ApiResult?>?) {
                UIHelper.hideLoading()

                val result = response?.body()

                // Success needs an ok result and non-null data.
                if (result != null && result.isOk && result.data != null) {
                    val withdrawApply = JSON.parseObject(result.data, BaoWithdrawApply::class.java)

                    // 提现成功，余额需要重新扣除该金额
                    tempWithdraw -= amount

                    complete(withdrawApply)
                } else {
                    // When there is a body, the server's own message is shown.
                    if (result != null)
                        UIHelper.showError(context, result.msg)
                    else
                        UIHelper.showError(context, "无法访问格式网络")

                    complete(null)
                }
            }
        })
    }
}
