/*
 * Builds the Bao join page: a navigation bar with only a cancel button, the intro text, a join
 * button that opens the choose page, and yesterday's average earning read from the status cached
 * in BaoService.
 */
package co.ralderex.goalsome2.View.Bao

import android.os.Bundle

import co.ralderex.goalsome2.Model.Common.appUtils.BaoUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Service.BaoService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper

import kotlinx.android.synthetic.main.activity_bao_intro.*

class BaoIntroActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bao_intro)
        initView()
    }

    private fun initView() {
        navigationBar.configureTitle("立即加入狗剩宝")
        navigationBar.showCancelBtn()
        navigationBar.hideCompleteBtn()
        navigationBar.setOnBarButtonClickedListener(this)

        introTextView.text = BaoUtils.getBaoIntroSpannableString(this)

        joinBaoBtn.setOnClickListener {
            PageHelper.openBaoChoose(this)
        }

        // Read once when the page is built, so later changes to the cached status do not update
        // the label.
        val myYesterdayBaoMineStatus = BaoService.myYesterdayBaoMineStatus
        // A missing status and a missing market both show a zero amount.
        if (myYesterdayBaoMineStatus?.market == null)
            averageEarnLabel.text = "¥0.00"
        else {
            var averageEarnAmount = "¥" + BaoUtils.getDoubleWithDecimalPoint(myYesterdayBaoMineStatus.market.averageEarnAmount)
            // The span runs from index 1 to the end, so every character after the ¥ sign gets size
            // 24; for ¥3.25 that is 3.25.
            averageEarnLabel.text = StringUtils.getSizeSpannable(averageEarnAmount,1,averageEarnAmount.length,24)
        }
    }
}
