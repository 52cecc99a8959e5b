/*
 * Shows market statistics and the user's own earnings, with buttons that open the choose, withdraw
 * and history pages. configure fills every label from a BaoMineStatus and keeps that object. While
 * the view is attached to a window, it listens on EventBus for pay results. A successful Bao
 * payment adds WeixinService.lastPayAmount to the kept locked amount and redraws that label.
 * Payments that arrive before configure runs change nothing.
 */
package co.ralderex.goalsome2.View.Bao

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import co.ralderex.goalsome2.Model.Common.appUtils.BaoUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.PayResultMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.BaoMineStatus
import co.ralderex.goalsome2.Model.Service.WeixinService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.PageHelper

import kotlinx.android.synthetic.main.view_market_bao.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BaoMarketView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * This is the same object passed to configure, so changeLocked also changes the caller's
     * instance.
     */
    private var marketStatus:BaoMineStatus? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_market_bao, this)
        // The click listeners use synthetic view references, which resolve only after the layout
        // is inflated above.
        initEvent()
    }

    fun configure(marketStatus:BaoMineStatus){
        this.marketStatus = marketStatus

        val market = marketStatus.market
        successCountLabel.text = market.successCount.toInt().toString()
        failureCountLabel.text = market.failureCount.toInt().toString()
        averageEarnAmountLabel.text = BaoUtils.getDoubleWithDecimalPoint(market.averageEarnAmount)
        // The sign picks the style. A positive amount gets green and "+ ¥"; a negative one gets
        // red and "- ¥" with its absolute value, so -1.5 shows "- ¥" followed by 1.5 formatted.
        // Zero is grey with no sign. Span 0 to 1 sets size 30 on the sign character only.
        if(marketStatus.earnYesterday.compareTo(0.0) > 0){
            myEarnLabel.setTextColor(ContextCompat.getColor(context, R.color.score_green))
            myEarnLabel.text = StringUtils.getSizeSpannable("+ ¥" + BaoUtils.getDoubleWithDecimalPoint(marketStatus.earnYesterday),0,1,30)
        }else if(marketStatus.earnYesterday.compareTo(0.0) < 0){
            myEarnLabel.setTextColor(ContextCompat.getColor(context, R.color.red))
            myEarnLabel.text = StringUtils.getSizeSpannable("- ¥" + BaoUtils.getDoubleWithDecimalPoint(Math.abs(marketStatus.earnYesterday)),0,1,30)
        }else{
            myEarnLabel.setTextColor(ContextCompat.getColor(context, R.color.grey))
            myEarnLabel.text = "¥" + BaoUtils.getDoubleWithDecimalPoint(marketStatus.earnYesterday)
        }
        // Only total earnings pass true to getMoneyWithFlag.
        earnAllLabel.text = BaoUtils.getMoneyWithFlag(marketStatus.earnAll,true)
        lockedLabel.text = BaoUtils.getMoneyWithFlag(marketStatus.locked,false)
        withdrawLabel.text = BaoUtils.getMoneyWithFlag(marketStatus.withdraw,false)
    }

    /**
     * Does nothing until configure has stored a status.
     */
    private fun changeLocked(value: Int) {
        if (marketStatus != null) {
            marketStatus!!.locked += value
            lockedLabel.text = BaoUtils.getMoneyWithFlag(marketStatus!!.locked,false)
        }
    }

    private fun initEvent() {
        joinBaoBtn.setOnClickListener {
            PageHelper.openBaoChoose(context)
        }

        withdrawBtn.setOnClickListener {
            PageHelper.openWithdraw(context)
        }

        detailBtn.setOnClickListener {
            PageHelper.openBaoHistory(context)
        }
    }

    /**
     * Registration pairs with unregistration on detach, so only attached views receive pay events.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because it updates a label. The amount check skips last
     * payments of zero or less.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: PayResultMessageEvent){
        // 是狗剩宝支付
        if(messageEvent.isBaoPay && messageEvent.isPaidSuccess && WeixinService.lastPayAmount > 0){
            // 已付款
            changeLocked(WeixinService.lastPayAmount)
        }
    }
}
