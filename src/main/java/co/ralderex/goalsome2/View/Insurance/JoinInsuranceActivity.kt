/*
 * Runs the payment step for joining insurance: the user chooses between paying immediately and the
 * share option, pays through InsuranceService, and then reaches the ranking page. The choice lives
 * as the selected state of two radio buttons. isSharePay remembers which option was paid for, and
 * isShared turns true once the share callback has run. Control flows from payBtn to
 * InsuranceService.doPayment, then to a PayResultMessageEvent on EventBus, then either to
 * showShareView or straight to the ranking page. After sharing, onResume completes the navigation.
 * The share poster URL is cached in InsuranceService.sharedImageUrl and fetched through join when
 * it is absent.
 */
package co.ralderex.goalsome2.View.Insurance

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.PayResultMessageEvent
import co.ralderex.goalsome2.Model.Service.InsuranceService
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.ButtonWithClickEffect
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.TopNavigationBar
import co.ralderex.goalsome2.View.Common.UIHelper
import co.ralderex.goalsome2.View.Common.WebBrowserActivity
import com.facebook.drawee.view.SimpleDraweeView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class JoinInsuranceActivity : BaseActivity() {
    /**
     * Set when the pay button is tapped and read when the payment result arrives, to decide
     * between sharing and direct navigation.
     */
    var isSharePay = false
    /**
     * Set only by the shareImage callback; onResume checks it to move on to the ranking page.
     */
    var isShared = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_insurance)

        this.initView()
        this.initEvent()
    }

    private fun initEvent() {
        // Selecting one option clears the other, so at most one radio button is ever selected. It
        // then scrolls to a y equal to the container's height.
        this.findViewById<LinearLayout>(R.id.shareLayout).setOnClickListener {
            this.findViewById<Button>(R.id.payNowRadioBtn).isSelected = false
            this.findViewById<Button>(R.id.sharePayRadioBtn).isSelected = true

            this.findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, this.findViewById<LinearLayout>(R.id.container).height)
        }
        this.findViewById<RelativeLayout>(R.id.payNowLayout).setOnClickListener {
            this.findViewById<Button>(R.id.sharePayRadioBtn).isSelected = false
            this.findViewById<Button>(R.id.payNowRadioBtn).isSelected = true

            this.findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, this.findViewById<LinearLayout>(R.id.container).height)
        }

        // With no cached URL, join runs and the poster is set in its callback, but only if the URL
        // is non-null by then. Otherwise the cached URL is shown at once.
        if (InsuranceService.sharedImageUrl == null) {
            InsuranceService.join(this) {
                 if (InsuranceService.sharedImageUrl != null) {
                     this.findViewById<SimpleDraweeView>(R.id.postView).setImageURI(InsuranceService.sharedImageUrl!!)
                 }
            }
        }
        else {
            this.findViewById<SimpleDraweeView>(R.id.postView).setImageURI(InsuranceService.sharedImageUrl!!)
        }

        this.findViewById<ButtonWithClickEffect>(R.id.payBtn).setOnClickListener {
            // If neither option is selected, an error is shown and no payment starts.
            if (!this.findViewById<Button>(R.id.payNowRadioBtn).isSelected && !this.findViewById<Button>(R.id.sharePayRadioBtn).isSelected) {
                UIHelper.showError(this, "请选择直接报名或分享")

                return@setOnClickListener
            }

            if (this.findViewById<Button>(R.id.payNowRadioBtn).isSelected) {
                this.isSharePay = false

                InsuranceService.doPayment(this, false)
            }
            else {
                this.isSharePay = true

                InsuranceService.doPayment(this, true)
            }
        }
    }

    private fun showShareView() {
        if (InsuranceService.sharedImageUrl != null) {
            // Sharing needs the poster URL; isShared changes only inside the share callback, not
            // when sharing begins.
            InsuranceService.shareImage(this, InsuranceService.sharedImageUrl!!) {
                this.isShared = true
            }
        }
        else {
            UIHelper.showError(this, "请等待分享图片加载完成")
        }
    }

    public override fun onStart() {
        super.onStart()
        // Subscription lasts only from onStart to onStop, and the subscriber is not sticky, so a
        // payment result posted while the activity is stopped never reaches onMessageEvent.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PayResultMessageEvent) {
        // Only successful insurance payments act here. The user is marked as an insurance user and
        // a profile change is announced before any navigation.
        if (event.isInsurancePay) {
            if (event.isPaidSuccess) {
                UserUtils.markAsInsuranceUser()
                UserService.notifyMyInfoChanged()

                if (this.isSharePay) {
                    this.showShareView()
                }
                else {
                    this.toRankViewController()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // When the app returns from sharing, the first onResume with isShared set navigates on.
        if (this.isShared) {
            this.toRankViewController()
        }
    }

    private fun toRankViewController() {
        // Opens the ranking page, then finishes both this activity and the one held in
        // WebBrowserActivity.INSTANCE, if that page is still open.
        PageHelper.openInsuranceRank(this)

        finish()
        WebBrowserActivity.INSTANCE?.finish()
    }

    private fun initView() {
        this.findViewById<TopNavigationBar>(R.id.navigationBar).showBackBtn()
        this.findViewById<TopNavigationBar>(R.id.navigationBar).hideCompleteBtn()
        this.findViewById<TopNavigationBar>(R.id.navigationBar).configureTitle("支付报名费") 
        this.findViewById<TopNavigationBar>(R.id.navigationBar).setOnBarButtonClickedListener(this)

        this.findViewById<SimpleDraweeView>(R.id.headerView).setActualImageResource(R.drawable.insurance_header)

        // The discount label is visible only when InsuranceService.inviterStr is non-null.
        if (InsuranceService.inviterStr != null) {
            this.findViewById<TextView>(R.id.discountLabel).visibility = View.VISIBLE
        }
        else {
            this.findViewById<TextView>(R.id.discountLabel).visibility = View.GONE
        }

        // Prices are read from InsuranceService once, in initView, and are not refreshed
        // afterwards.
        this.findViewById<TextView>(R.id.payNowPriceLabel).text = "报名费: " + InsuranceService.payImmediatePrice + "元"
        this.findViewById<TextView>(R.id.sharePriceLabel).text = "报名费: " + InsuranceService.sharedPrice + "元"
    }
}
