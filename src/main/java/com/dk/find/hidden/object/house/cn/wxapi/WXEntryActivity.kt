/*
 * Receives WeChat's callbacks for sharing, login and payment and passes each result to the
 * matching listener that WeChatUtil holds. onCreate hands the launching intent to the SDK with
 * this activity as the handler, then finishes, so the activity shows nothing. WXPayEntryActivity
 * inherits all of this unchanged.
 */
package com.dk.find.hidden.`object`.house.cn.wxapi

import android.app.Activity
import android.os.Bundle

import com.meldevio.WeChatUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

//微信回调：分享、登录（WXPayEntryActivity 收到的支付结果也在这里处理）交给WeChatUtil保存的监听
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK decodes the response carried by the intent and calls onReq or onResp on this
        // object.
        WXAPIFactory.createWXAPI(this, WeChatUtil.APP_ID).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    /**
     * The response type picks the listener. On login success the auth code is passed, otherwise
     * the error text. Pay and share responses pass the error text, with null made empty. A null
     * listener drops the result.
     */
    override fun onResp(resp: BaseResp) {
        val code = resp.errCode.toString()
        when (resp) {
            //登录成功时返回授权code
            is SendAuth.Resp -> WeChatUtil.logInListener?.onLogInResult(
                code, if (resp.errCode == BaseResp.ErrCode.ERR_OK) resp.code else resp.errStr.orEmpty()
            )
            is PayResp -> WeChatUtil.onPayResult?.onPayResult(code, resp.errStr.orEmpty())
            else -> WeChatUtil.onShareResult?.onShareResult(code, resp.errStr.orEmpty())
        }
    }
}
