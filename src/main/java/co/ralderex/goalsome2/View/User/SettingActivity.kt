/*
 * Settings screen that sets up the navigation bar, fills in labels from the current user, and
 * wires each button to a page or service call. It requires a current user, because both the setup
 * and the challenge button handler force-unwrap UserUtils.getCurrent(). The challenge button's
 * text and its action both depend on isInsuranceUser. The password button is shown only when the
 * user has a non-empty mail.
 */
package co.ralderex.goalsome2.View.User

import android.os.Bundle
import android.view.View

import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.BasicUtils
import co.ralderex.goalsome2.Model.Service.InsuranceService
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper

import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
        initEvent()
    }
    private fun initView() {
        navigationBar.setOnBarButtonClickedListener(this)
        navigationBar.configureTitle("设置")
        navigationBar.hideCompleteBtn()
        navigationBar.showBackBtn()
        val user = UserUtils.getCurrent()!!
        if (user.isInsuranceUser){
            this.joinInsuranceBtn.text = "我的新年挑战"
        } else {
            this.joinInsuranceBtn.text = "参加新年挑战"
        }
        // The let block returns Unit, so the immediately invoked lambda after ?: runs only when
        // mail is null. Null mail and empty mail both hide the button.
        user.mail?.let {
            if (it.isEmpty()){
                this.editPasswordBtn.visibility = View.GONE
            } else {
                this.editPasswordBtn.visibility = View.VISIBLE
            }
        } ?: { this.editPasswordBtn.visibility = View.GONE }()
        // The label is this fixed prefix followed by the app's version name.
        this.versionLabel.text = "示例工作室 - Goalsome v" + BasicUtils.getVersionName(this)
    }
    private fun initEvent() {
        this.joinInsuranceBtn.setOnClickListener {
            // The user is read again at click time instead of reusing the one from initView, so
            // the branch follows whatever is stored when the button is tapped.
            val user = UserUtils.getCurrent()!!
            if (user.isInsuranceUser){
                PageHelper.openInsuranceRank(this)
            } else {
                InsuranceService.openJoinInsurance(this)
            }
        }
        this.editInfoBtn.setOnClickListener { PageHelper.openUserInfoEdit(this) }
        this.editPasswordBtn.setOnClickListener { PageHelper.openPasswordChange(this) }
        this.logoutBtn.setOnClickListener { UserService.logout(this) }
        this.feedbackBtn.setOnClickListener { UserService.talkToPM(this) }
    }
}
