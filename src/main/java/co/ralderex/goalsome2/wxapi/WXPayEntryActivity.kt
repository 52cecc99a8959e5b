package co.ralderex.goalsome2.wxapi

import android.app.Activity
import android.os.Bundle

import co.ralderex.goalsome2.Model.Entity.MessageEvent.PayResultMessageEvent
import co.ralderex.goalsome2.Model.Service.BaoService
import co.ralderex.goalsome2.Model.Service.WeixinService

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import org.greenrobot.eventbus.EventBus

/**
 * Opened by WeChat (by this exact name) with the result of WeixinService.doPay. Only a paid
 * result (errCode 0) reaches BaoService.notifyPaymentSuccess; any other result of a pay request
 * is posted as not paid, for the order type of the last request.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent that does not come from WeChat brings no answer.
        if (!WeixinService.wxApi.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        val orderType = WeixinService.lastPayType
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX && orderType != null) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                BaoService.notifyPaymentSuccess(orderType)
            } else {
                val event = PayResultMessageEvent()
                event.isBaoPay = orderType == WeixinService.ORDER_TYPE.BAO
                event.isInsurancePay = !event.isBaoPay
                event.isPaidSuccess = false
                EventBus.getDefault().post(event)
            }
        }
        finish()
    }
}
