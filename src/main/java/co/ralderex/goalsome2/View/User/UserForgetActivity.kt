/*
 * Runs a two-step password reset: the same button first requests a code for the entered mail
 * address, then, once the code field holds text, submits mail, code and new password. Each edit of
 * the code field relabels the button, and the click handler picks its action by comparing that
 * label, so the label strings and the branch conditions must stay in sync. The mail, password and
 * code properties read and validate their fields on every access, show an error and yield null
 * when invalid. Requests run asynchronously through Retrofit and report back through UIHelper.
 */
package co.ralderex.goalsome2.View.User

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.basicUtils.StringUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.R
import co.ralderex.goalsome2.View.Common.BaseActivity
import co.ralderex.goalsome2.View.Common.TextViewWithClickEffect
import co.ralderex.goalsome2.View.Common.UIHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserForgetActivity : BaseActivity() {

    // region life

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_forget)

        initView()
        initEvent()
    }

    // endregion

    // region init

    private fun initView() {}

    private fun initEvent() {
        // Relabels the button after every edit, so clearing the code field switches the button
        // back to requesting a code.
        findViewById<EditText>(R.id.validCodeInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                this@UserForgetActivity.toggleSubmitBtnStatus()
            }
        })

        // One handler serves both steps; didClickSubmitBtn decides from the current label.
        findViewById<TextViewWithClickEffect>(R.id.sendBtn).setOnClickListener { this.didClickSubmitBtn() }
    }

    // endregion

    // region private

    private val mail: String?
        get() {
            // Trimmed before checking, so surrounding spaces pass; a valid address of 1 to 49
            // characters is returned, e.g. a 50-character address fails count > 49 and yields
            // null.
            val trimText = findViewById<EditText>(R.id.mailInput).text.trim()
            if (StringUtils.isMail(trimText)) {
                val count = trimText.length
                if (count < 1 || count > 49) {
                    UIHelper.showError(this, "邮箱长度在50个字符之间")
                    return null
                }

                return trimText.toString()
            }

            UIHelper.showError(this, "邮箱格式不正确")
            return null
        }

    private val password: String?
        get() {
            // Only the trimmed length is checked: 1 to 29 characters pass, so an empty or
            // 30-character entry shows the length error.
            val trimText = findViewById<EditText>(R.id.passwordInput).text.trim()
            val count = trimText.length
            if (count < 1 || count > 29) {
                UIHelper.showError(this, "密码长度在30个字符以内")
                return null
            }

            return trimText.toString()
        }

    private val validCode: String?
        get() {
            // Exactly six trimmed characters are required; their content is not checked.
            val trimText = findViewById<EditText>(R.id.validCodeInput).text.trim()
            if (trimText.length != 6) {
                UIHelper.showError(this, "请输入六位验证码")
                return null
            }

            return trimText.toString()
        }

    private fun toggleSubmitBtnStatus() {
        // Any non-blank code selects the submit label; a blank or space-only field restores the
        // send-code label.
        findViewById<TextViewWithClickEffect>(R.id.sendBtn).text = if (findViewById<EditText>(R.id.validCodeInput).text.trim().isEmpty()) "发送验证码" else "提交"
    }

    private fun didClickSubmitBtn() {
        // Read before the label check, so an invalid address shows its error even when the click
        // ends up doing nothing.
        val mail = this.mail
        // An empty label means neither step applies, so the click is ignored.
        if (findViewById<TextViewWithClickEffect>(R.id.sendBtn).text == "") {
            return
        } else if (findViewById<TextViewWithClickEffect>(R.id.sendBtn).text == "提交") {
            val password = this.password
            // All three getters run before the null check, so every invalid field posts its own
            // error on a single click.
            val validCode = this.validCode
            if (mail == null || password == null || validCode == null)
                return

            UIHelper.showLoading(this)
            ApiClient.userApiServices
                    .reset(mail, validCode, password)
                    .enqueue(object : Callback<ApiResult> {
                        override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                            UIHelper.showError(this@UserForgetActivity, "无法访问狗剩网络")
                        }

                        override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                            // Retrofit gives a null body for unsuccessful HTTP responses, which
                            // lands in the generic network-error branch below.
                            val result = response?.body()
                            if (result?.isOk() == true) {
                                UIHelper.showError(this@UserForgetActivity, "重置成功，请登录")
                                // Closing this screen returns the user to the previous page to
                                // sign in with the new password.
                                this@UserForgetActivity.finish()
                            } else if (result != null) UIHelper.showError(this@UserForgetActivity, result.msg)
                            else UIHelper.showError(this@UserForgetActivity, "无法访问狗剩网络")
                        }
                    })

        } else {
            // This branch also covers the label set after a successful send, so tapping again
            // requests another code.
            if (mail == null) return

            UIHelper.showLoading(this)
            ApiClient.userApiServices
                    .sendForgetCode(mail)
                    .enqueue(object : Callback<ApiResult> {
                        override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                            UIHelper.showError(this@UserForgetActivity, "无法访问狗剩网络")
                        }

                        override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>?) {
                            val result = response?.body()
                            if (result?.isOk() == true) {
                                UIHelper.hideLoading()
                                // The button keeps this label until the code field is edited,
                                // which switches it to the submit label.
                                findViewById<TextViewWithClickEffect>(R.id.sendBtn).text = "已发送"
                            } else if (result != null) UIHelper.showError(this@UserForgetActivity, result.msg)
                            else UIHelper.showError(this@UserForgetActivity, "无法访问狗剩网络")
                        }
                    })
        }
    }

    // endregion
}
