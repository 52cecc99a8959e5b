package co.ralderex.goalsome2.wxapi

import android.app.Activity
import android.os.Bundle

import co.ralderex.goalsome2.Model.Api.ApiClient
import co.ralderex.goalsome2.Model.Common.appUtils.UserUtils
import co.ralderex.goalsome2.Model.Entity.Temporary.ApiResult
import co.ralderex.goalsome2.Model.Entity.Temporary.User
import co.ralderex.goalsome2.Model.Service.UserService
import co.ralderex.goalsome2.Model.Service.WeixinService
import co.ralderex.goalsome2.View.Common.UIHelper

import com.alibaba.fastjson.JSON
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Opened by WeChat (by this exact name) with the result of WeixinService.doLogin. An accepted
 * login's code is exchanged at user/wxlogin; the stored user is then announced with
 * UserService.notifyWXLoginComplete. Any other answer just closes this screen.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent that does not come from WeChat brings no answer.
        if (!WeixinService.wxApi.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp.code != null) {
                doLogin(resp.code)
                return
            }
            // Denied or cancelled: take down the spinner the welcome screen left up.
            UIHelper.hideLoading()
        }
        finish()
    }

    private fun doLogin(wxCode: String) {
        ApiClient.userApiServices.weixinLogin(wxCode).enqueue(object : Callback<ApiResult> {
            override fun onFailure(call: Call<ApiResult>?, t: Throwable?) {
                UIHelper.showError(this@WXEntryActivity, t.toString())
                finish()
            }

            override fun onResponse(call: Call<ApiResult>?, response: Response<ApiResult>?) {
                val result = response?.body()
                if (result != null && result.isOk()) {
                    UIHelper.hideLoading()

                    val user = JSON.parseObject(result.data, User::class.java)
                    UserUtils.setCurrent(user)
                    UserService.afterLogin(this@WXEntryActivity)
                    UserService.notifyWXLoginComplete()
                } else if (result != null) {
                    UIHelper.showError(this@WXEntryActivity, result.msg)
                } else {
                    UIHelper.showError(this@WXEntryActivity, "无法访问狗剩网络")
                }
                finish()
            }
        })
    }
}
