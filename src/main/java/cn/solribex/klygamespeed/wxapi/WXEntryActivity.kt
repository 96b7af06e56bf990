package cn.solribex.klygamespeed.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.solribex.gamespeed.MainActivity
import cn.solribex.klygamespeed.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** Receives WeChat's answers; a sign-in's code goes to MainActivity by a local broadcast. */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, getString(R.string.AppID), false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(MainActivity.BROADCAST_ACTION_WEIXIN_TOKEN).putExtra("errCode", resp.errCode).putExtra("code", resp.code))
    }
}
