/*
 * Shows a withdrawal screen that either displays a pending withdrawal application or lets the user
 * request a new one. On creation it asks the server for an existing application; if one comes
 * back, the waiting view replaces the form. Otherwise the withdrawable maximum comes from
 * InsuranceService or BaoService, depending on the isInsurance flag from the launching intent, and
 * that maximum is stored in maxAvailable. Tapping apply validates the input against that maximum
 * and confirms in a dialog. It then sends the request through the service that matches the flag.
 */
package co.ralderex.goalsome2.View.Bao

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.BaoUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.DateUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.BaoWithdrawApply
import co.ralderex.goalsome2.Model.Service.BaoService
import co.ralderex.goalsome2.Model.Service.InsuranceService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import kotlinx.android.synthetic.main.activity_withdraw.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WithdrawActivity : BaseActivity() {

    /**
     * Set from the intent extra, defaulting to false. It selects both where the maximum is read
     * from and which service sends the withdrawal.
     */
    var isInsurance: Boolean = false

    /**
     * The upper bound that didTapApply checks. It stays 0.0 unless showWithdrawView runs, so
     * without a withdrawable amount every positive input is rejected.
     */
    private var maxAvailable: Double = 0.0

    /////////////////////////////////////////////////////////////////////////// UI Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_withdraw)

        // Read before initData, because the network callback branches on this flag.
        isInsurance = intent.getBooleanExtra("isInsurance", false)
        initView()
        initData()

    }

    /////////////////////////////////////////////////////////////////////////// UI Initialization

    private fun initView() {
        navigationBar.configureTitle("申请提现")

        navigationBar.hideCompleteBtn()
        navigationBar.showBackBtn()
        navigationBar.setOnBarButtonClickedListener(this)

        applyBtn.setOnClickListener {
            didTapApply()
        }
    }

    private fun initData() {
        UIHelper.showLoading(this)

        // A pending application of this kind found here takes priority over the form, and the
        // callback returns early after showing it.
        val pending = if (isInsurance) ApiClient.insuranceApiServices.getWithdrawApply() else ApiClient.baoApiServices.getWithdrawApply()
        pending.enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                UIHelper.showError(this@WithdrawActivity, "无法访问格式网络")
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                UIHelper.hideLoading()

                // A null response or body, a result that is not ok, or null data all fall through
                // to the form-or-empty decision below.
                val result = response?.body()
                if (result != null) {
                    if (result.isOk && result.data != null) {
                        val apply = JSON.parseObject(result.data, BaoWithdrawApply::class.java)
                        showWaitingView(apply)
                        return
                    }
                }

                // Example: a tempWithdraw of 50.0 shows the form with a maximum of 50 and opens
                // the keyboard. A value of 0 or below shows the no-withdraw view.
                if (isInsurance) {
                    if (InsuranceService.tempWithdraw > 0) {
                        showWithdrawView(InsuranceService.tempWithdraw)
                        UIHelper.openKeyboard(this@WithdrawActivity, amountInput)

                    }else {
                        showNoWithdrawView()
                    }
                }else {
                    // If no status was loaded (null), the no-withdraw view is shown, the same as
                    // for a zero or negative withdraw amount.
                    val yesterdayStatus = BaoService.myYesterdayBaoMineStatus
                    if (yesterdayStatus != null && yesterdayStatus.withdraw > 0) {
                        showWithdrawView(yesterdayStatus.withdraw)
                        UIHelper.openKeyboard(this@WithdrawActivity, amountInput)
                    }else {
                        showNoWithdrawView()
                    }
                }
            }
        })
    }

    /////////////////////////////////////////////////////////////////////////// UI Components Setting

    fun showWaitingView(item: BaoWithdrawApply) {
        navigationBar.configureTitle("提现审核中")
        withdrawView.visibility = View.GONE
        waitingView.visibility = View.VISIBLE

        // createdAt is multiplied by 1000 and converted to a Long before formatting.
        applyTimeLabel.text = "申请时间 " + DateUtils.getInstance().formatTime(this, (item.createdAt * 1000).toLong())
        applyAmountLabel.text = "提现金额 " + BaoUtils.getDoubleWithDecimalPoint(item.amount) + "元"
    }

    private fun showWithdrawView(max: Double) {
        // Saved here so the value shown in maxAmountLabel is the same one the apply check later
        // uses.
        maxAvailable = max

        withdrawView.visibility = View.VISIBLE
        maxAmountLabel.text = "最多" + BaoUtils.getDoubleWithDecimalPoint(maxAvailable) + "元"
    }

    private fun showNoWithdrawView() {
        withdrawView.visibility = View.GONE
        noWithdrawView.visibility = View.VISIBLE
    }

    /////////////////////////////////////////////////////////////////////////// Setting Data

    private fun didTapApply() {
        // Both fields are trimmed and must be non-empty. The amount is checked first, so only one
        // error shows at a time.
        val amountString = amountInput.text.trim()
        val weixinString = weixinInput.text.trim()

        if (amountString.isEmpty()) {
            UIHelper.showError(this, "请输入提现金额")
            return
        }else if (weixinString.isEmpty()) {
            UIHelper.showError(this, "请输入微信号")
            return
        }

        var amount = 0.0
        try {
            // Any parsing exception, for example from an input like "12a", shows the format error
            // and stops.
            amount = amountString.toString().toDouble()

        }catch (e: Exception) {
            UIHelper.showError(this, "提现金额格式不正确")
            return
        }

        // Example with maxAvailable 50.0: 0 is rejected, 50 is accepted, and 50.01 is rejected.
        if (amount <= 0 || amount > maxAvailable) {
            UIHelper.showError(this, "提现金额不能小于0也不能大于可提现金额")
            return
        }

        UIHelper.hideKeyboard(this)
        // The keyboard is hidden first. Only the positive button sends anything; the negative
        // button just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("确认提现" + amount.toString() + "元到微信号" + weixinString + "么?")
            .setMessage("因微信号错误导致的损失由用户自己承担")
            .setPositiveButton("确认无误") { _, _ ->
                if (isInsurance) {
                    // The callback receives the created application. A non-null result switches to
                    // the waiting view, and a null result leaves the form as it is.
                    InsuranceService.sendWithdraw(this, amount, weixinString.toString()) {
                        apply -> if (apply != null){
                            showWaitingView(apply)
                        }
                    }

                }else {
                    // Same handling as the insurance branch, but sent through BaoService.
                    BaoService.sendWithdraw(this, amount, weixinString.toString()) {
                        apply -> if (apply != null){
                            showWaitingView(apply)
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()

    }
}
