/*
 * Screen for changing the password: it opens the keyboard on the old-password field and waits for
 * the bar's complete button. onComplete checks both inputs, hides the keyboard, shows loading and
 * sends the change request. On success it stores the user returned by the server as the current
 * user, runs the post-login step and closes. On failure it shows either the server's message or a
 * generic network error.
 */
package co.ralderex.goalsome2.View.User

import android.os.Bundle

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON

import kotlinx.android.synthetic.main.activity_user_change_password.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserChangePasswordActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_change_password)
        initView()
        initEvent()
    }
    private fun initView(){
        navigationBar.showCancelBtn()
        navigationBar.configureCompleteBtn("保存")
        navigationBar.configureTitle("修改密码")
        navigationBar.setOnBarButtonClickedListener(this)
    }
    private fun initEvent() {
        UIHelper.openKeyboard(this, this.oldPasswordInput)
    }
    override fun onComplete() {
        val oldPassword = this.oldPasswordInput.text.trim().toString()
        // Trimmed lengths from 1 to 29 pass. An empty input or a 30-character one shows the error
        // and returns before any request is made.
        if (oldPassword.length < 1 || oldPassword.length > 29){ return UIHelper.showError(this, "旧密码长度在30个字符以内") }
        val newPassword = this.newPasswordInput.text.trim().toString()
        if (newPassword.length < 1 || newPassword.length > 29){ return UIHelper.showError(this, "新密码长度在30个字符以内") }
        // The keyboard is hidden and loading is shown only after both checks pass, so a rejected
        // input leaves the keyboard open.
        UIHelper.hideKeyboard(this)
        UIHelper.showLoading(this)
        ApiClient.userApiServices.changePassword(oldPassword, newPassword).enqueue(object : Callback<ApiResult>{
            override fun onFailure(call: Call<ApiResult>, t: Throwable) { UIHelper.showError(this@UserChangePasswordActivity, "无法访问狗剩网络") }
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result != null && result.isOk){
                    // The success notice also goes through showError.
                    UIHelper.showError(this@UserChangePasswordActivity, "密码修改成功")
                    // The response data is parsed as a User, and setCurrent runs before afterLogin
                    // so the post-login step works with the updated user.
                    val user = JSON.parseObject(result.data, User::class.java)
                    UserUtils.setCurrent(user)
                    UserService.afterLogin(this@UserChangePasswordActivity)
                    this@UserChangePasswordActivity.finish()
                    return
                }
                when {
                    // A body that is present but not OK shows the server's msg. A null body shows
                    // the same generic text as a network failure.
                    result != null -> UIHelper.showError(this@UserChangePasswordActivity, result.msg)
                    else -> UIHelper.showError(this@UserChangePasswordActivity, "无法访问狗剩网络")
                }
            }
        })
    }
}
