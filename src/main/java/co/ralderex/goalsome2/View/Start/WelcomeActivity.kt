/*
 * Shows the welcome screen with three ways in: the mail button opens login or registration, the
 * Weixin button shows a loading indicator and starts a Weixin login, and the delegate button opens
 * the delegate view. On creation it also starts a job download and reads an inviter from the copy
 * board. The Weixin login result comes back as a sticky UserMessageEvent over EventBus, which this
 * activity receives only between onStart and onStop. A new user is sent to the team invite code
 * page; any other user gets the init tag reset and is sent to the main page.
 */
package co.ralderex.goalsome2.View.Start

import android.os.Bundle
import android.view.View
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.MessageEvent.UserMessageEvent
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.CommonService
import co.ralderex.goalsome2.Model.Service.InsuranceService
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.Model.Service.WeixinService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper
import kotlinx.android.synthetic.main.activity_welcome.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WelcomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)

        disableSwipeBackGesture()

        initEvent()
    }

    private fun initEvent() {
        mailBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PageHelper.openLoginOrRegister(this@WelcomeActivity, true, null)
            }
        })

        weixinBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                UIHelper.showLoading(this@WelcomeActivity)
                WeixinService.doLogin()
            }
        })

        delegateBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                PageHelper.openDelegateView(this@WelcomeActivity)
            }
        })

        UserService.downloadJobs(this, null)

        InsuranceService.readInviterFromCopyBoard(this)
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop means events reach this activity only
        // while it is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Because the subscription is sticky, a login result posted while the activity was stopped is
     * delivered as soon as it registers again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: UserMessageEvent) {
        if (event.isWXLoginSuccess) {
            // The !! relies on a current user existing whenever a successful Weixin login is
            // reported; if there is none, this throws.
            val user:User = UserUtils.getCurrent()!!

            if(user.isNew){
                PageHelper.openTeamInviteCode(this@WelcomeActivity)
            }else{
                CommonService.resetInitTag()
                PageHelper.openMain(this@WelcomeActivity)
            }
        }
        // The sticky event is removed in every case, not only on success, so the next onStart does
        // not deliver it again and repeat the navigation.
        EventBus.getDefault().removeStickyEvent(event)
    }
}
