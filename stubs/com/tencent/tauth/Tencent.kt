// Stand-in for the QQ SDK's Tencent class (the SDK is not served): login reports that QQ is missing, and a
// result handed back through onActivityResult (extra "key_response", JSON) reaches the listener.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject

class Tencent private constructor() {
    /**
     * Unlike the QQ SDK, which starts a login, this always fails at once through onError and
     * returns -1.
     */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        listener.onError(UiError(-1, "您还未安装QQ客户端！", null))
        return -1
    }

    companion object {
        const val REQUEST_LOGIN = 10100

        @JvmStatic
        fun createInstance(appId: String, context: Context) = Tencent()

        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?) = requestCode == REQUEST_LOGIN

        @JvmStatic
        fun handleResultData(data: Intent?, listener: IUiListener?) {
            val response = data?.getStringExtra("key_response") ?: return listener?.onCancel() ?: Unit
            listener?.onComplete(JSONObject(response))
        }
    }
}
