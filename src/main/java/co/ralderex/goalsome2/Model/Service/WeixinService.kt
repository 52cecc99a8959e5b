/*
 * Wraps the WeChat open SDK in one process-wide object. initWxApi must run before doPay or
 * doLogin, because both send through the lateinit wxApi, which throws if it is unset. doPay copies
 * a server-issued WXOrder into a PayReq and sends it.
 */
package co.ralderex.goalsome2.Model.Service

import android.content.Context
import co.ralderex.goalsome2.Model.Entity.Temporary.WXOrder
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeixinService {
    enum class ORDER_TYPE {
        BAO,
        INSURANCE
    }

    val APP_ID = "YOUR_WECHAT_APP_ID"

    lateinit var wxApi: IWXAPI
    var lastPayAmount = 0

    var lastPayType: ORDER_TYPE? = null

    fun initWxApi(context: Context) {
        WeixinService.wxApi = WXAPIFactory.createWXAPI(context, APP_ID)
        WeixinService.wxApi.registerApp(APP_ID)
    }

    fun doPay(wxOrder: WXOrder, total: Int, orderType: ORDER_TYPE) {
        val req = PayReq()
        req.appId = wxOrder.appId
        req.partnerId = wxOrder.partnerId
        req.prepayId = wxOrder.prepayId
        req.nonceStr = wxOrder.nonceStr
        req.packageValue = wxOrder.packageValue
        req.sign = wxOrder.sign
        req.timeStamp = wxOrder.timestamp
        WeixinService.wxApi.sendReq(req)
        // Set after sendReq and overwritten on each call, so these fields always hold the amount
        // and type of the most recent payment request.
        WeixinService.lastPayAmount = total
        WeixinService.lastPayType = orderType
    }

    fun doLogin() {
        val req = SendAuth.Req()
        // Asks for the user-info scope and sends the fixed state string with the login request.
        req.scope = "snsapi_userinfo"
        req.state = "Goalsome"
        WeixinService.wxApi.sendReq(req)
    }
}
