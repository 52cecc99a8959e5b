/*
 * Drives a one-screen, three-step sign-in. The user enters a mail address and the server is asked
 * whether that address is known. The form then becomes either a login form (password only) or a
 * registration form (username and password). The shared start button works out its step from which
 * inputs are visible, so changeStatus and the mail TextWatcher are what move the screen between
 * steps. Each request reads its fields through getMail, getUserName and getPassword, which show an
 * error and return null on bad input. On success the parsed User is stored and the app moves to
 * another page.
 */
package co.ralderex.goalsome2.View.Start

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.CommonService
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.PageHelper
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import kotlinx.android.synthetic.main.activity_login_or_register.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginOrRegisterActivity : BaseActivity() {

    // Override

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_or_register)

        initView()
        initEvent()
    }

    // Private

    private fun initView() {
        // Starts in the mail step. The username input is hidden here, and the start button treats
        // a hidden password input as the mail step.
        usernameInput.visibility = View.GONE
        rankLabel.text = "新加入的狗友"
        forgetBtn.visibility = View.VISIBLE
    }

    private fun initEvent() {
        startBtn.setOnClickListener {
            // The step is worked out from visibility, checked in order. No password field means
            // the mail is not checked yet. A password field without a username field means a known
            // mail (login). Both shown means a new mail (register).
            when {
                !passwordInput.isShown -> {
                    doCheckMail()
                }
                !usernameInput.isShown -> {
                    doLogin()
                }
                else -> {
                    doRegister()
                }
            }
        }

        forgetBtn.setOnClickListener {
            PageHelper.openPasswordForget(this)
        }

        passwordInput.setOnEditorActionListener { _, actionId, event ->
            if (UIHelper.isReturnKeyClicked(event, actionId)) {
                // Pressing return in the password field runs whatever step the start button would
                // run. Returning true consumes the event.
                startBtn.performClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        mailInput.addTextChangedListener( object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the mail drops back to the mail step (whitespace alone counts as
                // empty), so the next click checks the address again. Editing it to a non-empty
                // value leaves the current step as it is.
                if (mailInput.text.trim().isEmpty()) {
                    passwordInput.visibility = View.GONE
                    usernameInput.visibility = View.GONE
                    startBtn.text = "继续"
                    startBtn.isEnabled = true
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            { }
        })

        UIHelper.openKeyboard(this, mailInput)
    }

    private fun doCheckMail() {
        val mail = getMail() ?: return
        UIHelper.hideKeyboard(this)
        // Uses the button-only loading state, not UIHelper's indicator. onFailure undoes it
        // through hideLoading, and onResponse through changeStatus, which re-enables the button.
        showLoading()

        ApiClient.userApiServices.checkMail(mail).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                hideLoading()
            }

            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                val result = response.body()
                // Any reply without an ok body, including a missing body from an error status, is
                // treated as an unknown mail and switches to the registration form.
                if (result != null && result.isOk()) {
                    changeStatus(true)
                } else {
                    changeStatus(false)
                }
            }
        })
    }

    private fun doRegister() {
        val mail = getMail() ?: return
        val userName = getUserName() ?: return
        val password = getPassword() ?: return
        UIHelper.hideKeyboard(this)
        UIHelper.showLoading(this)

        ApiClient.userApiServices.register(mail, userName, password, null).enqueue(object : Callback<ApiResult> {
            // showError also hides the loading indicator opened above.
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showError(this@LoginOrRegisterActivity, t.toString())
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result != null && result.isOk()) {
                    UIHelper.hideLoading()

                    // store user info, and jump
                    val user = JSON.parseObject(result.data, User::class.java)
                    // The user is stored first, before afterLogin and the page jump run.
                    UserUtils.setCurrent(user)
                    UserService.afterLogin(this@LoginOrRegisterActivity)
                    // A new account goes on to the team invite code page, while a login goes
                    // straight to the main page.
                    PageHelper.openTeamInviteCode(this@LoginOrRegisterActivity)
                } else if (result != null) {
                    UIHelper.showError(this@LoginOrRegisterActivity, result.msg)
                } else {
                    // Retrofit leaves body() null for non-2xx responses, so such replies end up
                    // here.
                    UIHelper.showError(this@LoginOrRegisterActivity, "无法访问狗剩网络")
                }
            }
        })
    }

    private fun changeStatus(isLogin: Boolean) {
        if (isLogin) {
            passwordInput.visibility = View.VISIBLE
            usernameInput.visibility = View.GONE
            startBtn.text = "登录"
            UIHelper.openKeyboard(this, passwordInput)

        } else {
            passwordInput.visibility = View.VISIBLE
            usernameInput.visibility = View.VISIBLE
            startBtn.text = "注册"
            UIHelper.openKeyboard(this, usernameInput)
        }
        // Re-enabling here ends the loading state that doCheckMail put on the button.
        startBtn.isEnabled = true
    }

    private fun showLoading() {
        startBtn.text = "加载中.."
        startBtn.isEnabled = false
    }

    private fun hideLoading() {
        startBtn.text = "继续"
        startBtn.isEnabled = true
    }

    private fun doLogin() {
        val mail = getMail() ?: return
        val password = getPassword() ?: return
        UIHelper.hideKeyboard(this)
        UIHelper.showLoading(this)

        ApiClient.userApiServices.login(mail, password).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showError(this@LoginOrRegisterActivity, t.toString())
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result != null && result.isOk()) {
                    UIHelper.hideLoading()

                    // store user info, and jump
                    val user = JSON.parseObject(result.data, User::class.java)
                    UserUtils.setCurrent(user)
                    UserService.afterLogin(this@LoginOrRegisterActivity)
                    // Unlike registration, login also resets CommonService's init tag before the
                    // main page opens.
                    CommonService.resetInitTag()
                    PageHelper.openMain(this@LoginOrRegisterActivity)
                } else if (result != null) {
                    UIHelper.showError(this@LoginOrRegisterActivity, result.msg)
                } else {
                    UIHelper.showError(this@LoginOrRegisterActivity, "无法访问狗剩网络")
                }
            }
        })
    }

    private fun getMail(): String? {
        val mail = mailInput.text.trim()
        if (!StringUtils.isMail(mail)) {
            UIHelper.showError(this, "邮箱格式不正确")
            return null
        }

        // Length is measured after trimming, and the upper bound is exclusive: a 49-character
        // address passes, and a 50-character one is rejected.
        if (50 <= mail.length || 1 > mail.length) {
            UIHelper.showError(this, "邮箱长度在50个字符之间")
            return null
        }

        return mail.toString()
    }

    private fun getUserName(): String? {
        val userName = usernameInput.text.trim()
        // Accepts 1 to 10 characters after trimming, so a name made only of spaces fails.
        if (10 < userName.length || 1 > userName.length) {
            UIHelper.showError(this, "用户名长度在10个字符以内")
            return null
        }
        return userName.toString()
    }

    private fun getPassword(): String? {
        val password = passwordInput.text.trim()
        // Accepts 1 to 29 characters. Surrounding spaces are trimmed before the check and are not
        // part of the password that is sent.
        if (30 <= password.length || 1 > password.length) {
            UIHelper.showError(this, "密码长度在30个字符以内")
            return null
        }
        return password.toString()
    }
}
